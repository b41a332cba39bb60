// Stand-in for the server API (stubs/, see README): only what the plug-in calls, not the real API.
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public class InventoryCloseEvent extends Event {

    private final InventoryView view;

    public InventoryCloseEvent(final InventoryView view) { this.view = view; }

    public Inventory getInventory() { return view.getTopInventory(); }
}
