// Stand-in for the Bukkit API's Server (not the real server).
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Declares only seven of the many methods of Bukkit's Server interface.
 */
public interface Server {
	BukkitScheduler getScheduler();

	PluginManager getPluginManager();

	Collection<? extends Player> getOnlinePlayers();

	int getMaxPlayers();

	String getVersion();

	Inventory createInventory(InventoryHolder owner, int size, String title);

	Player getPlayer(UUID id);
}
