// Stand-in for the server API (stubs/, see README): only what the plug-in calls, not the real API.
package org.bukkit.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

/** A plain object stream: the stand-in's items are Serializable themselves. */
public class BukkitObjectInputStream extends ObjectInputStream {

    /**
     * Bukkit's version turns serialized wrappers back into ConfigurationSerializable objects; this
     * one reads objects as they were written.
     */
    public BukkitObjectInputStream(final InputStream in) throws IOException { super(in); }
}
