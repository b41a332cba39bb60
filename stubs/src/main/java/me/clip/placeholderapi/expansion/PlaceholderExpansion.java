// Stand-in for PlaceholderAPI (stubs/, see README): expansions by identifier, nothing more.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.OfflinePlayer;

/**
 * Registers without the canRegister() check that real PlaceholderAPI runs.
 */
public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() { return false; }

    public String onRequest(final OfflinePlayer player, final String params) { return null; }

    public boolean register() { return PlaceholderAPI.registerExpansion(this); }
}
