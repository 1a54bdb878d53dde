/*
 * Wraps one ItemStack and its ItemMeta. The amount goes straight onto the stack, but the name and
 * lore go onto the meta. Only build() writes the meta back, so the name and lore reach the item
 * only after build() has run.
 */
package de.bellevik.cbotspigot.general;

import java.util.Arrays;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Builds GUI items: chained setters, then build() gives the ItemStack.
 */
public class ItemBuilder {

	private ItemStack item;
	private ItemMeta meta;

	public ItemBuilder(Material material) {
		this.item = new ItemStack(material);
		this.meta = item.getItemMeta();
	}

	public ItemBuilder setAmount(int amount) {
		item.setAmount(amount);
		return this;
	}

	public ItemBuilder setDisplayname(String displayname) {
		meta.setDisplayName(displayname);
		return this;
	}

	public ItemBuilder setLore(String[] lore) {
		meta.setLore(Arrays.asList(lore));
		return this;
	}

	public ItemStack build() {
		item.setItemMeta(meta);
		return item;
	}

}
