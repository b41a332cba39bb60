/*
 * Checks that ItemCodec turns an item into text and back, and that player records keep what the
 * plug-in cannot read. The second case writes a record by hand, with one broken list entry and one
 * broken page slot beside encoded stones and an unknown key, then opens both pages. After the
 * server stops it checks that the stored file still holds the broken text under slot labels, the
 * unknown key and the valid stone.
 */
package net.beltaza.enderchest;

import static net.beltaza.enderchest.Console.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StoreTest {

    @TempDir
    Path folder;

    @Test
    void itemsTurnIntoTextAndBackAndABrokenEntryGivesNothing() {
        final ItemStack item = new ItemStack(Material.EMERALD, 7);
        final ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("Gem");
        meta.setLore(List.of("shiny"));
        item.setItemMeta(meta);
        final ItemStack back = ItemCodec.decode(ItemCodec.encode(item));
        assertTrue(item.isSimilar(back));
        assertEquals(7, back.getAmount());
        // Both bad inputs give null instead of throwing: the first is not Base64, the second is
        // Base64 of bytes that are no item.
        assertNull(ItemCodec.decode("not base64 at all!"));
        assertNull(ItemCodec.decode(Base64.getEncoder().encodeToString("no item".getBytes())));
    }

    @Test
    void unreadableEntriesAndUnknownPageKeysSurviveASave() throws Exception {
        final Console console = new Console(folder, "pages:\n  enabled: true\n  default: 2\n");
        console.run("join Alice");
        final UUID alice = Bukkit.getPlayerExact("Alice").getUniqueId();
        final String stone = ItemCodec.encode(new ItemStack(Material.STONE, 3));
        final Path record = folder.resolve("plugins/SKEnderchest/data/" + alice + ".yml");
        Files.writeString(record, "items: ['broken!', '" + stone + "']\n"
                + "pages: {'2': {size: '9', s0: '" + stone + "', s1: 'broken too'}, extra: {key: kept}}\n");

        // The broken first list entry takes slot 0 of page 1, so the stone shows at slot 1.
        has(console.run("Alice /ec", "show Alice"), "(page1-s0) could not be read", "1: STONE x3");
        has(console.run("close Alice", "Alice /ec 2", "show Alice", "close Alice"), "(page2-s1) could not be read",
                "0: STONE x3");
        // The record is read only after stop, so what the plug-in wrote at shutdown is what gets
        // checked.
        console.host.stop();
        final String stored = Files.readString(record);
        has(stored, "page1-s0: broken!", "page2-s1: broken too", "key: kept", "s0: " + stone);
    }
}
