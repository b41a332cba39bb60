// Stand-in for the server API (stubs/, see README): only what the plug-in calls, not the real API.
package org.bukkit.plugin;

public final class PluginDescriptionFile {

    private final String name;
    private final String version;

    /**
     * main is dropped here; Bukkit keeps it for getMain().
     */
    public PluginDescriptionFile(final String name, final String version, final String main) {
        this.name = name;
        this.version = version;
    }

    public String getName() { return name; }

    public String getVersion() { return version; }
}
