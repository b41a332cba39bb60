// Stand-in for the server API (stubs/, see README): only what the plug-in calls, not the real API.
package org.bukkit.inventory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

/** An item: material, amount and meta (name, lore, flags). Serializable, for the object streams. */
public class ItemStack implements Cloneable, Serializable {

    /**
     * Bukkit's ItemStack implements ConfigurationSerializable, not java.io.Serializable, so only
     * these plain object streams rely on this field.
     */
    private static final long serialVersionUID = 1L;

    private Material type;
    private int amount;
    private Meta meta;

    public ItemStack(final Material type) { this(type, 1); }

    public ItemStack(final Material type, final int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }

    public int getAmount() { return amount; }

    public void setAmount(final int amount) { this.amount = amount; }

    /**
     * Always 64 here; Bukkit gives the material's own limit, such as 16 or 1.
     */
    public int getMaxStackSize() { return 64; }

    public ItemMeta getItemMeta() { return type.isAir() ? null : meta == null ? new Meta() : meta.clone(); }

    public boolean setItemMeta(final ItemMeta next) {
        meta = next == null ? null : ((Meta) next).clone();
        return true;
    }

    /** Same material and meta; the amount does not count. */
    public boolean isSimilar(final ItemStack other) {
        return other != null && type == other.type
                && Objects.equals(meta == null ? new Meta() : meta, other.meta == null ? new Meta() : other.meta);
    }

    @Override
    public ItemStack clone() {
        final ItemStack copy = new ItemStack(type, amount);
        copy.meta = meta == null ? null : meta.clone();
        return copy;
    }

    private static final class Meta implements ItemMeta, Cloneable, Serializable {

        private static final long serialVersionUID = 1L;

        private String name;
        private List<String> lore;
        private EnumSet<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);

        @Override
        public boolean hasDisplayName() { return name != null; }

        @Override
        public String getDisplayName() { return name; }

        @Override
        public void setDisplayName(final String next) { name = next; }

        @Override
        public void setLore(final List<String> next) { lore = next == null ? null : new ArrayList<>(next); }

        @Override
        public void addItemFlags(final ItemFlag... added) { flags.addAll(List.of(added)); }

        @Override
        public boolean equals(final Object other) {
            return other instanceof Meta that && Objects.equals(name, that.name)
                    && Objects.equals(lore, that.lore) && flags.equals(that.flags);
        }

        @Override
        public int hashCode() { return Objects.hash(name, lore, flags); }

        @Override
        public Meta clone() {
            final Meta copy = new Meta();
            copy.name = name;
            copy.setLore(lore);
            copy.flags = EnumSet.copyOf(flags);
            return copy;
        }
    }
}
