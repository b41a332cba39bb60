/*
 * Reads and writes each owner's chest record through a single background thread. Reads block the
 * caller until the queued read has run, so they follow every write queued before them. Writes
 * return at once: each one loads the record afresh, applies its change, saves it, then runs an
 * optional callback on that thread. Page 1 is stored as a list of encoded items and other pages as
 * the string map PageSession produces. Unreadable entries are copied aside under kept, so a later
 * save does not lose them.
 */
package net.beltaza.enderchest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;

import net.beltaza.enderchest.lib.storage.StorageFactory;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

/**
 * The chests in storage. Each owner has one record: {@code items} (page 1, slot by slot),
 * {@code pages} (PageSession's map) and {@code kept} (entries that could not be read).
 *
 * <p>Items are encoded on the calling thread; the storage is only touched by one thread of its
 * own, so writes arrive in order and a load sees every earlier save.</p>
 */
final class ChestStore {

    private final EnderchestPlugin plugin;
    private final StorageFactory.Ordner storage;
    /**
     * One thread keeps the storage single-threaded, as Ordner requires, and keeps writes in the
     * order they were queued.
     */
    private final ExecutorService queue = Executors.newSingleThreadExecutor(
            run -> new Thread(run, "SKEnderchest storage"));

    ChestStore(final EnderchestPlugin plugin, final StorageFactory.Ordner storage) {
        this.plugin = plugin;
        this.storage = storage;
    }

    /** Page 1's stored items; the array may be longer than the chest shows. */
    ItemStack[] load(final UUID owner) {
        // A missing items list reads as empty, so a new owner gets a zero-length array.
        final List<String> entries = read(owner).getStringList("items");
        final ItemStack[] items = new ItemStack[entries.size()];
        for (int slot = 0; slot < items.length; slot++) {
            // The label, such as page1-s4 for slot 4, names the entry under kept if it cannot be
            // read.
            items[slot] = decodeKeeping(owner, "page1-s" + slot, entries.get(slot));
        }
        return items;
    }

    /** Pages 2 and up, as PageSession stores them. */
    Map<String, String> loadPages(final UUID owner) {
        final Map<String, String> pages = new HashMap<>();
        final ConfigurationSection section = read(owner).getConfigurationSection("pages");
        if (section != null) {
            // Deep keys give the dotted path of every leaf value; savePage sets the same paths
            // back under pages, so the nesting round-trips.
            for (final String key : section.getKeys(true)) {
                if (!section.isConfigurationSection(key)) {
                    pages.put(key, section.getString(key));
                }
            }
        }
        return pages;
    }

    /** Page 1: its contents, then its tail. */
    void save(final UUID owner, final ItemStack[] contents, final ItemStack[] tail, final Runnable afterWrite) {
        final List<String> entries = new ArrayList<>();
        for (final ItemStack item : contents) {
            // Empty and air slots encode as an empty string, which keeps later items at their slot
            // positions.
            entries.add(encode(item));
        }
        // The tail follows the visible slots, so items hidden by a smaller chest keep their stored
        // positions.
        for (final ItemStack item : tail) {
            entries.add(encode(item));
        }
        // Empty slots at the end are left out: a shorter record reads back the same.
        while (!entries.isEmpty() && entries.get(entries.size() - 1).isEmpty()) {
            entries.remove(entries.size() - 1);
        }
        // The list is written later on the storage thread; contents of diamond, empty, empty with
        // no tail end up one entry long.
        write(owner, record -> record.set("items", entries), afterWrite);
    }

    /** Another page: its contents, then the entries it does not show, through the session. */
    void savePage(final PageSession session, final int page, final ItemStack[] contents,
            final String[] rawTail, final Runnable afterWrite) {
        final String[] encoded = new String[contents.length + rawTail.length];
        for (int slot = 0; slot < contents.length; slot++) {
            encoded[slot] = encode(contents[slot]);
        }
        // Raw entries are copied after the encoded slots unchanged, so entries this view never
        // decoded are written back exactly as read.
        System.arraycopy(rawTail, 0, encoded, contents.length, rawTail.length);
        // The session merges this page into its full map, and the whole pages section is then
        // rewritten from that map.
        final Map<String, String> complete = session.store(page, encoded);
        write(session.owner, record -> {
            // Clearing first drops keys no longer in the map before the complete set is written.
            record.set("pages", null);
            complete.forEach((key, value) -> record.set("pages." + key, value));
        }, afterWrite);
    }

    /**
     * The item of a stored entry. One that can't be read shows as an empty slot, but is kept in
     * the owner's record under {@code kept.<label>} and logged.
     */
    ItemStack decodeKeeping(final UUID owner, final String label, final String entry) {
        final ItemStack item = ItemCodec.decode(entry);
        // A null or empty entry is a plain empty slot and is not kept.
        if (item == null && entry != null && !entry.isEmpty()) {
            plugin.getLogger().warning("An item of " + owner + " (" + label + ") could not be read."
                    + " Its slot shows empty; the entry is kept under 'kept' in its record.");
            write(owner, record -> {
                String key = "kept." + label;
                // If kept.page1-s3 already holds a different entry, kept.page1-s3-2, then -3 and
                // so on are tried; an identical entry reuses its key, so the same bad entry read
                // twice is stored once.
                for (int copy = 2; record.contains(key) && !entry.equals(record.getString(key)); copy++) {
                    key = "kept." + label + "-" + copy;
                }
                record.set(key, entry);
            }, null);
        }
        return item;
    }

    /** Waits for the pending writes, then lets the storage go. */
    void shutdown() {
        queue.shutdown();
        try {
            // Queued tasks still run; after 30 seconds this stops waiting and only logs that
            // writes were unfinished.
            if (!queue.awaitTermination(30, TimeUnit.SECONDS)) {
                plugin.getLogger().severe("Chests were still being written after 30 seconds.");
            }
        } catch (final InterruptedException stopped) {
            // Restores the interrupt flag so the caller can still see it.
            Thread.currentThread().interrupt();
        }
    }

    private static String encode(final ItemStack item) {
        // Null and air both give the empty entry that decodeKeeping never keeps.
        return item == null || item.getType().isAir() ? "" : ItemCodec.encode(item);
    }

    private YamlConfiguration read(final UUID owner) {
        try {
            // Blocks until the storage thread reaches this read, so it sees every write queued
            // before it; it must not be called from that thread, which would then wait on itself.
            return queue.submit(() -> storage.lade(owner)).get();
        } catch (final InterruptedException stopped) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while reading the chest of " + owner, stopped);
        } catch (final ExecutionException failed) {
            // The real cause is unwrapped, and I/O or YAML errors become unchecked.
            throw new IllegalStateException("Could not read the chest of " + owner, failed.getCause());
        }
    }

    private void write(final UUID owner, final Consumer<YamlConfiguration> change, final Runnable afterWrite) {
        // Every write reloads the record, so two writes queued for one owner each keep the other's
        // changes.
        queue.execute(() -> {
            try {
                final YamlConfiguration record = storage.lade(owner);
                change.accept(record);
                storage.speichere(owner, record);
            } catch (final IOException | InvalidConfigurationException | RuntimeException failed) {
                plugin.getLogger().log(Level.SEVERE, "Could not save the chest of " + owner, failed);
                // A failed write is logged and its callback skipped, so afterWrite runs only after
                // a successful save.
                return;
            }
            if (afterWrite != null) {
                // The callback runs on the storage thread, not on the server thread.
                afterWrite.run();
            }
        });
    }
}
