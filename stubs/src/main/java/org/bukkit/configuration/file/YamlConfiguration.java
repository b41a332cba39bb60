// Stand-in for the server API (stubs/, see README): only what the plug-in calls, not the real API.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

/** A configuration read from and written to YAML with SnakeYAML; comments are not written. */
public class YamlConfiguration extends MemorySection {

    public void load(final File file) throws IOException, InvalidConfigurationException {
        load(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
    }

    public void load(final Reader reader) throws IOException, InvalidConfigurationException {
        final StringBuilder text = new StringBuilder();
        try (reader) {
            final char[] buffer = new char[4096];
            for (int read; (read = reader.read(buffer)) > 0; ) {
                text.append(buffer, 0, read);
            }
        }
        final Object root;
        try {
            // Comments in the text are dropped by this parse; Bukkit's loader reads them into
            // getComments.
            root = new Yaml().load(text.toString());
        } catch (final YAMLException broken) {
            throw new InvalidConfigurationException(broken.getMessage());
        }
        if (root != null && !(root instanceof Map)) {
            throw new InvalidConfigurationException("Top level is not a Map.");
        }
        map.clear();
        if (root != null) {
            ((Map<?, ?>) root).forEach((key, value) -> set(String.valueOf(key), value));
        }
    }

    public String saveToString() {
        final DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return map.isEmpty() ? "" : new Yaml(options).dump(values());
    }

    public void save(final File file) throws IOException {
        file.getAbsoluteFile().getParentFile().mkdirs();
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    public static YamlConfiguration loadConfiguration(final File file) {
        final YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (final FileNotFoundException missing) {
            // an absent file is an empty configuration
        } catch (final IOException | InvalidConfigurationException broken) {
            Bukkit.getLogger().log(Level.SEVERE, "Cannot load " + file, broken);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(final Reader reader) {
        final YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (final IOException | InvalidConfigurationException broken) {
            Bukkit.getLogger().log(Level.SEVERE, "Cannot load configuration from stream", broken);
        }
        return config;
    }
}
