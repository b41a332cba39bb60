/*
 * Exercises ConfigFile against real files in a temporary folder, then checks both the files left
 * on disk and the console text captured in one byte buffer. The first case starts from a
 * settings.yml at the top of the data folder and expects loading to move it under lang/EN, copy
 * its language into config.yml, create lang/DE/messages.yml and warn once about the missing
 * translation. The second case expects missing keys to be merged into an existing file without
 * overwriting its values, while a file that fails to parse stays exactly as written until it is
 * fixed and loaded again.
 */
package net.beltaza.enderchest;

import static net.beltaza.enderchest.Console.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.beltaza.enderchest.lib.config.ConfigFile;

import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** ConfigFile keeps per-plugin state for a whole run, so each case is a plugin of its own name. */
class ConfigFileTest {

    @TempDir
    Path folder;

    /**
     * JUnit makes a new instance for each test method, so each case gets its own buffer, and every
     * plugin(...) call in that case prints into it.
     */
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();

    /**
     * Gives a bare JavaPlugin wired by init to a Host on the temp folder, so the files ConfigFile
     * touches appear directly under folder, where read() looks for them.
     */
    private JavaPlugin plugin(final String name) {
        final Host host = new Host(folder.toFile(), new PrintStream(log, true, StandardCharsets.UTF_8));
        final JavaPlugin plugin = new JavaPlugin() { };
        plugin.init(host, new PluginDescriptionFile(name, "1", "none"), folder.toFile());
        return plugin;
    }

    private String read(final String path) throws Exception {
        return Files.readString(folder.resolve(path));
    }

    @Test
    void anOldSettingsFileMovesAndCarriesItsLanguageAndAMissingTranslationFallsBackOnce() throws Exception {
        // The old layout: settings.yml at the top of the folder, outside lang/, with a language
        // key the load is expected to carry over.
        Files.writeString(folder.resolve("settings.yml"), "language: DE\nrows:\n  default: 5\n");
        final JavaPlugin plugin = plugin("Moved");
        final ConfigFile settings = new ConfigFile(plugin, "settings.yml").load(true);
        new ConfigFile(plugin, "messages.yml").load(true);
        has(read("config.yml"), "language: DE");
        has(read("lang/EN/settings.yml"), "default: 5");
        // The loaded value is 3 even though the moved copy under lang/EN still says 5.
        assertEquals(3, settings.yaml().getInt("rows.default", 0));
        assertTrue(Files.isRegularFile(folder.resolve("lang/DE/messages.yml")));
        final String out = log.toString(StandardCharsets.UTF_8);
        // Equal first and last positions mean the fallback warning was printed at most once; the
        // has(...) below rules out zero, and the whole log is the failure message.
        assertEquals(out.indexOf("No DE translation"), out.lastIndexOf("No DE translation"), out);
        has(out, "No DE translation", "Carried your old language setting (DE)", "Moved settings.yml to lang/EN/settings.yml");
    }

    @Test
    void newKeysAreMergedInAndAFileWithAYamlErrorIsLeftAlone() throws Exception {
        // Both files already sit in the lang/EN layout, so no move happens; messages.yml gets an
        // unclosed quote and bracket, which is not valid YAML.
        Files.createDirectories(folder.resolve("lang/EN"));
        Files.writeString(folder.resolve("lang/EN/settings.yml"), "rows:\n  default: 6\n");
        Files.writeString(folder.resolve("lang/EN/messages.yml"), "disabled: 'x\n  - : [\n");
        final JavaPlugin plugin = plugin("Merged");
        final ConfigFile settings = new ConfigFile(plugin, "settings.yml").load(true);
        final ConfigFile messages = new ConfigFile(plugin, "messages.yml").load(true);
        // The user's 6 is kept, while the two keys checked next appear in the file only because
        // they were merged in.
        assertEquals(6, settings.yaml().getInt("rows.default", 0));
        has(read("lang/EN/settings.yml"), "default: 6", "replace-block: true", "folder: data");
        // The broken file must be left byte for byte as written.
        assertEquals("disabled: 'x\n  - : [\n", read("lang/EN/messages.yml"));
        // Even though the file was not loaded, disabled still reads as non-empty text.
        assertFalse(messages.yaml().getString("disabled", "").isEmpty());
        has(log.toString(StandardCharsets.UTF_8), "messages.yml has a YAML error and was NOT loaded");
        // Once the file parses, a second load on the same ConfigFile reads it and merges missing
        // keys such as reloaded into it.
        Files.writeString(folder.resolve("lang/EN/messages.yml"), "disabled: x\n");
        messages.load(true);
        has(read("lang/EN/messages.yml"), "disabled: x", "reloaded:");
    }
}
