/*
 * Runs the plugin's lifecycle around the subclass hooks. Both YAML files are loaded first, so
 * start() can rely on them. Any runtime failure while loading or starting is logged and turns the
 * plugin off. It also sends lines from messages.yml with their placeholders filled.
 */
package net.beltaza.enderchest;

import java.util.Map;
import java.util.logging.Level;

import net.beltaza.enderchest.lib.SKModule;
import net.beltaza.enderchest.lib.config.ConfigFile;
import net.beltaza.enderchest.lib.text.Text;

import org.bukkit.command.CommandSender;

/**
 * The frame of the plugin: settings.yml and messages.yml are loaded before start(); a start that
 * throws is logged and disables the plugin, and stop() runs whenever it is disabled.
 */
public abstract class EnderchestBase extends SKModule {

    private ConfigFile settings;
    private ConfigFile messages;

    protected abstract void start();

    protected abstract void stop();

    @Override
    public final void onEnable() {
        try {
            // Settings load before messages; if either throws, start() never runs and disableSelf
            // follows.
            settings = new ConfigFile(this, "settings.yml").load(true);
            messages = new ConfigFile(this, "messages.yml").load(true);
            start();
        } catch (final RuntimeException failed) {
            getLogger().log(Level.SEVERE, "Could not start - the plugin disables itself.", failed);
            disableSelf();
        }
    }

    @Override
    public final void onDisable() {
        // This also runs after a failed start, so stop() must cope with a start that ended
        // partway.
        stop();
    }

    /** settings.yml. */
    protected final ConfigFile config() {
        return settings;
    }

    /** Reads settings.yml and messages.yml again. */
    protected final void reloadConfigFile() {
        settings.load(true);
        messages.load(true);
    }

    final void message(final CommandSender sender, final String key) {
        // With no values, every %placeholder% in the line stays as written.
        message(sender, key, Map.of());
    }

    /** The line under this key in messages.yml, filled and coloured; an empty line sends nothing. */
    final void message(final CommandSender sender, final String key, final Map<String, String> values) {
        // A missing key falls back to an empty string, so an unset message is skipped without a
        // word.
        final String line = messages.yaml().getString(key, "");
        if (!line.isEmpty()) {
            sender.sendMessage(Text.chat(Text.apply(line, values)));
        }
    }
}
