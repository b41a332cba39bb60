/*
 * Drives the plugin end to end through the Console harness on a temporary server folder. Each test
 * starts a console with optional settings text, runs scripted lines such as join, give, click,
 * close and perm, and checks the output. Raw slot numbers follow Bukkit's open view: the chest's
 * slots, then any navigation row, then the player's 27 storage slots, then the 9 hotbar slots.
 * Given items are therefore picked up at the first hotbar raw slot. A second console on the same
 * folder reads what the first one saved.
 */
package net.beltaza.enderchest;

import static net.beltaza.enderchest.Console.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.permissions.PermissionDefault;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChestTest {

    @TempDir
    Path folder;

    @Test
    void startsAndStopSavesTheOpenChest() throws Exception {
        final Console console = new Console(folder, null);
        has(console.all(), "PlaceholderAPI hooked", "Ender chest ready - 3 row(s) by default, replacing the block.");
        assertInstanceOf(EnderchestCommand.class, console.host.getPluginCommand("ec").getExecutor());
        // All 50 page permissions must default to false, so nobody gets extra pages unless
        // granted.
        for (int page = 1; page <= 50; page++) {
            assertEquals(PermissionDefault.FALSE, console.host.getPermission("skenderchest.pages." + page).getDefault());
        }
        // In a 27-slot chest the hotbar starts at raw 54: the diamonds are picked up there and put
        // into chest slot 0, and stop() must then save the chest that is still open.
        console.run("join Alice", "give Alice DIAMOND 5", "Alice /ec", "click Alice 54", "click Alice 0");
        console.host.stop();
        has(new Console(folder, null).run("join Alice", "Alice /ec", "show Alice"), "(27 slots)", "0: DIAMOND x5");
    }

    @Test
    void aStartThatFailsDisablesThePlugin() throws Exception {
        Files.createDirectories(folder.resolve("plugins/SKEnderchest"));
        Files.writeString(folder.resolve("plugins/SKEnderchest/blocked"), "a file, not a folder");
        // A plain file at the storage path makes folder creation fail inside start().
        final Console console = new Console(folder, "storage:\n  folder: blocked\n");
        assertFalse(console.plugin.isEnabled());
        has(console.all(), "Could not start", "Could not create the storage folder", "Disabling SKEnderchest");
        has(console.run("join Alice", "Alice /ec"), "plugin is disabled");
    }

    @Test
    void ownChestKeepsItsItemsAndWhatItCanNoLongerShow() throws Exception {
        final Console console = new Console(folder, null);
        console.run("join Alice", "give Alice DIAMOND 5", "Alice /ec", "click Alice 54", "click Alice 0", "close Alice");
        has(console.run("Alice /ec", "show Alice"), "(27 slots)", "0: DIAMOND x5");
        // With six rows the hotbar starts at raw 81, and the stone goes to slot 50, beyond what
        // three rows show.
        console.run("close Alice", "give Alice STONE 2", "perm Alice skenderchest.rows.6 true", "Alice /ec",
                "click Alice 81", "click Alice 50", "close Alice", "perm Alice skenderchest.rows.6 false", "Alice /ec");
        final String shrunk = console.run("show Alice", "close Alice", "perm Alice skenderchest.rows.6 true");
        has(shrunk, "(27 slots)");
        // At 27 slots the stone is hidden but kept in the tail; six rows show it at slot 50 again.
        assertFalse(shrunk.contains("STONE"));
        has(console.run("Alice /ec", "show Alice"), "(54 slots)", "0: DIAMOND x5", "50: STONE x2");
    }

    @Test
    void settingsSwitchChestAndBlockAndReloadReadsThemAgain() throws Exception {
        final Console console = new Console(folder, "enabled: false\n");
        has(console.run("join Alice", "Alice /ec"), "[to Alice] The ender chest is switched off.");
        has(console.run("chest Alice", "show Alice"), "the game's own");
        Console.settings(folder, "rows:\n  default: 5\n");
        has(console.run("ec reload", "chest Alice", "show Alice"), "read again", "\"Ender Chest\" (45 slots)");
        Files.writeString(folder.resolve("plugins/SKEnderchest/lang/EN/menu-pages.yml"),
                "menu:\n  layout: [previous, bogus]\n  items:\n    next: {material: NOPE}\n");
        has(console.run("ec reload"), "should name 9 slots", "unknown action 'bogus'", "menu.items.next has no known material");
    }

    @Test
    void pagesTurnKeepTheirItemsAndLockWhatIsNoLongerAllowed() throws Exception {
        // Three pages by default, each with 27 slots plus a navigation row, 36 in all, so the
        // hotbar starts at raw 63.
        final Console console = new Console(folder, "pages:\n  enabled: true\n  default: 3\n");
        console.run("join Alice", "give Alice DIAMOND 4", "give Alice STONE 2", "Alice /ec", "click Alice 63", "click Alice 0",
                "click Alice 64");
        // Raw 30 is the row's fourth slot and is cancelled; 35 holds next and 31 the info book.
        has(console.run("click Alice 30", "show Alice"), "(click cancelled)", "35: ARROW x1 \"Next page (2)\"",
                "31: BOOK x1 \"Page 1 of 3\"", "cursor: STONE x2");
        // Page turns take a tick or two, hence the wait; the stone stays on the cursor across the
        // turn.
        has(console.run("click Alice 35", "wait 2", "show Alice"), "\"Ender Chest (2/3)\" (36 slots)", "cursor: STONE x2");
        // Raw 27 is the previous action, back to page 1.
        has(console.run("click Alice 3", "click Alice 27", "wait 2", "show Alice"), "(1/3)", "0: DIAMOND x4");
        has(console.run("Alice /ec 2", "show Alice"), "(2/3)", "3: STONE x2");
        has(console.run("Alice /ec 4"), "There is no such page - this chest has 3.");

        // Allowing only one page locks page 2 but keeps its items.
        has(console.run("close Alice", "perm Alice skenderchest.pages.1 true", "Alice /ec"),
                "Items wait on locked page(s) 2: you may use 1 page(s)", "usable again with skenderchest.pages.2");
        // On the locked page the drag and the click are cancelled, the stone stays, and the
        // diamonds remain on the cursor.
        has(console.run("give Alice DIAMOND 2", "click Alice 63", "click Alice 35", "wait 2", "drag Alice DIAMOND 0 1",
                "click Alice 3", "show Alice", "close Alice", "Alice /ec 2", "show Alice"), "Page 2 is locked",
                "(drag cancelled)", "(click cancelled)", "locked\" (36 slots)", "3: STONE x2", "BARRIER", "cursor: DIAMOND x2");
        // Removing the one-page limit restores three pages, and six rows make page 1 a 54-slot
        // chest with its diamonds in place.
        has(console.run("perm Alice skenderchest.pages.1 unset", "perm Alice skenderchest.rows.6 true", "Alice /ec", "show Alice"),
                "Your chest has 3 pages: /ec <page> opens one.", "(54 slots)", "0: DIAMOND x4");
    }

    @Test
    void othersChestsFullOrReadOnlyOnlineOrOffline() throws Exception {
        final Console console = new Console(folder, null);
        console.run("join Alice", "join Bob", "give Alice DIAMOND 3", "Alice /ec", "click Alice 54", "click Alice 0", "close Alice");
        // Without any see permission the viewer is refused.
        has(console.run("Bob /ec see Alice"), "[to Bob] You may not do that.");
        has(console.run("perm Bob skenderchest.see.readonly true", "Bob /ec see Alice", "click Bob 0", "show Bob", "close Bob"),
                "(click cancelled)", "0: DIAMOND x3");
        // A read-only view must never cause a save.
        assertFalse(console.run("wait 3").contains("of Bob saved"), "a read-only view is never written");
        // A full view is refused while the owner has the chest open.
        has(console.run("perm Bob skenderchest.see true", "Alice /ec", "Bob /ec see Alice"), "[to Bob] This ender chest is open somewhere else");
        // With the owner gone, a full view takes the diamonds out, and the owner's chest lacks
        // them after joining again.
        console.run("close Alice", "quit Alice", "Bob /ec see Alice", "click Bob 0", "close Bob");
        has(console.run("join Alice", "Alice /ec", "show Alice"), "(27 slots)");
        assertFalse(console.run("show Alice").contains("DIAMOND x3\n"));
        // An unknown name and a bad page argument each give their own message.
        has(console.run("Bob /ec see Nobody", "Bob /ec see Alice x"), "Nobody called Nobody", "Usage: /ec");
        // Completion offers see to a player with a see permission and online names after see; an
        // operator also gets reload.
        has(console.run("tab Bob /ec ", "tab Bob /ec see A", "op Carol"), "[see]", "[Alice]");
        has(console.run("join Carol", "op Carol", "tab Carol /ec "), "[see, reload]");
    }
}
