// Stand-in for the server API (stubs/, see README): only what the plug-in calls, not the real API.
package org.bukkit.event.block;

public enum Action {
    RIGHT_CLICK_BLOCK
}
