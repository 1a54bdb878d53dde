// Stand-in for CraftBukkit's scheduler (not the real server): 20 ticks a second on the main thread.
package org.bukkit.craftbukkit.v1_8_R3;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import net.minecraft.server.v1_8_R3.MinecraftServer;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class CraftScheduler implements BukkitScheduler {
	final ExecutorService pool = Executors.newCachedThreadPool();
	private final Queue<Task> added = new ConcurrentLinkedQueue<>();
	private final List<Task> tasks = new ArrayList<>();
	private final AtomicInteger ids = new AtomicInteger();
	private volatile long tick;

	private class Task implements BukkitTask {
		final int id = ids.incrementAndGet();
		final Runnable run;
		final boolean async;
		final long period;
		long next;
		volatile boolean cancelled;

		/** Delay 0 still waits for the next tick; period -1 runs once. */
		Task(Runnable run, boolean async, long delay, long period) {
			this.run = run;
			this.async = async;
			this.period = period;
			next = tick + Math.max(0, delay);
			added.add(this);
		}

		public void cancel() {
			cancelled = true;
		}

		void runSafely() {
			try {
				run.run();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	/**
	 * Every scheduling method here ignores the plugin argument; Bukkit throws
	 * IllegalPluginAccessException when a disabled plug-in schedules a task.
	 */
	public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
		return new Task(task, true, 0, -1);
	}

	public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
		return new Task(task, true, delay, -1);
	}

	public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
		// Any period below 1 repeats every tick here, where Bukkit repeats every tick only for 0
		// and runs a negative period once.
		return new Task(task, true, delay, Math.max(1, period));
	}

	public int scheduleSyncDelayedTask(Plugin plugin, Runnable task, long delay) {
		return new Task(task, false, delay, -1).id;
	}

	/** The server's own work for the main thread, on the next tick. */
	void sync(Runnable task) {
		new Task(task, false, 0, -1);
	}

	/** The tick loop; never returns. */
	void loop() {
		long next = System.nanoTime(), second = next - 50_000_000L;
		double[] tps = MinecraftServer.getServer().recentTps;
		while (true) {
			tick++;
			for (Task t; (t = added.poll()) != null; ) tasks.add(t);
			for (Iterator<Task> it = tasks.iterator(); it.hasNext(); ) {
				Task t = it.next();
				if (!t.cancelled && t.next > tick) continue;
				if (!t.cancelled) {
					if (t.async) pool.execute(t::runSafely);
					else t.runSafely();
				}
				if (t.cancelled || t.period < 0) it.remove();
				else t.next = tick + t.period;
			}
			if (tick % 20 == 0) {
				long now = System.nanoTime();
				double measured = 20e9 / (now - second);
				second = now;
				for (int i = 0; i < 3; i++) {
					double keep = Math.exp(-1 / (60.0 * new int[]{1, 5, 15}[i]));
					tps[i] = tps[i] * keep + measured * (1 - keep);
				}
			}
			next += 50_000_000L;
			for (long wait; (wait = next - System.nanoTime()) > 0; ) LockSupport.parkNanos(wait);
		}
	}
}
