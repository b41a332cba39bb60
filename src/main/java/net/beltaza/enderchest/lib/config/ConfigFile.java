package net.beltaza.enderchest.lib.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * A single config file, optionally under {@code lang/<LANGUAGE>/}: copied out
 * of the jar when missing, with keys from the packaged defaults merged in
 * without overwriting existing values.
 *
 * <p><strong>A file with a YAML error is LEFT UNTOUCHED and reported</strong>;
 * the packaged defaults are then used from memory only and never saved over
 * it.
 */
public class ConfigFile {

	public static final String DEFAULT_LANGUAGE = "EN";

//	Holds the language switch and a few global options.
	private static final String TOGGLE = "config.yml";

//	One language per PLUGIN. Read once.
	private static final Map<String, String> LANGUAGES = new ConcurrentHashMap<>();

	public static String language(final Plugin plugin) {
		// Cached by plugin name, so edits to config.yml after the first call are not seen while
		// this class lives.
		return LANGUAGES.computeIfAbsent(plugin.getName(), name -> ConfigFile.liesSprache(plugin));
	}

	private static String liesSprache(final Plugin plugin) {
		final File toggle = new File(plugin.getDataFolder(), ConfigFile.TOGGLE);

		// The old settings.yml is only consulted when config.yml is first created.
		if (!toggle.exists()) {
			plugin.getDataFolder().mkdirs();
			// Read before config.yml is written, so the old choice can be carried into it.
			final String alteSprache = ConfigFile.alteSprache(plugin);

			if (ConfigFile.gepackt(plugin, ConfigFile.TOGGLE)) {
				plugin.saveResource(ConfigFile.TOGGLE, false);
				// setzeSprache only finds the literal line "language: EN". The packaged file and
				// the generated text must both contain it.
				if (alteSprache != null) ConfigFile.setzeSprache(plugin, toggle, alteSprache);
			} else {
				ConfigFile.schreibeStandardToggle(plugin, toggle);
				if (alteSprache != null) ConfigFile.setzeSprache(plugin, toggle, alteSprache);
			}
		}

		// A missing key gives EN. YamlConfiguration.loadConfiguration logs a broken file and
		// returns an empty config, so that also gives EN.
		final String language = YamlConfiguration.loadConfiguration(toggle)
				.getString("language", ConfigFile.DEFAULT_LANGUAGE);

		// Normalised, so " de " becomes "DE" and picks lang/DE/.
		return language == null || language.isBlank()
				? ConfigFile.DEFAULT_LANGUAGE
				: language.trim().toUpperCase(Locale.ROOT);
	}

	/**
	 * The language from an older settings.yml, or {@code null} if there is
	 * none or it is the default.
	 */
	private static String alteSprache(final Plugin plugin) {
		final File altesSettings = new File(plugin.getDataFolder(), "settings.yml");
		if (!altesSettings.isFile()) return null;

		final String alt = YamlConfiguration.loadConfiguration(altesSettings).getString("language");
		if (alt == null || alt.isBlank()) return null;

		final String sprache = alt.trim().toUpperCase(Locale.ROOT);
		// The default yields null, because there is nothing to carry over.
		return sprache.equals(ConfigFile.DEFAULT_LANGUAGE) ? null : sprache;
	}

	/**
	 * Hands an existing choice over into the new switch.
	 *
	 * <p>Done with TEXT, so the comments in the file stay as they are.
	 */
	private static void setzeSprache(final Plugin plugin, final File toggle, final String sprache) {
		try {
			final String text = Files.readString(toggle.toPath(), StandardCharsets.UTF_8);
			// Every occurrence of "language: EN" is replaced, not just the first.
			Files.writeString(toggle.toPath(),
					text.replace("language: " + ConfigFile.DEFAULT_LANGUAGE, "language: " + sprache),
					StandardCharsets.UTF_8);
			plugin.getLogger().info("Carried your old language setting (" + sprache
					+ ") over into config.yml.");
		} catch (final IOException exception) {
			plugin.getLogger().warning("Could not carry the old language setting over: " + exception
					+ " - set language: " + sprache + " in config.yml yourself.");
		}
	}

//	Writes the default switch file when the plugin ships no config.yml.
	private static void schreibeStandardToggle(final Plugin plugin, final File toggle) {
		final StringBuilder out = new StringBuilder();

		out.append("# =====================================================================\n");
		out.append("#  Language / Sprache\n");
		out.append("# =====================================================================\n");
		out.append("#  EN  everything this plugin writes, and every comment in its config\n");
		out.append("#      files, is English.  ->  lang/EN/\n");
		out.append("#  DE  alles, was dieses Plugin schreibt, und jeder Kommentar in seinen\n");
		out.append("#      Konfigurationsdateien ist deutsch.  ->  lang/DE/\n");
		out.append("#\n");
		out.append("#  Change this BEFORE you configure anything. Switching later creates\n");
		out.append("#  the other folder from scratch - your settings do not move across.\n");
		out.append("#\n");
		out.append("#  Stelle das um, BEVOR du etwas einrichtest. Ein spaeterer Wechsel legt\n");
		out.append("#  den anderen Ordner neu an - deine Einstellungen wandern nicht mit.\n");
		out.append("# =====================================================================\n");
		// setzeSprache relies on this exact "language: EN" line.
		out.append("language: ").append(ConfigFile.DEFAULT_LANGUAGE).append('\n');
		out.append('\n');

		out.append("# =====================================================================\n");
		out.append("#  Menus / Menues\n");
		out.append("# =====================================================================\n");
		out.append("menus:\n");
		out.append("  #  Hand every menu name, lore line and title to PlaceholderAPI once\n");
		out.append("  #  our own %placeholders% are filled in. That is what makes another\n");
		out.append("  #  plugin's values - %nexo_ruby%, %vault_eco_balance%,\n");
		out.append("  #  %luckperms_prefix% - work in any menu file of this plugin.\n");
		out.append("  #  Needs PlaceholderAPI installed; without it this does nothing.\n");
		out.append("  #  Costs nothing on lines that hold no percent sign.\n");
		out.append("  #\n");
		out.append("  #  Uebergibt jeden Menuenamen, jede Lorezeile und jeden Titel an\n");
		out.append("  #  PlaceholderAPI, nachdem unsere eigenen %Platzhalter% eingesetzt\n");
		out.append("  #  sind. Damit funktionieren fremde Werte in jeder Menuedatei\n");
		out.append("  #  dieses Plugins. Ohne PlaceholderAPI passiert nichts.\n");
		out.append("  placeholderapi: true\n");

		try {
			Files.writeString(toggle.toPath(), out.toString(), StandardCharsets.UTF_8);
		} catch (final IOException exception) {
			// Without the file, liesSprache reads nothing and stays on EN.
			plugin.getLogger().warning("config.yml liess sich nicht anlegen: " + exception + " - ich bleibe auf EN.");
		}
	}

	private static final Set<String> gewarnt = ConcurrentHashMap.newKeySet();

	private static final Set<String> SCHON_GEMELDET = ConcurrentHashMap.newKeySet();
	private final Plugin plugin;
	private final String path;
	private final String realPath;

	private final File file;
	private boolean kaputt;

	private YamlConfiguration config;

	public ConfigFile(final Plugin plugin, final String path) {
		this(plugin, path, true);
	}

	private ConfigFile(final Plugin plugin, final String path, final boolean langSpezifisch) {
		this.plugin = plugin;
		this.path = path;
//		Language files live under lang/<LANGUAGE>/, shared files directly
//		in the data folder.
		this.realPath = langSpezifisch ? "lang/" + ConfigFile.language(plugin) + "/" + path : path;
		this.file = new File(plugin.getDataFolder(), this.realPath);
	}

	/**
	 * For files that are NOT tied to a language.
	 */
	public static ConfigFile shared(final Plugin plugin, final String path) {
		return new ConfigFile(plugin, path, false);
	}

	/**
	 * Like {@link #load(boolean)}; keys inside the given sections are not
	 * merged in once the user has filled that section.
	 */
	public ConfigFile load(final boolean save, final String... eigeneAbschnitte) {
		// A null array counts as no sections of the user's own.
		this.eigeneAbschnitte = eigeneAbschnitte == null ? new String[0] : eigeneAbschnitte;
		return this.load(save);
	}

	private static boolean gehoertDemKaeufer(final String key, final Set<String> eigene) {
		for (final String pfad : eigene) {
			// The dot keeps "items" from also claiming "itemsX". Only "items" itself and
			// "items.<child>" match.
			if (key.equals(pfad) || key.startsWith(pfad + ".")) return true;
		}
		return false;
	}

	private String[] eigeneAbschnitte = new String[0];

//	Files already merged in this run - so they are written at most ONCE.
	private static final Set<String> SCHON_GESCHRIEBEN = ConcurrentHashMap.newKeySet();

	private boolean istBelegt(final String pfad) {
		if (!this.config.contains(pfad)) return false;
		final ConfigurationSection abschnitt = this.config.getConfigurationSection(pfad);
		// A plain value counts as filled. A section counts only if it has keys, so an empty
		// section still receives defaults.
		return abschnitt == null || !abschnitt.getKeys(false).isEmpty();
	}

	/**
	 * The user's own sections that exist and are not empty.
	 */
	private Set<String> vorhandeneEigeneAbschnitte() {
		final Set<String> belegt = new HashSet<>();
		for (final String pfad : this.eigeneAbschnitte) {
			if (this.istBelegt(pfad)) belegt.add(pfad);
		}
		return belegt;
	}

	public ConfigFile load(final boolean save) {
//		Move a file from its old location first.
		this.holeAlteDatei();

		if (!this.file.exists()) {
			this.file.getParentFile().mkdirs();
			final String quelle = this.quelle();
			// With no packaged source the file stays absent and the config stays empty.
			if (quelle != null) this.schreibe(quelle);
		}

		this.config = new YamlConfiguration();
		this.kaputt = false;
		try {
			if (this.file.isFile()) this.config.load(this.file);
		} catch (final InvalidConfigurationException exception) {
			// Cleared again by the next load(), so a fixed file is merged and saved.
			this.kaputt = true;

//			The file on disk is deliberately not touched.
			this.plugin.getLogger().severe(this.realPath + " has a YAML error and was NOT loaded:");
			this.plugin.getLogger().severe("  " + exception.getMessage());
			this.plugin.getLogger().severe("Your file is left untouched - the defaults are NOT written over it. "
					+ "Fix the error and reload.");

//			Packaged defaults so the plugin comes up anyway - in memory only.
			final String quelle = this.quelle();
			if (quelle != null) {
				// Loaded into this.config only; if this fails too, the config stays empty.
				try (InputStream jar = this.plugin.getResource(quelle)) {
					if (jar != null) this.config.load(new InputStreamReader(jar, StandardCharsets.UTF_8));
				} catch (final IOException | InvalidConfigurationException ignore) { }
			}
		} catch (final IOException exception) {
			// A read failure also marks the file broken, and no defaults are loaded in that case.
			this.kaputt = true;
			this.plugin.getLogger().severe("Could not read " + this.realPath + ": " + exception);
		}

//		A broken file is never merged into or saved.
		if (save && !this.kaputt) this.ergaenze();
		return this;
	}

	/**
	 * Where the defaults come from - the chosen language, or English if the
	 * packaged one is missing.
	 */
	private String quelle() {
		// Looked up in order: language path, English path, plain path; null if none is packaged.
		if (ConfigFile.gepackt(this.plugin, this.realPath)) return this.realPath;

//		Fall back to the English file.
		final String englisch = "lang/EN/" + this.path;
		if (!this.realPath.equals(englisch) && ConfigFile.gepackt(this.plugin, englisch)) {

//			Warned once per plugin and language.
			final String schluessel = this.plugin.getName() + "/" + ConfigFile.language(this.plugin);
			// The key is plugin name plus language, so each language warns once per plugin.
			if (gewarnt.add(schluessel)) {
				this.plugin.getLogger().warning("No " + ConfigFile.language(this.plugin)
						+ " translation shipped with this plugin - using English. "
						+ "Set language: EN in config.yml to silence this.");
			}
			return englisch;
		}

//		Otherwise the file at its plain path, if it is packaged.
		return ConfigFile.gepackt(this.plugin, this.path) ? this.path : null;
	}

//	Whether the plugin ships this file; the stream opened to find out is closed again.
	private static boolean gepackt(final Plugin plugin, final String pfad) {
		try (InputStream jar = plugin.getResource(pfad)) {
			return jar != null;
		} catch (final IOException exception) {
			return false;
		}
	}

	/**
	 * Copies the packaged file to disk; a fallback source is copied to the
	 * language path.
	 */
	private void schreibe(final String quelle) {
		// saveResource writes to the source path and never replaces an existing file, so it only
		// suits the language path itself.
		if (quelle.equals(this.realPath)) {
			this.plugin.saveResource(this.realPath, false);
			return;
		}
		try (InputStream jar = this.plugin.getResource(quelle)) {
			// Only reached when the file is absent, and it copies the fallback source to the
			// language path.
			if (jar != null) Files.copy(jar, this.file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (final IOException exception) {
			this.plugin.getLogger().warning(this.realPath + " liess sich nicht anlegen: " + exception);
		}
	}

	/**
	 * Merges missing keys from the packaged file of the chosen language, then
	 * from the English one.
	 */
	private void ergaenze() {
		boolean changed = false;

//		The chosen language first.
		changed |= this.ergaenzeAus(this.quelle());

//		Then keys only the English file has, unless English already was the
//		source.
		final String englisch = "lang/EN/" + this.path;
		// quelle() runs again here; the warning set keeps the English fallback from warning twice.
		if (!englisch.equals(this.quelle())) {
			changed |= this.ergaenzeAus(englisch);
		}

//		Saved at most once per file and run.
		final boolean neu = SCHON_GESCHRIEBEN.add(this.plugin.getName() + "/" + this.realPath);
		if (changed && neu) {
			this.plugin.getLogger().info("Added new options to " + this.realPath + " (your values were kept).");
			this.save();
		}
	}

	/**
	 * Carries missing keys of one packaged file over.
	 */
	private boolean ergaenzeAus(final String quelle) {
		if (quelle == null) return false;
		final InputStream defaultStream = this.plugin.getResource(quelle);
		if (defaultStream == null) return false;

		final YamlConfiguration defaults =
				YamlConfiguration.loadConfiguration(new InputStreamReader(defaultStream, StandardCharsets.UTF_8));

		boolean changed = false;
		// Recomputed per source. A section filled by the chosen-language pass therefore blocks the
		// English pass inside it.
		final Set<String> eigene = this.vorhandeneEigeneAbschnitte();
		// Deep keys. Sections are skipped and only leaf values are copied; set() creates parent
		// sections as needed.
		for (final String key : defaults.getKeys(true)) {
			// Any existing user value is kept, even when its type differs from the default.
			if (defaults.isConfigurationSection(key) || this.config.contains(key)) continue;

//			Keys inside a section the user filled himself are left out.
			if (ConfigFile.gehoertDemKaeufer(key, eigene)) continue;

			this.config.set(key, defaults.get(key));
//			Carry the comments over too.
			this.config.setComments(key, defaults.getComments(key));
			changed = true;
		}
		return changed;
	}

	/**
	 * Moves a language file still lying in the data folder root to
	 * {@code lang/EN/}.
	 */
	private void holeAlteDatei() {
		// Shared files have no language folder and are never moved.
		if (this.realPath.equals(this.path)) return;

		final File alt = new File(this.plugin.getDataFolder(), this.path);
		if (!alt.isFile()) return;

		final File neu = new File(this.plugin.getDataFolder(), "lang/EN/" + this.path);
		// The old file stays where it is; only the lang/EN/ copy is read.
		if (neu.exists()) {
//			The old file is no longer read; warned once.
			if (SCHON_GEMELDET.add(this.plugin.getName() + "/" + this.path)) {
				this.plugin.getLogger().warning(this.path + " in the plugin folder is NOT read any more. "
						+ "Edit " + this.realPath + " instead - your changes there are ignored.");
			}
			return;
		}

		try {
			neu.getParentFile().mkdirs();
			// A file system that cannot move atomically throws an IOException here. The old file
			// then stays and the packaged defaults are used.
			Files.move(alt.toPath(), neu.toPath(), StandardCopyOption.ATOMIC_MOVE);
			this.plugin.getLogger().info("Moved " + this.path + " to lang/EN/" + this.path
					+ " - that is where anything with text in it lives now.");

			// The file always goes to lang/EN/. Under another language realPath is still missing
			// and is copied fresh from the plugin afterwards.
			if (!ConfigFile.DEFAULT_LANGUAGE.equals(ConfigFile.language(this.plugin))) {
				this.plugin.getLogger().warning("You run language: " + ConfigFile.language(this.plugin)
						+ ", so " + this.realPath + " was created fresh from the plugin. "
						+ "Anything you had changed is kept in lang/EN/" + this.path
						+ " - copy it across if you need it.");
			}
		} catch (final IOException exception) {
			this.plugin.getLogger().warning("Could not move " + this.path + ": " + exception
					+ " - starting from the packaged defaults.");
		}
	}

	public YamlConfiguration yaml() {
		// Throws until load() has run at least once.
		if (this.config == null) throw new IllegalStateException("load() zuerst aufrufen: " + this.realPath);
		return this.config;
	}

	/**
	 * Writes the file back, unless it failed to load.
	 */
	public void save() {
//		A file with a YAML error stays exactly as it is.
		if (this.kaputt) {
			this.plugin.getLogger().warning("Not writing " + this.realPath
					+ " - it has a YAML error and your version would be lost.");
			return;
		}
		try {
			this.file.getParentFile().mkdirs();
			this.config.save(this.file);
		} catch (final IOException exception) {
			this.plugin.getLogger().warning("Konnte " + this.realPath + " nicht schreiben: " + exception);
		}
	}

	public File file() { return this.file; }

//	The requested path, without the language folder.
	public String path() { return this.path; }

	public String realPath() { return this.realPath; }
}
