// Stand-in for the server API (stubs/, see README): only what the plug-in calls, not the real API.
package org.bukkit.command;

public abstract class Command {

    private final String name;

    protected Command(final String name) { this.name = name; }

    public String getName() { return name; }
}
