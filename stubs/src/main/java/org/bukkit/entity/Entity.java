// Stand-in for the Bukkit API's Entity (not the real server).
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

public interface Entity {
	UUID getUniqueId();

	Location getLocation();

	boolean setPassenger(Entity passenger);
}
