// Stand-in for the Bukkit API's Bat (not the real server).
package org.bukkit.entity;

public interface Bat extends Entity {
}
