// Stand-in for the server API (stubs/, see README): only what the plug-in calls, not the real API.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {

    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private Logger logger;
    private volatile boolean enabled;

    /** Stand-in only: what a real server's plug-in loader hands in before the plug-in is enabled. */
    public final void init(final Server host, final PluginDescriptionFile file, final File folder) {
        server = host;
        description = file;
        dataFolder = folder;
        // Bukkit hands each plug-in a PluginLogger that prefixes messages with the plug-in's name;
        // this is a plain logger named after it.
        logger = Logger.getLogger(file.getName());
    }

    public void onEnable() { }

    public void onDisable() { }

    /** Sets the flag first, then runs onEnable() or onDisable(). */
    public final void setEnabled(final boolean enable) {
        if (enabled != enable) {
            enabled = enable;
            if (enable) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    @Override
    public final boolean isEnabled() { return enabled; }

    public Server getServer() { return server; }

    public PluginDescriptionFile getDescription() { return description; }

    @Override
    public String getName() { return description.getName(); }

    @Override
    public File getDataFolder() { return dataFolder; }

    @Override
    public Logger getLogger() { return logger; }

    public PluginCommand getCommand(final String name) {
        final PluginCommand command = server.getPluginCommand(name);
        // Only the bare name is looked up; Bukkit also tries the plugin-name:command form.
        return command != null && command.getPlugin() == this ? command : null;
    }

    @Override
    public InputStream getResource(final String path) {
        return getClass().getClassLoader().getResourceAsStream(path);
    }

    @Override
    public void saveResource(final String path, final boolean replace) {
        // Bukkit first rejects a null or empty path and turns backslashes into slashes; this stub
        // does neither.
        final File out = new File(dataFolder, path);
        try (InputStream in = getResource(path)) {
            if (in == null) {
                throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found");
            }
            if (out.exists() && !replace) {
                logger.warning("Could not save " + out.getName() + " to " + out + " because "
                        + out.getName() + " already exists.");
                return;
            }
            out.getParentFile().mkdirs();
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (final IOException failed) {
            logger.log(Level.SEVERE, "Could not save " + out.getName() + " to " + out, failed);
        }
    }
}
