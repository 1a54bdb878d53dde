// Stand-in for the Bukkit API's CommandSender (not the real server).
package org.bukkit.command;

public interface CommandSender {
	void sendMessage(String message);

	boolean hasPermission(String node);

	String getName();
}
