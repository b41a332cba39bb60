// Stand-in for the server API (stubs/, see README): only what the plug-in calls, not the real API.
package org.bukkit.command;

public interface CommandExecutor {

    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
