// Stand-in for the Bukkit API's BukkitTask (not the real server).
package org.bukkit.scheduler;

public interface BukkitTask {
	void cancel();
}
