// Stand-in for Folia's scheduler API (stubs/, see README): only what the plug-in calls.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

public interface GlobalRegionScheduler {

    ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delay);
}
