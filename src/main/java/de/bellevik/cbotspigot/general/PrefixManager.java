package de.bellevik.cbotspigot.general;

import org.bukkit.ChatColor;

public class PrefixManager {

	/**
	 * Returns a plugin prefix as string
	 * @param spigot true for the Spigot prefix, false for the TeamSpeak prefix
	 * @return  Plugin prefix for usage in Java Strings
	 */
	public static String getPrefix(boolean spigot) {
		// Both prefixes are stored with '&' codes. A missing prefix key makes toString throw
		// NullPointerException.
		return ChatColor.translateAlternateColorCodes('&', spigot ? Settings.getValue(Settings.Value.PREFIX_SPIGOT).toString() : Settings.getValue(Settings.Value.PREFIX_TS).toString());
	}

}
