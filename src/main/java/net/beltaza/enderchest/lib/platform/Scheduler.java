/*
 * Checks once, at class load, for a Paper class that only regionized servers have. It then runs
 * entity tasks and delayed tasks on the regional schedulers or on the classic Bukkit scheduler,
 * whichever applies.
 */
package net.beltaza.enderchest.lib.platform;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/**
 * Runs tasks on Folia's schedulers where the server is Folia, else on the server thread.
 */
public final class Scheduler {

	private static final boolean FOLIA = Scheduler.vorhanden("io.papermc.paper.threadedregions.RegionizedServer");

	private Scheduler() { }

	private static boolean vorhanden(final String klasse) {
		try {
			Class.forName(klasse);
			return true;
		} catch (final ClassNotFoundException fehlt) {
			return false;
		}
	}

	public static boolean folia() { return Scheduler.FOLIA; }

	/**
	 * Runs the task on the entity's own scheduler, or on the next tick.
	 *
	 * @throws IllegalStateException when the entity's scheduler refuses it, e.g. once the entity is gone
	 */
	public static void atEntity(final Plugin plugin, final Entity entity, final Runnable task) {
		// Without regions the entity is not used and the task runs on the main thread next tick;
		// with them the entity's scheduler gets it after 1 tick with no retired callback, and
		// false means the entity was retired.
		if (!Scheduler.FOLIA) {
			Bukkit.getScheduler().runTask(plugin, task);
		} else if (!entity.getScheduler().execute(plugin, task, null, 1L)) {
			throw new IllegalStateException("The entity's scheduler refused the task.");
		}
	}

	/**
	 * Runs the task after the given number of ticks.
	 */
	public static void later(final Plugin plugin, final Runnable task, final long ticks) {
		if (Scheduler.FOLIA) {
			// The global region scheduler rejects a delay below 1, so 0 becomes 1; the classic
			// path passes 0 as it is.
			Bukkit.getGlobalRegionScheduler().runDelayed(plugin, scheduled -> task.run(), Math.max(1L, ticks));
		} else {
			Bukkit.getScheduler().runTaskLater(plugin, task, ticks);
		}
	}
}
