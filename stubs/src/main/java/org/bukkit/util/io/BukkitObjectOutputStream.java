// Stand-in for the server API (stubs/, see README): only what the plug-in calls, not the real API.
package org.bukkit.util.io;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/** A plain object stream: the stand-in's items are Serializable themselves. */
public class BukkitObjectOutputStream extends ObjectOutputStream {

    /**
     * Bukkit's version swaps ConfigurationSerializable objects for serializable wrappers; this one
     * writes objects as they are.
     */
    public BukkitObjectOutputStream(final OutputStream out) throws IOException { super(out); }
}
