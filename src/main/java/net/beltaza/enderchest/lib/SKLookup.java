package net.beltaza.enderchest.lib;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Runtime access to other plugins by name.
 */
public final class SKLookup {

	private SKLookup() { }

	/**
	 * @return the named plugin, or {@code null} if it is not installed.
	 */
	public static Plugin find(final String name) {
		// Any loaded plugin is returned, whether it is enabled or not.
		return Bukkit.getPluginManager().getPlugin(name);
	}
}
