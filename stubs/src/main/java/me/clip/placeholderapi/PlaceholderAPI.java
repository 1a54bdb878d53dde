// Stand-in for PlaceholderAPI (not the real plug-in): knows the one placeholder %player_name%.
// The stand-in server enables a plug-in of that name when -Dplaceholderapi=true (start.sh: PLACEHOLDERAPI=true).
package me.clip.placeholderapi;

import org.bukkit.entity.Player;

public class PlaceholderAPI {
	public static String setPlaceholders(Player player, String text) {
		return player == null ? text : text.replace("%player_name%", player.getName());
	}
}
