/*
 * Pairs a Bat with a FallingBlock so the block can ride the bat as its passenger.
 */
package de.bellevik.cbotspigot.teamspeak.objects;

import org.bukkit.entity.Bat;
import org.bukkit.entity.FallingBlock;

public class Ballon {
    private Bat bat;
    private FallingBlock fallingBlock;

    public Ballon(final Bat bat, final FallingBlock fallingBlock){
        this.bat = bat;
        this.fallingBlock = fallingBlock;
    }

    /**
     * The entities stay separate until this is called, because the constructor only stores them.
     */
    public void merge(){
        getBat().setPassenger(getFallingBlock());
    }

    public Bat getBat() {
        return bat;
    }

    public FallingBlock getFallingBlock() {
        return fallingBlock;
    }
}
