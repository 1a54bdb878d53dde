// Stand-in for the Bukkit API's Material (not the real server): the constants the plug-in uses.
package org.bukkit;

public enum Material {
	EMERALD, FISHING_ROD, IRON_DOOR, IRON_SWORD, PAPER, REDSTONE
}
