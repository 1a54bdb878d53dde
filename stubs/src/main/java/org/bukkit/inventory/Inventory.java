// Stand-in for the Bukkit API's Inventory (not the real server).
package org.bukkit.inventory;

public interface Inventory {
	String getTitle();

	int getSize();

	ItemStack getItem(int slot);

	void setItem(int slot, ItemStack item);
}
