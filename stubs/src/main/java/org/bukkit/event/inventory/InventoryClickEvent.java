// Stand-in for the Bukkit API's InventoryClickEvent (not the real server).
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends Event implements Cancellable {
	private final Inventory inventory;
	private final ItemStack current;
	private final HumanEntity who;
	/**
	 * A plain flag here; Bukkit's event stores an Event.Result and treats cancelled as DENY.
	 */
	private boolean cancelled;

	public InventoryClickEvent(Inventory inventory, ItemStack current, HumanEntity who) {
		this.inventory = inventory;
		this.current = current;
		this.who = who;
	}

	public Inventory getInventory() {
		return inventory;
	}

	public ItemStack getCurrentItem() {
		return current;
	}

	public HumanEntity getWhoClicked() {
		return who;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void setCancelled(boolean cancel) {
		cancelled = cancel;
	}
}
