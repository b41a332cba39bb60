// Stand-in for the server API (stubs/, see README): only what the plug-in calls, not the real API.
package org.bukkit.command;

public interface CommandSender {

    String getName();

    void sendMessage(String message);

    boolean hasPermission(String node);
}
