// Stand-in for the Bukkit API's Plugin (not the real server).
package org.bukkit.plugin;

public interface Plugin {
	PluginDescriptionFile getDescription();

	void onEnable();

	void onDisable();
}
