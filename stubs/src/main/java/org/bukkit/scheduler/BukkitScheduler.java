// Stand-in for the Bukkit API's BukkitScheduler (not the real server). Delays and periods are in ticks.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
	BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task);

	BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay);

	BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period);

	/** Returns the task id. */
	int scheduleSyncDelayedTask(Plugin plugin, Runnable task, long delay);
}
