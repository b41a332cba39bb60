// Stand-in for the server API (stubs/, see README): only what the plug-in calls, not the real API.
package org.bukkit.block;

import org.bukkit.Material;

public interface Block {

    Material getType();
}
