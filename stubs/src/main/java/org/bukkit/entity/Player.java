// Stand-in for the Bukkit API's Player (not the real server).
package org.bukkit.entity;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.command.CommandSender;

public interface Player extends HumanEntity, CommandSender {
	/** Types a chat line: a command if it starts with '/'. */
	void chat(String message);

	Spigot spigot();

	interface Spigot {
		void sendMessage(BaseComponent... components);
	}
}
