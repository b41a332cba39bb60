// Stand-in for the server API (stubs/, see README): only what the plug-in calls, not the real API.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;
import java.util.logging.Logger;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {

    private static Server server;

    private Bukkit() { }

    public static Server getServer() { return server; }

    /** Unlike the real one, a later server replaces the earlier (tests start several in turn). */
    public static void setServer(final Server next) { server = next; }

    /**
     * Ignores the server and always gives the logger named Minecraft; Bukkit's asks the server for
     * its logger.
     */
    public static Logger getLogger() { return Logger.getLogger("Minecraft"); }

    public static PluginManager getPluginManager() { return server.getPluginManager(); }

    public static BukkitScheduler getScheduler() { return server.getScheduler(); }

    public static GlobalRegionScheduler getGlobalRegionScheduler() { return server.getGlobalRegionScheduler(); }

    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }

    public static Player getPlayer(final UUID id) { return server.getPlayer(id); }

    public static Player getPlayerExact(final String name) { return server.getPlayerExact(name); }

    public static OfflinePlayer getOfflinePlayer(final UUID id) { return server.getOfflinePlayer(id); }

    public static OfflinePlayer[] getOfflinePlayers() { return server.getOfflinePlayers(); }

    public static Inventory createInventory(final InventoryHolder holder, final int size, final String title) {
        return server.createInventory(holder, size, title);
    }
}
