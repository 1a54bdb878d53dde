// Stand-in for the Bukkit API's HumanEntity (not the real server).
package org.bukkit.entity;

import org.bukkit.inventory.Inventory;

public interface HumanEntity extends Entity {
	String getName();

	void openInventory(Inventory inventory);

	void closeInventory();
}
