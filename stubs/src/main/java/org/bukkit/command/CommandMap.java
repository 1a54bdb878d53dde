// Stand-in for the Bukkit API's CommandMap (not the real server).
package org.bukkit.command;

public interface CommandMap {
	boolean register(String fallbackPrefix, Command command);

	/** Runs a command line (without the leading '/'); false if no such command. */
	boolean dispatch(CommandSender sender, String commandLine);
}
