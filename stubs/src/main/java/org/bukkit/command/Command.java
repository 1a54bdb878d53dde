// Stand-in for the Bukkit API's Command (not the real server).
package org.bukkit.command;

public abstract class Command {
	private final String name;
	private volatile boolean registered;

	protected Command(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/** Called by the command map when it takes this command. */
	public boolean register(CommandMap map) {
		registered = true;
		return true;
	}

	public boolean isRegistered() {
		return registered;
	}

	public abstract boolean execute(CommandSender sender, String label, String[] args);
}
