// Stand-in for Folia's scheduler API (stubs/, see README): only what the plug-in calls.
package io.papermc.paper.threadedregions.scheduler;

/**
 * Declares no methods, unlike Folia's, which has cancel among others.
 */
public interface ScheduledTask {
}
