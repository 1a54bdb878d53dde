// Stand-in for the Bukkit API's FallingBlock (not the real server).
package org.bukkit.entity;

public interface FallingBlock extends Entity {
}
