package net.beltaza.enderchest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.Base64;

import org.bukkit.Bukkit;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

/**
 * Turns items into text and back - for storage.
 *
 * <p>Writes Paper's byte format where the server offers it, otherwise the
 * {@link BukkitObjectOutputStream}; reads both.</p>
 */
final class ItemCodec {

    private ItemCodec() {
    }

    /** Prefix that marks an entry in Paper's byte format. */
    private static final String PAPER_PREFIX = "p1:";

    /**
     * This is non-null only where ItemStack offers serializeAsBytes(), which Paper servers do.
     */
    private static final Method PAPER_WRITER = findPaperWriter();

    private static Method findPaperWriter() {
        try {
            return ItemStack.class.getMethod("serializeAsBytes");
        } catch (final NoSuchMethodException none) {
            return null; // not available on this server
        }
    }

    static String encode(final ItemStack item) {
        if (PAPER_WRITER != null) {
            try {
                byte[] raw = (byte[]) PAPER_WRITER.invoke(item);
                // The "p1:" prefix tells decode() to read the entry only as Paper bytes.
                return PAPER_PREFIX + Base64.getEncoder().encodeToString(raw);
            } catch (final ReflectiveOperationException | RuntimeException failed) {
                // fall back to the object stream
            }
        }
        // This is the fallback when there is no Paper writer or it failed. Such entries are plain
        // Base64 without a prefix.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            try (BukkitObjectOutputStream writer = new BukkitObjectOutputStream(buffer)) {
                writer.writeObject(item);
            }
            return Base64.getEncoder().encodeToString(buffer.toByteArray());
        } catch (final Exception broken) {
            throw new IllegalStateException("Gegenstand liess sich nicht speichern: "
                    + item.getType(), broken);
        }
    }

    static ItemStack decode(final String base64) {
        // An empty or missing entry means an empty slot.
        if (base64 == null || base64.isEmpty()) {
            return null;
        }

        // Prefixed entries are Paper bytes only.
        if (base64.startsWith(PAPER_PREFIX)) {
            try {
                return paper(Base64.getDecoder().decode(base64.substring(PAPER_PREFIX.length())));
            } catch (final IllegalArgumentException notBase64) {
                return null; // not valid Base64 - nothing to read
            }
        }

        byte[] raw;
        try {
            raw = Base64.getDecoder().decode(base64);
        } catch (final IllegalArgumentException notBase64) {
            return null;
        }

        // the object stream first
        try (ByteArrayInputStream in = new ByteArrayInputStream(raw);
             BukkitObjectInputStream reader = new BukkitObjectInputStream(in)) {
            // Unprefixed entries are tried as an object stream first. If that throws or gives no
            // ItemStack, the same bytes are read as Paper bytes.
            if (reader.readObject() instanceof ItemStack item) {
                return item;
            }
        } catch (final Exception notTheOldFormat) {
            // not an object stream - try the Paper bytes below
        }
        return paper(raw);
    }

    /**
     * Static fields are set in textual order during class initialisation, so this is ready before
     * any outside call reaches paper().
     */
    private static final Method PAPER_READER = findPaperReader();

    private static Method findPaperReader() {
        try {
            return ItemStack.class.getMethod("deserializeBytes", byte[].class);
        } catch (final NoSuchMethodException none) {
            return null; // not available on this server
        }
    }

    private static ItemStack paper(final byte[] raw) {
        // Without a reader, Paper entries decode to null, which is the same as an empty slot.
        if (PAPER_READER == null) {
            return null; // no Paper reader on this server
        }
        try {
            return PAPER_READER.invoke(null, raw) instanceof ItemStack item ? item : null;
        } catch (final ReflectiveOperationException | RuntimeException broken) {
            // Name the cause, so that a broken entry can be found in the log.
            Bukkit.getLogger().warning("[SKEnderchest] An entry in the old Paper format"
                    + " could not be read: " + broken);
            return null;
        }
    }
}
