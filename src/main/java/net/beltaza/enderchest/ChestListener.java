/*
 * Routes game events to the plugin. A right click on an ender chest block opens the plugin's chest
 * instead. Clicks and drags in a chest backed by a ChestHolder are cancelled where the holder
 * forbids change, and clicks on navigation slots turn pages. Closing any inventory and leaving the
 * server are handed on to the plugin.
 */
package net.beltaza.enderchest;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/** The ender chest block, clicks and drags in a chest, closing it, and players who leave. */
final class ChestListener implements Listener {

    private final EnderchestPlugin plugin;

    ChestListener(final EnderchestPlugin plugin) {
        this.plugin = plugin;
    }

    /** The block opens this chest instead of the game's own while replace-block is on. */
    @EventHandler(ignoreCancelled = true)
    public void onInteract(final PlayerInteractEvent event) {
        final Block block = event.getClickedBlock();
        // Both the global switch and replace-block must be on; otherwise the game's own chest
        // opens.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || block == null
                || block.getType() != Material.ENDER_CHEST || !plugin.enabled() || !plugin.replaceBlock()) {
            return;
        }
        // Cancelling keeps the game's own ender chest view from opening as well.
        event.setCancelled(true);
        plugin.open(event.getPlayer(), event.getPlayer().getUniqueId());
    }

    /** Nothing changes on a read-only view or a locked page; the navigation row only acts. */
    @EventHandler
    public void onClick(final InventoryClickEvent event) {
        if (!(event.getInventory().getHolder() instanceof ChestHolder holder)) {
            return;
        }
        // There is no return here, because a locked or read-only view must still let its
        // navigation row turn pages.
        if (holder.readOnly || holder.locked) {
            event.setCancelled(true);
        }
        if (!holder.inNav(event.getRawSlot())) {
            return;
        }
        // Navigation items are never taken or moved, whichever action the slot has.
        event.setCancelled(true);
        // Here rawSlot lies from slots to slots+8, so the index is 0 to 8; info, filler and blank
        // slots do nothing.
        final String action = holder.navActions[event.getRawSlot() - holder.slots];
        if (event.getWhoClicked() instanceof Player player) {
            if ("previous".equals(action)) {
                plugin.turnPage(player, holder, holder.page - 1);
            } else if ("next".equals(action)) {
                plugin.turnPage(player, holder, holder.page + 1);
            }
        }
    }

    @EventHandler
    public void onDrag(final InventoryDragEvent event) {
        // A drag that touches even one navigation slot is cancelled as a whole.
        if (event.getInventory().getHolder() instanceof ChestHolder holder
                && (holder.readOnly || holder.locked || event.getRawSlots().stream().anyMatch(holder::inNav))) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onClose(final InventoryCloseEvent event) {
        // Called for every closed inventory, not only the chests of this plugin.
        plugin.closeChest(event.getInventory());
    }

    @EventHandler
    public void onQuit(final PlayerQuitEvent event) {
        plugin.playerSaves().forget(event.getPlayer());
    }
}
