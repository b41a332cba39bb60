// Stand-in for an inventory of the stand-in server (stubs/, see README): slots, title and holder.
package standin;

import java.util.HashMap;

import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Implements PlayerInventory for every inventory, container or not, as a flat slot array of the
 * given size; unlike Bukkit's player inventory, which also counts armour and off-hand slots in its
 * size, there are no slots past that size.
 */
final class StandInInventory implements PlayerInventory {

    private final InventoryHolder holder;
    final String title;
    private final ItemStack[] slots;

    StandInInventory(final InventoryHolder holder, final int size, final String title) {
        this.holder = holder;
        this.title = title;
        this.slots = new ItemStack[size];
    }

    @Override
    public int getSize() { return slots.length; }

    @Override
    public ItemStack getItem(final int index) { return slots[index]; }

    @Override
    public void setItem(final int index, final ItemStack item) {
        slots[index] = item == null || item.getType().isAir() ? null : item;
    }

    @Override
    public ItemStack[] getContents() { return slots.clone(); }

    @Override
    public InventoryHolder getHolder() { return holder; }

    @Override
    public HashMap<Integer, ItemStack> addItem(final ItemStack... items) {
        final HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int index = 0; index < items.length; index++) {
            final int rest = put(items[index]);
            if (rest > 0) {
                final ItemStack over = items[index].clone();
                over.setAmount(rest);
                left.put(index, over);
            }
        }
        return left;
    }

    /** Tops up similar stacks first, then fills empty slots; returns how many did not fit. */
    int put(final ItemStack item) {
        int rest = item.getAmount();
        for (int pass = 0; pass < 2; pass++) {
            for (int index = 0; index < slots.length && rest > 0; index++) {
                final ItemStack slot = slots[index];
                if (pass == 0 && slot != null && slot.isSimilar(item)) {
                    final int added = Math.min(rest, slot.getMaxStackSize() - slot.getAmount());
                    slot.setAmount(slot.getAmount() + Math.max(0, added));
                    rest -= Math.max(0, added);
                } else if (pass == 1 && slot == null) {
                    final ItemStack placed = item.clone();
                    placed.setAmount(Math.min(rest, item.getMaxStackSize()));
                    slots[index] = placed;
                    rest -= placed.getAmount();
                }
            }
        }
        return rest;
    }
}
