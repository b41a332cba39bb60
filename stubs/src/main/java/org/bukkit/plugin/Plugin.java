// Stand-in for the server API (stubs/, see README): only what the plug-in calls, not the real API.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

public interface Plugin {

    String getName();

    boolean isEnabled();

    Logger getLogger();

    File getDataFolder();

    InputStream getResource(String path);

    void saveResource(String path, boolean replace);
}
