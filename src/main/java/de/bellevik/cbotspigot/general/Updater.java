/*
 * Fetches the latest version name of one resource from a web API and compares it with the version
 * in the plugin's description. Both checkForNewUpdate variants fetch first and then read the
 * stored field, so each message reflects the request just made. getNewestVersion and isUpToDate
 * only read what the last fetch left. A failed request or an unparsable answer leaves the text
 * "Error", which both report paths test for before comparing.
 */
package de.bellevik.cbotspigot.general;

import de.bellevik.cbotspigot.spigot.SpigotMain;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.bukkit.entity.Player;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the resource API for the latest version of a resource. Any failure makes the newest version
 * "Error".
 */
public class Updater {

	private String resourceId;
	private SpigotMain plugin;
	/**
	 * Starts as "Error", so reading it before any fetch looks the same as a failed check.
	 */
	private String newestVersion = "Error";

	public Updater(String resourceId, SpigotMain plugin) {
		this.resourceId = resourceId;
		this.plugin = plugin;
	}

	/**
	 * Fetches the latest version and logs the result to the console
	 */
	public void checkForNewUpdate() {
		fetchNewestVersion();
		if (getNewestVersion().equals("Error")) System.out.println("[UPDATER] Could not check for updates.");
		else if (isUpToDate()) System.out.println("[UPDATER] The plugin is up to date (" + getNewestVersion() + ").");
		else System.out.println("[UPDATER] A new version is available: " + getNewestVersion() + " (installed: " + plugin.getDescription().getVersion() + ")");
	}

	/**
	 * Fetches the latest version and tells the player the result
	 * @param player Player to tell
	 */
	public void checkForNewUpdate(Player player) {
		fetchNewestVersion();
		if (getNewestVersion().equals("Error")) player.sendMessage(PrefixManager.getPrefix(true) + "§cCould not check for updates.");
		else if (isUpToDate()) player.sendMessage(PrefixManager.getPrefix(true) + "§aThe plugin is up to date.");
		else player.sendMessage(PrefixManager.getPrefix(true) + "§eA new version is available: §6" + getNewestVersion());
	}

	private void fetchNewestVersion() {
		try {
			HttpURLConnection con = (HttpURLConnection) new URL("https://api.spiget.org/v2/resources/" + resourceId + "/versions/latest").openConnection();
			con.setRequestMethod("GET");
			con.setRequestProperty("User-Agent", "CBot-S");
			StringBuilder response = new StringBuilder();
			try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
				String inputLine;
				while ((inputLine = in.readLine()) != null) response.append(inputLine);
			}
			// The body is joined without line breaks and parsed as one JSON object, and its "name"
			// string becomes the version. A missing key throws JSONException and lands in the
			// catch.
			newestVersion = new JSONObject(response.toString()).getString("name");
		} catch (IOException | JSONException ex) {
			newestVersion = "Error";
		}
	}

	public String getNewestVersion() {
		return newestVersion;
	}

	public boolean isUpToDate() {
		// This is an exact string match, so any difference in spelling between the two versions
		// counts as out of date.
		return plugin.getDescription().getVersion().equals(getNewestVersion());
	}

}
