/*
 * A helper for items that are only displayed in menus.
 */
package net.beltaza.enderchest.lib.gui;

import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Items of menus.
 */
public final class Menu {

	private Menu() { }

	/**
	 * Marks an item that is only shown: every flag hides all but its name and lore, and an item
	 * that carries them all never stacks with a player's item.
	 */
	public static ItemStack displayOnly(final ItemStack item) {
		// The given item is changed in place and returned, not copied; one without meta comes back
		// unchanged.
		final ItemMeta meta = item.getItemMeta();
		if (meta != null) {
			meta.addItemFlags(ItemFlag.values());
			item.setItemMeta(meta);
		}
		return item;
	}
}
