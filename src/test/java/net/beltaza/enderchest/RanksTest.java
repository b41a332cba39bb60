/*
 * Drives the plug-in through Console to check how ranks in settings.yml set rows and pages per
 * player, and how often player data is written. The ranks list mixes two valid entries with
 * malformed ones, so start-up must report and skip each. Permissions are then granted by console
 * lines, and rowsFor and pagesFor are read before and after an ec reload turns pages on. The
 * second case counts save messages to check that writes are batched.
 */
package net.beltaza.enderchest;

import static net.beltaza.enderchest.Console.has;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RanksTest {

    /**
     * Six entries, numbered from 1 in the log: 1 and 6 are valid, 2 lacks a permission, 3 asks for
     * 9 rows, 4 is plain text and 5 sets neither rows nor pages.
     */
    private static final String RANKS = "ranks:\n"
            + "  - {permission: group.vip, rows: 5, pages: 4}\n"
            + "  - {rows: 2}\n"
            + "  - {permission: group.big, rows: 9}\n"
            + "  - just text\n"
            + "  - {permission: group.none}\n"
            + "  - {permission: group.small, rows: 2, pages: 2}\n";

    @TempDir
    Path folder;

    @Test
    void ranksGiveRowsAndPagesAndBadEntriesAreSkipped() throws Exception {
        final Console console = new Console(folder, RANKS);
        has(console.all(), "ranks entry 2 has no permission - skipped.", "ranks entry 3 (group.big): rows must be 1 to 6",
                "ranks entry 4 is not 'permission:", "ranks entry 5 (group.none) sets neither rows nor pages",
                "gives pages, but pages.enabled is false", "2 rank(s) from settings.yml");
        console.run("join Alice", "join Bob", "join Carol", "perm Alice group.vip true", "perm Alice group.small true", "op Bob");
        final EnderchestPlugin plugin = console.plugin;
        // Alice holds both group.vip and group.small; she gets vip's 5 rows, and 1 page while
        // pages are off.
        assertEquals(5, plugin.rowsFor(Bukkit.getPlayerExact("Alice")));
        assertEquals(1, plugin.pagesFor(Bukkit.getPlayerExact("Alice")));
        // Bob has group.vip only through being an operator: a rank needs its node set.
        assertEquals(6, plugin.rowsFor(Bukkit.getPlayerExact("Bob")));
        // Carol matches no rank, so 3 is the row count without one.
        assertEquals(3, plugin.rowsFor(Bukkit.getPlayerExact("Carol")));
        has(console.run("perm Carol skenderchest.pages.3 true", "Carol /ec"), "Carol has skenderchest.pages.3, but pages are switched off");
        // After Alice quits, %skenderchest_rows% still resolves for her but gives 3 instead of her
        // rank's 5, and an unknown parameter is left exactly as typed.
        has(console.run("papi Alice %skenderchest_rows%/%skenderchest_pages%", "papi Carol %skenderchest_rows%",
                "quit Alice", "papi Alice %skenderchest_rows% %skenderchest_other%"), "5/1\n3\nAlice left the game.\n3 %skenderchest_other%");

        Console.settings(folder, RANKS + "pages:\n  enabled: true\n  default: 2\n");
        // The rewritten settings take effect only on ec reload; Alice joins again because she quit
        // above.
        console.run("ec reload", "join Alice", "perm Bob group.small true", "perm Carol skenderchest.pages.3 unset");
        // With pages on, Alice's group.vip gives 4, Bob now has group.small's 2, and Carol, whose
        // pages.3 node is unset, gets the default of 2.
        assertEquals(4, plugin.pagesFor(Bukkit.getPlayerExact("Alice")));
        assertEquals(2, plugin.pagesFor(Bukkit.getPlayerExact("Bob")));
        assertEquals(2, plugin.pagesFor(Bukkit.getPlayerExact("Carol")));
        console.run("perm Alice skenderchest.pages.7 true", "perm Carol skenderchest.rows.4 true");
        // A direct skenderchest.pages.7 node beats the rank's 4, and skenderchest.rows.4 raises
        // Carol from 3 to 4.
        assertEquals(7, plugin.pagesFor(Bukkit.getPlayerExact("Alice")));
        assertEquals(4, plugin.rowsFor(Bukkit.getPlayerExact("Carol")));
    }

    @Test
    void playerDataIsSavedAfterAWriteAtMostOnceASecond() throws Exception {
        final Console console = new Console(folder, null);
        console.run("join Alice", "give Alice DIAMOND 2", "Alice /ec", "click Alice 54", "click Alice 0", "close Alice");
        has(console.waitFor("(player data of Alice saved)"), "(player data of Alice saved)");
        // A second change straight after the first save must not be saved within the next 10
        // ticks; it is saved later, as the waitFor below shows.
        final String soon = console.run("Alice /ec", "click Alice 0", "click Alice 1", "close Alice", "wait 10");
        assertEquals(-1, soon.indexOf("saved)"), soon);
        has(console.waitFor("(player data of Alice saved)"), "(player data of Alice saved)");
    }
}
