package net.beltaza.enderchest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * The pages of one opened chest, parsed from its stored key/value map.
 *
 * <p>Pages are stored from page 2 up as {@code <page>.size} plus one
 * {@code <page>.s<slot>} entry per non-empty slot.
 */
final class PageSession {

	final UUID owner;
	final boolean own;
	final int allowed;

	/**
	 * total is fixed once the stored map is parsed; later store() calls never change it.
	 */
	private final int total;
	private final Map<Integer, String[]> pages = new TreeMap<>();

	/** Keys that mean nothing to the menu. Written back untouched, so a save
	 *  never drops them. */
	private final Map<String, String> unknown = new HashMap<>();

	PageSession(final UUID owner, final boolean own, final int allowed,
			final Map<String, String> stored) {
		this.owner = owner;
		this.own = own;
//		At least one usable page always.
		this.allowed = Math.max(1, allowed);

		this.parse(stored);

//		Pages beyond the permitted count still count while they hold items,
//		so stored items stay reachable after a permission was lost.
		this.total = Math.max(this.allowed, this.highestWithItems());
	}

//	The permitted page count, or the highest page holding items if that is
//	higher.
	int total() { return this.total; }

	/**
	 * Only the owner's own chest locks pages; when own is false no page is locked.
	 */
	boolean locked(final int page) { return this.own && page > this.allowed; }

	synchronized String[] page(final int number) {
		final String[] encoded = this.pages.get(number);
		// Returns a copy so callers cannot change the kept page; a page without items gives a
		// zero-length array.
		return encoded == null ? new String[0] : encoded.clone();
	}

//	Pages above the permitted count that still hold items. Only for the
//	owner's own chest.
	synchronized List<Integer> lockedWithItems() {
		final List<Integer> found = new ArrayList<>();
		if (!this.own) return found;
		for (final Integer number : this.pages.keySet())
			if (number > this.allowed) found.add(number);
		return found;
	}

	/**
	 * Takes one page and hands back the COMPLETE store-map for persisting.
	 * Unknown keys ride along.
	 */
	synchronized Map<String, String> store(final int number, final String[] encoded) {
		// A page whose slots are all null or empty is removed, so only pages with items are ever
		// kept.
		if (PageSession.isEmpty(encoded)) this.pages.remove(number);
		else this.pages.put(number, encoded.clone());

		// Built fresh on every call from the unknown keys plus every kept page; an empty slot gets
		// no entry and reads back as an empty string.
		final Map<String, String> complete = new HashMap<>(this.unknown);
		for (final Map.Entry<Integer, String[]> entry : this.pages.entrySet()) {
			final String[] slots = entry.getValue();
			complete.put(entry.getKey() + ".size", String.valueOf(slots.length));
			for (int index = 0; index < slots.length; index++)
				if (slots[index] != null && !slots[index].isEmpty())
					complete.put(entry.getKey() + ".s" + index, slots[index]);
		}
		return complete;
	}

//	Highest stored page, at least 1. Only pages with items are kept.
	private int highestWithItems() {
		int highest = 1;
		for (final Integer number : this.pages.keySet())
			highest = Math.max(highest, number);
		return highest;
	}

	private void parse(final Map<String, String> stored) {
		if (stored == null || stored.isEmpty()) return;

		// Matched keys are removed from this copy. Whatever is left becomes unknown: unparsable or
		// out-of-range .size keys, and slot keys past a page's size. The loop runs over the
		// original map, so these removals are allowed.
		final Map<String, String> remaining = new HashMap<>(stored);
		for (final Map.Entry<String, String> entry : stored.entrySet()) {
			final String key = entry.getKey();
			if (!key.endsWith(".size")) continue;

			final int number;
			final int size;
			try {
				// For "3.size" this parses "3".
				number = Integer.parseInt(key.substring(0,
						key.length() - ".size".length()));
				size = Integer.parseInt(entry.getValue());
			} catch (final NumberFormatException ignore) {
				continue;
			}
			// Page 1 is never read from here; a page holds 0 to 54 slots.
			if (number < 2 || size < 0 || size > 54) continue;

			remaining.remove(key);
			final String[] encoded = new String[size];
			for (int index = 0; index < size; index++) {
				final String value = remaining.remove(number + ".s" + index);
				encoded[index] = value == null ? "" : value;
			}
			// An all-empty page is dropped together with its keys, so the next save no longer
			// writes them.
			if (!PageSession.isEmpty(encoded)) this.pages.put(number, encoded);
		}
		this.unknown.putAll(remaining);
	}

	private static boolean isEmpty(final String[] encoded) {
		for (final String entry : encoded)
			if (entry != null && !entry.isEmpty()) return false;
		return true;
	}
}
