// Stand-in for the server API (stubs/, see README): only what the plug-in calls, not the real API.
package org.bukkit;

import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public interface World {

    Item dropItem(Location location, ItemStack item);
}
