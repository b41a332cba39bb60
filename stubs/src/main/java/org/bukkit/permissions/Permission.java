// Stand-in for the server API (stubs/, see README): only what the plug-in calls, not the real API.
package org.bukkit.permissions;

public class Permission {

    private final String name;
    private final String description;
    private final PermissionDefault def;

    public Permission(final String name, final String description, final PermissionDefault def) {
        this.name = name;
        this.description = description;
        this.def = def;
    }

    public String getName() { return name; }

    public String getDescription() { return description; }

    public PermissionDefault getDefault() { return def; }
}
