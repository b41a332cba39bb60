package net.beltaza.enderchest;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.beltaza.enderchest.lib.platform.Scheduler;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Schedules a player data save after a chest was written: at most one
 * pending save per player, spaced at least {@link #GAP_MILLIS} after the
 * previous one.
 */
final class PlayerSaves {

	/** Minimum time between two saves of the same player. */
	private static final long GAP_MILLIS = 1000L;

	private static final long STALE_MILLIS = 5000L;

	private final Plugin plugin;

	private static final class State {
		long lastMillis;
		boolean booked;
		long bookedMillis;
	}

	private final Map<UUID, State> states = new HashMap<>();

	PlayerSaves(final Plugin plugin) {
		this.plugin = plugin;
	}

	/** Called after a chest write. */
	void written(final Player player) {
		// Nothing is scheduled once the plugin is disabled.
		if (player == null || !this.plugin.isEnabled()) return;

		final long delayTicks;
		synchronized (this.states) {
			final State state = this.states.computeIfAbsent(
					player.getUniqueId(), id -> new State());

			final long now = System.currentTimeMillis();

//			A save is already pending; a booking older than 6 seconds
//			counts as leaked and is taken over.
			if (state.booked && now - state.bookedMillis < 6000L) return;

			state.booked = true;
			state.bookedMillis = now;

			// Rounds the rest of the gap up to whole 50 ms ticks, at least one. A save 300 ms ago
			// leaves 700 ms: (700 + 49) / 50 = 14 ticks. Once the gap has passed, this gives 1.
			delayTicks = Math.max(1L, (state.lastMillis + PlayerSaves.GAP_MILLIS - now + 49L) / 50L);
		}

		try {
			// Any scheduling failure clears the booking, so the next write can book again.
			Scheduler.later(this.plugin, () -> {
//				The entity scheduler may refuse, e.g. once the player is gone.
				try {
					Scheduler.atEntity(this.plugin, player, () -> this.save(player));
				} catch (final RuntimeException refused) {
					this.release(player);
				}
			}, delayTicks);
		} catch (final RuntimeException refused) {
			this.release(player);
		}
	}

	private void save(final Player player) {
		// The booking is cleared and the time stamped before saving. Without a state (after
		// forget()) the data is still saved while the player is online.
		synchronized (this.states) {
			final State state = this.states.get(player.getUniqueId());
			if (state != null) {
				state.booked = false;
				state.lastMillis = System.currentTimeMillis();
			}
		}
		if (player.isOnline()) player.saveData();
	}

	private void release(final Player player) {
		synchronized (this.states) {
			final State state = this.states.get(player.getUniqueId());
			if (state != null) state.booked = false;
		}
	}

	/**
	 * A save still pending for this player then finds no state.
	 */
	void forget(final Player player) {
		synchronized (this.states) {
			this.states.remove(player.getUniqueId());
		}
	}
}
