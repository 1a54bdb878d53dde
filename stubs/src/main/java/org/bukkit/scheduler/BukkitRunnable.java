// Stand-in for the Bukkit API's BukkitRunnable (not the real server).
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {
	private volatile BukkitTask task;

	public synchronized BukkitTask runTaskLaterAsynchronously(Plugin plugin, long delay) {
		return task = Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, this, delay);
	}

	public synchronized BukkitTask runTaskTimerAsynchronously(Plugin plugin, long delay, long period) {
		return task = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this, delay, period);
	}

	public void cancel() {
		// Unscheduled, this does nothing; Bukkit's class throws IllegalStateException.
		if (task != null) task.cancel();
	}
}
