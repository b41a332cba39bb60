/*
 * Holds one configured menu item and builds a fresh ItemStack from it on each call, with
 * placeholders and colour codes in the name and lore filled from the values given.
 */
package net.beltaza.enderchest.lib.gui;

import java.util.List;
import java.util.Map;

import net.beltaza.enderchest.lib.text.Text;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * An item of a menu file: material, name and lore, with %placeholders%.
 */
public final class ItemSpec {

	private final Material material;
	private final String name;
	private final List<String> lore;

	public ItemSpec(final Material material, final String name, final List<String> lore) {
		this.material = material;
		this.name = name;
		// After the copy, later changes to the caller's list have no effect here; a null list or
		// element throws.
		this.lore = List.copyOf(lore);
	}

	/**
	 * The item with its placeholders filled and coloured.
	 */
	public ItemStack build(final Map<String, String> values) {
		final ItemStack item = new ItemStack(this.material);
		final ItemMeta meta = item.getItemMeta();
		// Materials without meta, such as air, come back as a plain item.
		if (meta == null) return item;
		// A null name leaves the material's own name.
		if (this.name != null) meta.setDisplayName(Text.chat(Text.apply(this.name, values)));
		if (!this.lore.isEmpty()) meta.setLore(this.lore.stream().map(zeile -> Text.chat(Text.apply(zeile, values))).toList());
		item.setItemMeta(meta);
		return item;
	}
}
