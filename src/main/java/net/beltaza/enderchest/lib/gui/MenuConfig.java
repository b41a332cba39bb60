/*
 * Builds a navigation row from a YAML section. The list at the given path is read into up to nine
 * actions, and a sibling items section gives the item for each action. Every problem is logged and
 * its entry skipped, so a broken file still yields a usable, partly blank row.
 */
package net.beltaza.enderchest.lib.gui;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;

/**
 * A navigation row from a menu file: the action of each of its 9 slots (a list at the given
 * path) and the item of each action (in {@code items} beside that list).
 */
public final class MenuConfig {

	private static final Set<String> AKTIONEN = Set.of("previous", "next", "info", "filler");

	private final String[] aktionen = new String[9];
	private final Map<String, ItemSpec> items = new HashMap<>();

	private MenuConfig() { }

	/**
	 * Reads the layout and the items; a bad entry is logged and skipped.
	 */
	public static MenuConfig load(final ConfigurationSection yaml, final String path, final Logger logger) {
		final MenuConfig menu = new MenuConfig();
		final List<String> layout = yaml.getStringList(path);
		if (layout.size() != 9) logger.warning(path + " should name 9 slots, it names " + layout.size() + ".");
		// A short list leaves later slots null, and entries past the ninth are ignored after the
		// warning.
		for (int slot = 0; slot < Math.min(9, layout.size()); slot++) {
			// An entry such as " Next " is read as next.
			final String aktion = layout.get(slot).trim().toLowerCase(Locale.ROOT);
			if (AKTIONEN.contains(aktion)) menu.aktionen[slot] = aktion;
			else logger.warning(path + ", slot " + (slot + 1) + ": unknown action '" + aktion + "' - left blank.");
		}

		// For menu.layout this gives menu.items; a path with no dot gives just items.
		final String itemsPfad = path.substring(0, path.lastIndexOf('.') + 1) + "items";
		final ConfigurationSection abschnitt = yaml.getConfigurationSection(itemsPfad);
		if (abschnitt == null) return menu;
		// Keys are stored as they are, without checking them against the known actions.
		for (final String aktion : abschnitt.getKeys(false)) {
			// A missing material reads as an empty name, which matches no material, so the item is
			// skipped, as NOPE is.
			final Material material = Material.matchMaterial(abschnitt.getString(aktion + ".material", ""));
			if (material == null) {
				logger.warning(itemsPfad + "." + aktion + " has no known material - skipped.");
				continue;
			}
			menu.items.put(aktion, new ItemSpec(material, abschnitt.getString(aktion + ".name"),
					abschnitt.getStringList(aktion + ".lore")));
		}
		return menu;
	}

	/** The action of a slot of the row, or null. */
	public String actionAt(final int slot) { return this.aktionen[slot]; }

	/** The item of an action, or null. */
	public ItemSpec item(final String aktion) { return this.items.get(aktion); }
}
