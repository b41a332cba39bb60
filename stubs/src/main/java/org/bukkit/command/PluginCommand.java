// Stand-in for the server API (stubs/, see README): only what the plug-in calls, not the real API.
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {

    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    /** Public here, so that the stand-in server can make one for each command of plugin.yml. */
    public PluginCommand(final String name, final Plugin owner) {
        super(name);
        this.owner = owner;
    }

    public Plugin getPlugin() { return owner; }

    /**
     * Null until set; Bukkit's starts as, and falls back to, the owning plugin.
     */
    public CommandExecutor getExecutor() { return executor; }

    public void setExecutor(final CommandExecutor executor) { this.executor = executor; }

    public TabCompleter getTabCompleter() { return completer; }

    public void setTabCompleter(final TabCompleter completer) { this.completer = completer; }
}
