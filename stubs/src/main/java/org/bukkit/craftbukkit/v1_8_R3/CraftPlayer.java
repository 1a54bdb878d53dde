// Stand-in for CraftBukkit's player (not the real server): prints what the player would see.
package org.bukkit.craftbukkit.v1_8_R3;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class CraftPlayer implements Player {
	private final CraftServer server;
	private final String name;
	private final UUID uuid;
	final Set<String> permissions = ConcurrentHashMap.newKeySet();
	volatile boolean op;
	volatile Inventory open;

	CraftPlayer(CraftServer server, String name) {
		this.server = server;
		this.name = name;
		uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
	}

	public String getName() {
		return name;
	}

	public UUID getUniqueId() {
		return uuid;
	}

	public Location getLocation() {
		// Always the same spot, 0.5, 64, 0.5 with no yaw or pitch in the server's world, wherever
		// the player is.
		return new Location(CraftServer.WORLD, 0.5, 64, 0.5, 0, 0);
	}

	public boolean setPassenger(Entity passenger) {
		// Always refuses, so nothing is ever mounted; Bukkit seats the entity on the player.
		return false;
	}

	public boolean hasPermission(String node) {
		// An op passes every node here, while Bukkit refuses an op any node registered with a
		// default of false.
		return op || permissions.contains(node);
	}

	public void sendMessage(String message) {
		System.out.println("[" + name + "] " + message);
	}

	/** A command runs on the main thread; other text is chat, on a worker thread. */
	public void chat(final String message) {
		if (message.startsWith("/")) {
			server.runOnMain(() -> server.dispatch(this, message.substring(1)));
			return;
		}
		server.scheduler.pool.execute(() -> {
			AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(this, message);
			server.callEvent(event);
			if (!event.isCancelled()) System.out.println("<" + name + "> " + event.getMessage());
		});
	}

	public Spigot spigot() {
		return components -> {
			StringBuilder line = new StringBuilder("[" + name + "] ");
			for (BaseComponent c : components) {
				line.append(c.toPlainText());
				ClickEvent click = c.getClickEvent();
				if (click != null) line.append(" {").append(click.getAction()).append(' ').append(click.getValue()).append('}');
			}
			System.out.println(line);
		};
	}

	public void openInventory(Inventory inventory) {
		open = inventory;
		StringBuilder out = new StringBuilder("[" + name + "] opened inventory \"" + inventory.getTitle() + "\"");
		for (int i = 0; i < inventory.getSize(); i++) {
			ItemStack item = inventory.getItem(i);
			if (item == null) continue;
			ItemMeta meta = item.getItemMeta();
			out.append("\n[").append(name).append("]   slot ").append(i).append(": ").append(item.getType()).append(" x").append(item.getAmount())
					.append(" \"").append(meta.getDisplayName() == null ? "" : meta.getDisplayName()).append('"')
					.append(meta.getLore() == null ? "" : " " + meta.getLore());
		}
		System.out.println(out);
	}

	public void closeInventory() {
		open = null;
		System.out.println("[" + name + "] closed inventory");
	}
}
