/*
 * Exposes a player's chest rows and page count to PlaceholderAPI under the skenderchest
 * identifier. Online players get the plugin's per-player values, while anyone else, including a
 * null player, gets the configured defaults.
 */
package net.beltaza.enderchest;

import java.util.Locale;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/** %skenderchest_rows% and %skenderchest_pages%. */
final class EnderchestPlaceholders extends PlaceholderExpansion {

    private final EnderchestPlugin plugin;

    private EnderchestPlaceholders(final EnderchestPlugin plugin) {
        this.plugin = plugin;
    }

    /** @return what PlaceholderAPI's registration returns. */
    static boolean register(final EnderchestPlugin plugin) {
        return new EnderchestPlaceholders(plugin).register();
    }

    @Override
    public String getIdentifier() {
        return "skenderchest";
    }

    @Override
    public String getAuthor() {
        return "beltaza";
    }

    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        // True keeps the expansion registered when PlaceholderAPI reloads its expansions.
        return true;
    }

    /** For a player who is not online, the defaults; an unknown name gives null. */
    @Override
    public String onRequest(final OfflinePlayer player, final String params) {
        final Player online = player == null ? null : player.getPlayer();
        // Parameters match in any case, so ROWS and rows give the same value.
        return switch (params.toLowerCase(Locale.ROOT)) {
            case "rows" -> String.valueOf(online != null ? plugin.rowsFor(online) : plugin.defaultRows());
            // With pages switched off, a player who is not online has 1 page, whatever the default
            // says.
            case "pages" -> String.valueOf(online != null ? plugin.pagesFor(online)
                    : plugin.pagesEnabled() ? plugin.defaultPages() : 1);
            default -> null;
        };
    }
}
