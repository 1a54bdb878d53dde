// Stand-in for the Bukkit API's PluginCommand (not the real server).
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

public class PluginCommand extends Command {
	private final Plugin owner;
	private volatile CommandExecutor executor;

	public PluginCommand(String name, Plugin owner) {
		super(name);
		this.owner = owner;
	}

	public void setExecutor(CommandExecutor executor) {
		this.executor = executor;
	}

	@Override
	public boolean execute(CommandSender sender, String label, String[] args) {
		// No executor gives false; Bukkit falls back to the owning plug-in.
		return executor != null && executor.onCommand(sender, this, label, args);
	}
}
