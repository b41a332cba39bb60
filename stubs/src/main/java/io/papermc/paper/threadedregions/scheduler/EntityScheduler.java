// Stand-in for Folia's scheduler API (stubs/, see README): only what the plug-in calls.
package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.plugin.Plugin;

public interface EntityScheduler {

    boolean execute(Plugin plugin, Runnable task, Runnable retired, long delay);
}
