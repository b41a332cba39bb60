// Stand-in for the server API (stubs/, see README): only what the plug-in calls, not the real API.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;

public class PlayerInteractEvent extends Event implements Cancellable {

    private final Player player;
    private final Action action;
    private final Block block;
    /**
     * A plain flag here; Bukkit derives cancelling from the block-use and item-use results being
     * DENY.
     */
    private boolean cancelled;

    public PlayerInteractEvent(final Player player, final Action action, final Block block) {
        this.player = player;
        this.action = action;
        this.block = block;
    }

    public Player getPlayer() { return player; }

    public Action getAction() { return action; }

    public Block getClickedBlock() { return block; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(final boolean cancel) { cancelled = cancel; }
}
