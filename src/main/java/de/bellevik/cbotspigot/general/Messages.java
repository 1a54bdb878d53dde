package de.bellevik.cbotspigot.general;

import de.bellevik.cbotspigot.spigot.SpigotMain;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

public class Messages {

	/**
	 * Get the formatted message string
	 * @param message Message path
	 * @return Message in language as string
	 */
	public static String getMessage(String message) {
		String msg = "§cMessage '" + message + "' could'nt be found. Seems like the message file is corrupted.";
		if(FileManager.getFileManager().getSettings().contains("messages." + Settings.getValue(Settings.Value.LANGUAGE).toString().toLowerCase() + "." + message))
			msg = FileManager.getFileManager().getSettings().getString("messages." + Settings.getValue(Settings.Value.LANGUAGE).toString().toLowerCase() + "." + message);
		return ChatColor.translateAlternateColorCodes('&', msg);
	}

	/**
	 * Get the formatted message string with PlaceholderAPI placeholders
	 * @param message Message path
	 * @param player Player for PlaceholderAPI placeholders
	 * @return Message in language as string
	 */
	public static String getMessage(String message, Player player) {
		String msg = "§cMessage '" + message + "' could'nt be found. Seems like the message file is corrupted.";
		if(FileManager.getFileManager().getSettings().contains("messages." + Settings.getValue(Settings.Value.LANGUAGE).toString().toLowerCase() + "." + message))
			msg = FileManager.getFileManager().getSettings().getString("messages." + Settings.getValue(Settings.Value.LANGUAGE).toString().toLowerCase() + "." + message);
		// Placeholders are filled before '&' codes are translated, so '&' codes coming from
		// placeholder values also become colors.
		return ChatColor.translateAlternateColorCodes('&', SpigotMain.getInstance().isPlaceholderApiHooked() ? PlaceholderAPI.setPlaceholders(player, msg) : msg);
	}

}
