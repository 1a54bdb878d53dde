// Stand-in for CerusAPI's NPC (not the real library): prints what it would show.
package de.bellevik.cerusapi.utilities;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class NPC {
	private final String name;
	private final Location location;
	private final UUID uuid;

	public NPC(String name, Location location, UUID uuid) {
		this.name = name;
		this.location = location;
		this.uuid = uuid;
	}

	public void spawn() {
		show("everyone");
	}

	public void spawn(Player player) {
		show(player.getName());
	}

	private void show(String to) {
		System.out.println("[NPC] " + name.replaceAll("\u00a7.", "") + " " + uuid + " at " + location.getWorld().getName() + " "
				+ location.getX() + "," + location.getY() + "," + location.getZ() + " shown to " + to);
	}
}
