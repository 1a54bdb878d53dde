/*
 * Pairs a UtilClass.ReasonType with an int client ID; both are set only in the constructor and are
 * read through the getters.
 */
package de.bellevik.cbotspigot.spigot.objects;

import de.bellevik.cbotspigot.general.UtilClass;

public class ClientGUIInfo {

    private UtilClass.ReasonType type;
    private int clientId;

    public ClientGUIInfo(UtilClass.ReasonType type, int clientId){
        this.type = type;
        this.clientId = clientId;
    }

    public UtilClass.ReasonType getType() {
        return type;
    }

    public int getClientId() {
        return clientId;
    }
}
