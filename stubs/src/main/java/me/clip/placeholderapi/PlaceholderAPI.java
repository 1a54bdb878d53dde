// Stand-in for PlaceholderAPI (not the real plug-in): no placeholders are known.
package me.clip.placeholderapi;

import org.bukkit.entity.Player;

public class PlaceholderAPI {
	public static String setPlaceholders(Player player, String text) {
		return text;
	}
}
