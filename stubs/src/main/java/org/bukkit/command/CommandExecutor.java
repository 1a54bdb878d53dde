// Stand-in for the Bukkit API's CommandExecutor (not the real server).
package org.bukkit.command;

public interface CommandExecutor {
	boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
