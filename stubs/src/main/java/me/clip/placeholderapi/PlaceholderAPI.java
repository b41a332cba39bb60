// Stand-in for PlaceholderAPI (stubs/, see README): expansions by identifier, nothing more.
package me.clip.placeholderapi;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.OfflinePlayer;

public final class PlaceholderAPI {

    private static final Map<String, PlaceholderExpansion> EXPANSIONS = new ConcurrentHashMap<>();
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_]+)_([^%]+)%");

    private PlaceholderAPI() { }

    /** A later expansion with the same identifier replaces the earlier one. */
    public static boolean registerExpansion(final PlaceholderExpansion expansion) {
        final String id = expansion.getIdentifier();
        if (id == null || id.isBlank()) {
            return false;
        }
        EXPANSIONS.put(id.toLowerCase(Locale.ROOT), expansion);
        return true;
    }

    /** Each %identifier_params% of a registered expansion that gives a value is replaced by it. */
    public static String setPlaceholders(final OfflinePlayer player, final String text) {
        final Matcher matcher = PLACEHOLDER.matcher(text);
        final StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            final PlaceholderExpansion expansion = EXPANSIONS.get(matcher.group(1).toLowerCase(Locale.ROOT));
            final String value = expansion == null ? null : expansion.onRequest(player, matcher.group(2));
            matcher.appendReplacement(out, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        matcher.appendTail(out);
        return out.toString();
    }
}
