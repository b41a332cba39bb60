// Stand-in for the server API (stubs/, see README): only what the plug-in calls, not the real API.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR, ARROW, BARRIER, BOOK, DIAMOND, EMERALD, ENDER_CHEST, GRAY_STAINED_GLASS_PANE, STONE;

    public boolean isAir() { return this == AIR; }

    /**
     * A minecraft: prefix is not stripped, unlike Bukkit's.
     */
    public static Material matchMaterial(final String name) {
        try {
            return valueOf(name.trim().toUpperCase(Locale.ROOT).replace(' ', '_'));
        } catch (final IllegalArgumentException unknown) {
            return null;
        }
    }
}
