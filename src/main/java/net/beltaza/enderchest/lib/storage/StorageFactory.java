/*
 * Turns the storage settings into a folder under the plugin's data folder. It also gives access to
 * one YAML record per owner UUID, each loaded and saved whole.
 */
package net.beltaza.enderchest.lib.storage;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Builds the storage that the {@code storage:} section of the settings describes.
 */
public final class StorageFactory {

	private StorageFactory() { }

	/**
	 * A folder in the plugin folder ({@code folder:}, default {@code data}), one YAML file per owner.
	 */
	public static Ordner baue(final Plugin plugin, final ConfigurationSection abschnitt) {
		// A missing section and a missing key both give data.
		final String name = abschnitt == null ? "data" : abschnitt.getString("folder", "data");
		final File ordner = new File(plugin.getDataFolder(), name);
		// An existing folder is used as it is; a plain file at that path is neither a folder nor
		// creatable, so the start fails.
		if (!ordner.isDirectory() && !ordner.mkdirs()) {
			throw new IllegalStateException("Could not create the storage folder " + ordner);
		}
		return new Ordner(ordner);
	}

	/**
	 * One YAML file per owner. Not thread safe: one thread at a time.
	 */
	public static final class Ordner {

		private final File ordner;

		private Ordner(final File ordner) {
			this.ordner = ordner;
		}

		/** The owner's record; empty if there is none yet. */
		public YamlConfiguration lade(final UUID owner) throws IOException, InvalidConfigurationException {
			final File datei = this.datei(owner);
			final YamlConfiguration record = new YamlConfiguration();
			// A missing file gives an empty record; a malformed one throws
			// InvalidConfigurationException.
			if (datei.isFile()) record.load(datei);
			return record;
		}

		public void speichere(final UUID owner, final YamlConfiguration record) throws IOException {
			// The whole file is replaced by the record.
			record.save(this.datei(owner));
		}

		private File datei(final UUID owner) {
			// The file is named after the UUID with .yml, so each owner has exactly one file.
			return new File(this.ordner, owner + ".yml");
		}
	}
}
