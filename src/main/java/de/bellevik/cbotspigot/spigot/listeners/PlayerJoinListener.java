/*
 * Shows the current top TeamSpeak users to each player who joins, by spawning each of the three
 * ranked entries held in SpigotMain's TopTeamspeakUser.
 */
package de.bellevik.cbotspigot.spigot.listeners;

import de.bellevik.cbotspigot.spigot.SpigotMain;
import de.bellevik.cbotspigot.teamspeak.objects.TopTeamspeakUser;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class PlayerJoinListener implements Listener {

    @EventHandler
    public void onJoin(PlayerJoinEvent event){
        TopTeamspeakUser topTeamspeakUser = SpigotMain.getInstance().getTopTeamspeakUser();
        // An empty rank is null and is skipped; each filled rank is spawned with the joining
        // player as its target.
        if(topTeamspeakUser.getTop1() != null){
            topTeamspeakUser.getTop1().spawn(event.getPlayer());
        }
        if(topTeamspeakUser.getTop2() != null){
            topTeamspeakUser.getTop2().spawn(event.getPlayer());
        }
        if(topTeamspeakUser.getTop3() != null){
            topTeamspeakUser.getTop3().spawn(event.getPlayer());
        }
    }
}
