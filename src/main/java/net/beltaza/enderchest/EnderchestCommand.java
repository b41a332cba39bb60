/*
 * Parses the /ec command and its tab completion. The reload check comes before the player check,
 * so the console can reload. The see form opens another player's chest by name, with an optional
 * page, and every other form opens the sender's own chest. A page below 1 or one that is not a
 * number gives the usage message, and the opening itself is left to the plugin.
 */
package net.beltaza.enderchest;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/** /ec [page], /ec see &lt;player&gt; [page] and /ec reload. */
final class EnderchestCommand implements CommandExecutor, TabCompleter {

    static final String RELOAD = "skenderchest.reload";

    private final EnderchestPlugin plugin;

    EnderchestCommand(final EnderchestPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(final CommandSender sender, final Command command, final String label,
            final String[] args) {
        // Only the exact one-word form reaches here; for a player, /ec reload extra falls through
        // to page parsing and shows usage.
        if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
            if (plugin.allowed(sender, RELOAD)) {
                plugin.reload();
                plugin.message(sender, "reloaded");
            }
            return true;
        }
        if (!(sender instanceof Player player)) {
            plugin.message(sender, "players-only");
            return true;
        }
        if (args.length >= 2 && args.length <= 3 && args[0].equalsIgnoreCase("see")) {
            // The full see permission passes silently; otherwise the read-only permission is
            // checked through the plugin.
            if (!player.hasPermission(EnderchestPlugin.SEE)
                    && !plugin.allowed(player, EnderchestPlugin.SEE_READONLY)) {
                return true;
            }
            // /ec see name gives page 1, /ec see name 3 gives 3, and a bad page such as x gives 0.
            final int page = args.length == 3 ? page(args[2]) : 1;
            final OfflinePlayer owner = known(args[1]);
            // A bad page is reported before an unknown name, so an unknown name followed by x
            // shows usage.
            if (page < 1) {
                plugin.message(player, "usage");
            } else if (owner == null) {
                plugin.message(player, "unknown-player", Map.of("player", args[1]));
            } else {
                plugin.open(player, owner.getUniqueId(), page);
            }
            return true;
        }
        // No argument opens page 1 and one argument is the page; two or more, including see with
        // too few or too many, give 0 and the usage line.
        final int page = args.length == 0 ? 1 : args.length == 1 ? page(args[0]) : 0;
        if (page < 1) {
            plugin.message(player, "usage");
        } else {
            plugin.open(player, player.getUniqueId(), page);
        }
        return true;
    }

    /** A whole number of at least 1, else 0. */
    private static int page(final String typed) {
        try {
            // "-5" and "0" both become 0, and "abc" or a number too large for int throws and gives
            // 0.
            return Math.max(0, Integer.parseInt(typed));
        } catch (final NumberFormatException notANumber) {
            return 0;
        }
    }

    /** An online player, or one the server knows by name. */
    private static OfflinePlayer known(final String name) {
        // An exact online name wins; otherwise every known offline player is scanned, ignoring
        // case, and the first match is taken.
        final Player online = Bukkit.getPlayerExact(name);
        if (online != null) {
            return online;
        }
        for (final OfflinePlayer player : Bukkit.getOfflinePlayers()) {
            // Calling equalsIgnoreCase on the typed name means a player whose name is null never
            // matches.
            if (name.equalsIgnoreCase(player.getName())) {
                return player;
            }
        }
        return null;
    }

    @Override
    public List<String> onTabComplete(final CommandSender sender, final Command command, final String alias,
            final String[] args) {
        final List<String> options = new ArrayList<>();
        if (args.length == 1) {
            // see is offered only to players, as onCommand refuses it from the console.
            if (sender instanceof Player && (sender.hasPermission(EnderchestPlugin.SEE)
                    || sender.hasPermission(EnderchestPlugin.SEE_READONLY))) {
                options.add("see");
            }
            if (sender.hasPermission(RELOAD)) {
                options.add("reload");
            }
        } else if (args.length == 2 && args[0].equalsIgnoreCase("see")) {
            Bukkit.getOnlinePlayers().forEach(player -> options.add(player.getName()));
        }
        // Typing "/ec " sends one empty argument, so every option stays; "/ec see a" keeps the
        // online names that start with a, in any case.
        final String typed = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        options.removeIf(option -> !option.toLowerCase(Locale.ROOT).startsWith(typed));
        return options;
    }
}
