// Stand-in for the Bukkit API's JavaPlugin (not the real server).
package org.bukkit.plugin.java;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
	private PluginDescriptionFile description;
	private Map<String, PluginCommand> commands = new HashMap<>();

	/** Called by the server after loading, before onEnable. */
	public final void init(PluginDescriptionFile description, Map<String, PluginCommand> commands) {
		this.description = description;
		this.commands = commands;
	}

	public PluginDescriptionFile getDescription() {
		return description;
	}

	public PluginCommand getCommand(String name) {
		return commands.get(name.toLowerCase());
	}

	public void onEnable() {
	}

	public void onDisable() {
	}
}
