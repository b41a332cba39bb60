package net.beltaza.enderchest.lib;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Base for the plugins of this library.
 */
public abstract class SKModule extends JavaPlugin {

	/**
	 * Disables this plugin.
	 */
	protected final void disableSelf() {
		// Goes through the plugin manager, which also runs onDisable.
		this.getServer().getPluginManager().disablePlugin(this);
	}

	/**
	 * Whether a command is registered to this plugin.
	 */
	protected final boolean owns(final PluginCommand command) {
		// False for null, or for a command registered to another plugin.
		return command != null && this.equals(command.getPlugin());
	}
}
