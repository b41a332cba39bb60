// Stand-in for the server API (stubs/, see README): only what the plug-in calls, not the real API.
package org.bukkit.permissions;

public enum PermissionDefault {
    TRUE, FALSE, OP, NOT_OP;

    public boolean getValue(final boolean op) {
        return this == TRUE || (this == OP && op) || (this == NOT_OP && !op);
    }
}
