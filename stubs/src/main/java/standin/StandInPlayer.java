// Stand-in for a player on the stand-in server (stubs/, see README): name, UUID, op, permissions,
// an open inventory view with a cursor, an inventory, and messages printed to the console.
package standin;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.permissions.Permission;

final class StandInPlayer implements Player, InventoryHolder {

    private final Host host;
    private final String name;
    private final UUID id;
    boolean online;
    boolean op;
    /** Permissions set on this player; every other node counts by its registered default. */
    final Map<String, Boolean> permissions = new HashMap<>();
    final StandInInventory inventory = new StandInInventory(this, 36, "Inventory");
    final StandInInventory enderChest = new StandInInventory(this, 27, "Ender Chest (the game's own)");
    private final StandInInventory crafting = new StandInInventory(this, 5, "Crafting");
    StandInView view;
    ItemStack cursor;

    StandInPlayer(final Host host, final String name, final UUID id) {
        this.host = host;
        this.name = name;
        this.id = id;
        this.view = new StandInView(host, this, crafting);
    }

    /** The text without its colour codes, as a console shows it. */
    static String plain(final String text) {
        return text == null ? null : text.replaceAll("\u00a7.", "");
    }

    static String describe(final ItemStack item) {
        final ItemMeta meta = item.getItemMeta();
        return item.getType() + " x" + item.getAmount()
                + (meta != null && meta.hasDisplayName() ? " \"" + plain(meta.getDisplayName()) + "\"" : "");
    }

    @Override
    public String getName() { return name; }

    @Override
    public UUID getUniqueId() { return id; }

    @Override
    public boolean isOnline() { return online; }

    @Override
    public Player getPlayer() { return online ? this : null; }

    @Override
    public void sendMessage(final String message) { host.out.println("[to " + name + "] " + plain(message)); }

    @Override
    public boolean hasPermission(final String node) {
        final Boolean set = permissions.get(node.toLowerCase(Locale.ROOT));
        if (set != null) {
            return set;
        }
        final Permission registered = host.getPermission(node);
        // An unregistered node is granted to operators only.
        return registered == null ? op : registered.getDefault().getValue(op);
    }

    @Override
    public boolean isPermissionSet(final String node) { return permissions.containsKey(node.toLowerCase(Locale.ROOT)); }

    /**
     * Only prints a line; unlike Bukkit, which writes the player's data to the world's player
     * files, nothing is stored.
     */
    @Override
    public void saveData() { host.out.println("(player data of " + name + " saved)"); }

    @Override
    public PlayerInventory getInventory() { return inventory; }

    @Override
    public InventoryView getOpenInventory() { return view; }

    @Override
    public InventoryView openInventory(final Inventory top) {
        closeInventory();
        view = new StandInView(host, this, (StandInInventory) top);
        return view;
    }

    /** Fires the close event for an open container, then gives the cursor back to the inventory. */
    @Override
    public void closeInventory() {
        if (view.top != crafting) {
            host.callEvent(new InventoryCloseEvent(view));
            view = new StandInView(host, this, crafting);
        }
        if (cursor != null) {
            inventory.addItem(cursor).values().forEach(left -> getWorld().dropItem(getLocation(), left));
            cursor = null;
        }
    }

    @Override
    public ItemStack getItemOnCursor() { return cursor == null ? new ItemStack(org.bukkit.Material.AIR) : cursor; }

    @Override
    public void setItemOnCursor(final ItemStack item) { cursor = item == null || item.getType().isAir() ? null : item; }

    @Override
    public World getWorld() {
        // A new throwaway world on every call whose only action is dropItem, which prints the drop
        // and returns null, unlike Bukkit, which spawns an item entity and returns it.
        return (location, item) -> {
            host.out.println(name + " drops " + describe(item) + ".");
            return null;
        };
    }

    /**
     * A fresh empty Location on every call, not the player's position as in Bukkit.
     */
    @Override
    public Location getLocation() { return new Location(); }

    @Override
    public EntityScheduler getScheduler() {
        // The retired callback is ignored and the task still runs if the player goes offline after
        // scheduling; Paper instead runs the retired callback when the entity is removed before
        // the task executes.
        return (plugin, task, retired, delay) -> {
            if (!online) {
                return false;
            }
            host.runTaskLater(plugin, task, delay);
            return true;
        };
    }
}
