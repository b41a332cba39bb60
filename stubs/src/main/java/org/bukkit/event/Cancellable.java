// Stand-in for the server API (stubs/, see README): only what the plug-in calls, not the real API.
package org.bukkit.event;

public interface Cancellable {

    boolean isCancelled();

    void setCancelled(boolean cancel);
}
