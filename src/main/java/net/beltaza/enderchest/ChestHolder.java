/*
 * Carries, on each chest inventory it backs, what the listener and store need to act on it: owner,
 * page, visible size, whether a navigation row follows the slots, and whether edits are refused.
 * Page 1 keeps its hidden overflow as decoded items. Other pages keep theirs as raw stored
 * strings. Either way, a page can be written back in full with what the view does not show.
 */
package net.beltaza.enderchest;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/** The holder of every chest inventory: whose chest, which page, and how it may be used. */
final class ChestHolder implements InventoryHolder {

    final UUID owner;
    final int page;
    /** Chest slots, without the navigation row. */
    final int slots;
    final boolean nav;
    final boolean locked;
    final boolean readOnly;
    final PageSession session;
    /** Page 1's stored items beyond its slots. */
    final ItemStack[] tail;
    /** Another page's stored entries beyond its slots. */
    final String[] rawTail;
    /** The action of each of the 9 navigation slots. */
    final String[] navActions = new String[9];

    /**
     * Volatile so a value set on one thread is seen on others; inventory stays null until it is
     * assigned after construction, and getInventory returns it as it is.
     */
    volatile Player viewer;
    volatile Inventory inventory;
    volatile boolean turning;

    /** Page 1. */
    ChestHolder(final UUID owner, final ItemStack[] tail, final int slots, final boolean nav,
            final boolean readOnly, final PageSession session) {
        // Page 1 is never locked and gets an empty raw tail, so only tail carries its hidden
        // items.
        this(owner, 1, slots, nav, false, readOnly, session, tail, new String[0]);
    }

    /** Another page, always with a navigation row. */
    ChestHolder(final UUID owner, final int page, final int slots, final boolean locked,
            final boolean readOnly, final PageSession session, final String[] rawTail) {
        // Other pages get an empty tail; their overflow stays as undecoded strings in rawTail.
        this(owner, page, slots, true, locked, readOnly, session, new ItemStack[0], rawTail);
    }

    private ChestHolder(final UUID owner, final int page, final int slots, final boolean nav,
            final boolean locked, final boolean readOnly, final PageSession session,
            final ItemStack[] tail, final String[] rawTail) {
        this.owner = owner;
        this.page = page;
        this.slots = slots;
        this.nav = nav;
        this.locked = locked;
        this.readOnly = readOnly;
        this.session = session;
        this.tail = tail;
        this.rawTail = rawTail;
    }

    /** Whether a raw slot of the open view lies in the navigation row. */
    boolean inNav(final int rawSlot) {
        // With 27 slots the row is raw slots 27 to 35; a raw slot of 36 or more belongs to the
        // player's own inventory, and with nav off nothing counts.
        return nav && rawSlot >= slots && rawSlot < slots + 9;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
