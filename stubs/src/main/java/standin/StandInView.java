// Stand-in for an open inventory view of the stand-in server (stubs/, see README): the top inventory,
// then the player's own (raw slots from the top's size on), and the clicks and drags on it.
package standin;

import java.util.HashSet;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

final class StandInView implements InventoryView {

    private final Host host;
    private final StandInPlayer player;
    final StandInInventory top;

    StandInView(final Host host, final StandInPlayer player, final StandInInventory top) {
        this.host = host;
        this.player = player;
        this.top = top;
    }

    @Override
    public StandInInventory getTopInventory() { return top; }

    private StandInInventory inventoryAt(final int raw) {
        if (raw < 0 || raw >= top.getSize() + 36) {
            throw new IllegalArgumentException("no raw slot " + raw + " in this view");
        }
        return raw < top.getSize() ? top : player.inventory;
    }

    /** Raw slots past the top run through the main inventory (9 to 35), then the hotbar (0 to 8). */
    private int indexAt(final int raw) {
        return raw < top.getSize() ? raw : (raw - top.getSize() + 9) % 36;
    }

    /** A left click: pick up, put down, stack or swap; with shift, into the other inventory. */
    void click(final int raw, final boolean shift) {
        final StandInInventory inventory = inventoryAt(raw);
        final int index = indexAt(raw);
        // Unlike Bukkit's InventoryClickEvent, which also carries the slot type, click type and
        // inventory action, this event carries only the view, the player and the raw slot, so
        // listeners cannot tell a shift click from a plain one.
        final InventoryClickEvent event = new InventoryClickEvent(this, player, raw);
        host.callEvent(event);
        if (event.isCancelled()) {
            host.out.println("(click cancelled)");
            return;
        }
        final ItemStack slot = inventory.getItem(index);
        final ItemStack cursor = player.cursor;
        if (shift) {
            if (slot != null) {
                final int rest = (inventory == top ? player.inventory : top).put(slot);
                if (rest == 0) {
                    inventory.setItem(index, null);
                } else {
                    slot.setAmount(rest);
                }
            }
        } else if (cursor != null && slot != null && slot.isSimilar(cursor)) {
            final int moved = Math.max(0, Math.min(cursor.getAmount(), slot.getMaxStackSize() - slot.getAmount()));
            slot.setAmount(slot.getAmount() + moved);
            cursor.setAmount(cursor.getAmount() - moved);
            player.cursor = cursor.getAmount() > 0 ? cursor : null;
        } else {
            inventory.setItem(index, cursor);
            player.cursor = slot;
        }
    }

    /** Spreads the cursor's stack evenly over the raw slots, each empty or holding the same item. */
    void drag(final Material material, final List<Integer> raws) {
        final ItemStack cursor = player.cursor;
        if (cursor == null || cursor.getType() != material || raws.isEmpty() || cursor.getAmount() < raws.size()) {
            throw new IllegalArgumentException(player.getName() + " has no " + material + " on the cursor for " + raws.size() + " slot(s)");
        }
        for (final int raw : raws) {
            final ItemStack slot = inventoryAt(raw).getItem(indexAt(raw));
            if (slot != null && !slot.isSimilar(cursor)) {
                throw new IllegalArgumentException("raw slot " + raw + " holds something else");
            }
        }
        // Unlike Bukkit's InventoryDragEvent, which also carries the old and new cursor, whether
        // the drag was a right drag and the new item for each slot, this event carries only the
        // set of raw slots, so duplicate raw slots collapse into one.
        final InventoryDragEvent event = new InventoryDragEvent(this, new HashSet<>(raws));
        host.callEvent(event);
        if (event.isCancelled()) {
            host.out.println("(drag cancelled)");
            return;
        }
        final int each = cursor.getAmount() / raws.size();
        for (final int raw : raws) {
            final StandInInventory inventory = inventoryAt(raw);
            final ItemStack slot = inventory.getItem(indexAt(raw));
            final int moved = Math.max(0, Math.min(each, cursor.getMaxStackSize() - (slot == null ? 0 : slot.getAmount())));
            if (slot == null) {
                final ItemStack placed = cursor.clone();
                placed.setAmount(moved);
                inventory.setItem(indexAt(raw), placed);
            } else {
                slot.setAmount(slot.getAmount() + moved);
            }
            cursor.setAmount(cursor.getAmount() - moved);
        }
        player.cursor = cursor.getAmount() > 0 ? cursor : null;
    }

    /** Title, size, every filled slot by raw slot number, and the cursor. */
    void show() {
        host.out.println(player.getName() + " sees \"" + StandInPlayer.plain(top.title) + "\" (" + top.getSize() + " slots)");
        for (int raw = 0; raw < top.getSize() + 36; raw++) {
            final ItemStack item = inventoryAt(raw).getItem(indexAt(raw));
            if (item != null) {
                host.out.println("  " + raw + ": " + StandInPlayer.describe(item) + (raw < top.getSize() ? "" : " (own inventory)"));
            }
        }
        if (player.cursor != null) {
            host.out.println("  cursor: " + StandInPlayer.describe(player.cursor));
        }
    }
}
