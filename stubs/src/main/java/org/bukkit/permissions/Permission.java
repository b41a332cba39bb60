// Stand-in for the server API (stubs/, see README): only what the plug-in calls, not the real API.
package org.bukkit.permissions;

public class Permission {

    private final String name;
    private final PermissionDefault def;

    /**
     * The description is dropped here; Bukkit keeps it for getDescription().
     */
    public Permission(final String name, final String description, final PermissionDefault def) {
        this.name = name;
        this.def = def;
    }

    public String getName() { return name; }

    public PermissionDefault getDefault() { return def; }
}
