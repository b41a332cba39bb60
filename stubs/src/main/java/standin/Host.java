// Stand-in for a Minecraft server (stubs/, see README): a plain host that loads one plug-in jar, plays
// the server's part for it and takes console lines. No world, no network, no game.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public final class Host implements Server, PluginManager, BukkitScheduler {

    final PrintStream out;
    private final File folder;
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, Permission> permissions = new HashMap<>();
    private final List<Subscriber> subscribers = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    private long tick;

    private record Subscriber(Plugin plugin, Listener listener, Method method) { }

    private static final class Task implements BukkitTask {
        final Plugin plugin;
        final Runnable run;
        final long due;
        volatile boolean cancelled;

        Task(final Plugin plugin, final Runnable run, final long due) {
            this.plugin = plugin;
            this.run = run;
            this.due = due;
        }

        @Override
        public void cancel() { cancelled = true; }
    }

    private final CommandSender console = new CommandSender() {
        @Override
        public String getName() { return "CONSOLE"; }

        @Override
        public void sendMessage(final String message) { out.println(StandInPlayer.plain(message)); }

        // Every node is granted here; on Bukkit the console is an operator, so a node whose
        // default is false is still denied to it.
        @Override
        public boolean hasPermission(final String node) { return true; }
    };

    /** A server whose plugins/ lies in folder; it prints the log and what players are sent to out. */
    public Host(final File folder, final PrintStream out) {
        this.folder = folder;
        this.out = out;
        Bukkit.setServer(this);
        final Logger root = Logger.getLogger("");
        for (final Handler handler : root.getHandlers()) {
            root.removeHandler(handler);
        }
        root.addHandler(new Handler() {
            @Override
            public void publish(final LogRecord record) {
                final String name = record.getLoggerName();
                out.println("[" + record.getLevel() + "] " + (name == null || name.equals("Minecraft") ? "" : "[" + name + "] ")
                        + new SimpleFormatter().formatMessage(record)
                        + (record.getThrown() == null ? "" : " - " + record.getThrown()
                        + (record.getThrown().getCause() == null ? "" : " caused by " + record.getThrown().getCause())));
            }

            @Override
            public void flush() { out.flush(); }

            @Override
            public void close() { }
        });
        // An empty plug-in registered under the name PlaceholderAPI, so
        // getPlugin("PlaceholderAPI") finds it enabled; unlike the real PlaceholderAPI, it has no
        // commands, listeners or expansions of its own.
        final JavaPlugin placeholders = new JavaPlugin() { };
        placeholders.init(this, new PluginDescriptionFile("PlaceholderAPI", "stand-in", "standin"),
                new File(folder, "plugins/PlaceholderAPI"));
        plugins.put("PlaceholderAPI", placeholders);
        placeholders.setEnabled(true);
    }

    /** Loads a plug-in jar (or classes folder) by its plugin.yml and enables it. */
    public JavaPlugin load(final File jar) throws ReflectiveOperationException, java.io.IOException {
        final URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, Host.class.getClassLoader());
        final Map<?, ?> yml;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IllegalArgumentException(jar + " holds no plugin.yml");
            }
            yml = new Yaml().load(in);
        }
        final String name = String.valueOf(yml.get("name"));
        final String main = String.valueOf(yml.get("main"));
        final JavaPlugin plugin = (JavaPlugin) loader.loadClass(main).getDeclaredConstructor().newInstance();
        plugin.init(this, new PluginDescriptionFile(name, String.valueOf(yml.get("version")), main),
                new File(folder, "plugins/" + name));
        if (yml.get("commands") instanceof Map<?, ?> declared) {
            // Only the keys under commands are registered; aliases and the plugin-name:command
            // form are not, unlike Bukkit.
            declared.keySet().forEach(command -> commands.put(String.valueOf(command), new PluginCommand(String.valueOf(command), plugin)));
        }
        if (yml.get("permissions") instanceof Map<?, ?> declared) {
            declared.forEach((node, spec) -> {
                final Object value = spec instanceof Map<?, ?> map ? map.get("default") : null;
                // Only true, false, op and not_op (or "not op") parse here; Bukkit also takes
                // aliases such as notop or !op, which valueOf rejects with
                // IllegalArgumentException.
                addPermission(new Permission(String.valueOf(node), "", value == null ? PermissionDefault.OP
                        : PermissionDefault.valueOf(String.valueOf(value).toUpperCase(Locale.ROOT).replace(' ', '_'))));
            });
        }
        plugins.put(name, plugin);
        out.println("Enabling " + name + " " + plugin.getDescription().getVersion());
        plugin.setEnabled(true);
        return plugin;
    }

    /** Disables the plug-ins, the last one first. */
    public void stop() {
        final List<JavaPlugin> loaded = new ArrayList<>(plugins.values());
        for (int index = loaded.size() - 1; index >= 0; index--) {
            disablePlugin(loaded.get(index));
        }
        out.println("Server stopped.");
    }

    // -------- the console -----------------------------------------------------------------------

    /** Runs one console line, then one tick. */
    public void line(final String line) {
        final String[] words = line.trim().split("\\s+");
        try {
            switch (words[0]) {
                case "join" -> join(words[1]);
                case "quit" -> {
                    final StandInPlayer player = online(words[1]);
                    player.closeInventory();
                    callEvent(new PlayerQuitEvent(player));
                    player.online = false;
                    out.println(player.getName() + " left the game.");
                }
                case "op", "deop" -> known(words[1]).op = words[0].equals("op");
                case "perm" -> {
                    final StandInPlayer player = known(words[1]);
                    if (words[3].equals("unset")) {
                        player.permissions.remove(words[2].toLowerCase(Locale.ROOT));
                    } else {
                        player.permissions.put(words[2].toLowerCase(Locale.ROOT), Boolean.parseBoolean(words[3]));
                    }
                }
                case "give" -> {
                    final StandInPlayer player = online(words[1]);
                    final ItemStack item = new ItemStack(material(words[2]), words.length > 3 ? Integer.parseInt(words[3]) : 1);
                    player.getInventory().addItem(item).values()
                            .forEach(left -> out.println(StandInPlayer.describe(left) + " did not fit."));
                }
                case "click" -> online(words[1]).view.click(Integer.parseInt(words[2]), words.length > 3 && words[3].equals("shift"));
                case "drag" -> {
                    final List<Integer> slots = new ArrayList<>();
                    for (int index = 3; index < words.length; index++) {
                        slots.add(Integer.parseInt(words[index]));
                    }
                    online(words[1]).view.drag(material(words[2]), slots);
                }
                case "show" -> online(words[1]).view.show();
                case "close" -> online(words[1]).closeInventory();
                case "chest" -> {
                    final StandInPlayer player = online(words[1]);
                    final PlayerInteractEvent click = new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, () -> Material.ENDER_CHEST);
                    callEvent(click);
                    if (!click.isCancelled()) {
                        player.openInventory(player.enderChest);
                    }
                }
                case "papi" -> out.println(PlaceholderAPI.setPlaceholders(known(words[1]), rest(line, 2)));
                case "tab" -> out.println(complete(online(words[1]), rest(line, 2).substring(1)));
                case "wait" -> {
                    for (int count = Integer.parseInt(words[1]); count > 1; count--) {
                        Thread.sleep(50L);
                        tick();
                    }
                    Thread.sleep(50L);
                }
                default -> {
                    final StandInPlayer player = players.get(words[0].toLowerCase(Locale.ROOT));
                    if (player != null && player.online && words.length > 1 && words[1].startsWith("/")) {
                        dispatch(player, rest(line, 1).substring(1));
                    } else {
                        dispatch(console, line.trim());
                    }
                }
            }
        } catch (final InterruptedException stopped) {
            Thread.currentThread().interrupt();
        } catch (final RuntimeException wrong) {
            out.println("! " + wrong.getMessage());
        }
        tick();
    }

    private static String rest(final String line, final int skip) {
        return line.stripLeading().split("\\s+", skip + 1)[skip];
    }

    private static Material material(final String name) {
        final Material material = Material.matchMaterial(name);
        if (material == null) {
            throw new IllegalArgumentException("no material " + name + " here; known: " + Arrays.toString(Material.values()));
        }
        return material;
    }

    /**
     * No login event and no PlayerJoinEvent is called on join, unlike a real server, so listeners
     * hear of a player only through later events such as the quit.
     */
    private void join(final String name) {
        final StandInPlayer player = players.computeIfAbsent(name.toLowerCase(Locale.ROOT), key -> new StandInPlayer(this, name,
                UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8))));
        player.online = true;
        out.println(player.getName() + " joined the game.");
    }

    private StandInPlayer known(final String name) {
        final StandInPlayer player = players.get(name.toLowerCase(Locale.ROOT));
        if (player == null) {
            throw new IllegalArgumentException(name + " has never joined");
        }
        return player;
    }

    private StandInPlayer online(final String name) {
        final StandInPlayer player = known(name);
        if (!player.online) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    private void dispatch(final CommandSender sender, final String text) {
        final String[] words = text.split(" ", -1);
        final PluginCommand command = getPluginCommand(words[0]);
        if (command != null && !command.getPlugin().isEnabled()) {
            sender.sendMessage("Cannot execute command '" + words[0] + "' - plugin is disabled.");
        } else if (command == null || command.getExecutor() == null) {
            sender.sendMessage("Unknown command.");
        } else {
            // The executor's boolean result is dropped and the command's declared permission is
            // never checked; Bukkit checks that permission first and sends the usage text when the
            // executor returns false.
            command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
        }
    }

    private List<String> complete(final CommandSender sender, final String text) {
        final String[] words = text.split(" ", -1);
        final PluginCommand command = getPluginCommand(words[0]);
        // An empty list when no completer is set; Bukkit then tries an executor that is also a
        // TabCompleter and otherwise offers the names of online players.
        return command == null || command.getTabCompleter() == null ? List.of()
                : command.getTabCompleter().onTabComplete(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** Runs the tasks that are due. */
    public void tick() {
        final List<Task> due = new ArrayList<>();
        synchronized (tasks) {
            tick++;
            tasks.removeIf(task -> task.due <= tick && due.add(task));
        }
        for (final Task task : due) {
            try {
                if (!task.cancelled) {
                    task.run.run();
                }
            } catch (final RuntimeException failed) {
                Bukkit.getLogger().log(Level.WARNING, "A task of " + task.plugin.getName() + " failed", failed);
            }
        }
    }

    public static void main(final String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java -jar server-standin.jar PLUGIN.jar [SERVER-FOLDER]");
            System.exit(2);
        }
        final Host host = new Host(new File(args.length > 1 ? args[1] : "run"), System.out);
        host.load(new File(args[0]));
        System.out.println("Console ready. Lines: join NAME, quit NAME, op|deop NAME, perm NAME NODE true|false|unset,"
                + " give NAME MATERIAL [AMOUNT], NAME /COMMAND, click NAME RAWSLOT [shift], drag NAME MATERIAL RAWSLOT...,"
                + " show NAME, close NAME, chest NAME, papi NAME TEXT, tab NAME /COMMAND, wait TICKS, COMMAND (as the console), stop");
        final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            if (System.console() == null) {
                System.out.println("> " + line);
            }
            if (!line.isBlank()) {
                host.line(line);
            }
        }
        host.stop();
    }

    // -------- Server ----------------------------------------------------------------------------

    @Override
    public PluginManager getPluginManager() { return this; }

    @Override
    public BukkitScheduler getScheduler() { return this; }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() {
        // The handle returned is always null and the consumer is given null, where Paper creates a
        // ScheduledTask, passes it to the consumer and returns it.
        return (plugin, task, delay) -> {
            runTaskLater(plugin, () -> task.accept(null), delay);
            return null;
        };
    }

    @Override
    public PluginCommand getPluginCommand(final String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return players.values().stream().filter(player -> player.online).toList();
    }

    @Override
    public Player getPlayer(final UUID id) {
        return players.values().stream().filter(player -> player.online && player.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public Player getPlayerExact(final String name) {
        final StandInPlayer player = players.get(name.toLowerCase(Locale.ROOT));
        return player != null && player.online ? player : null;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(final UUID id) {
        return players.values().stream().filter(player -> player.getUniqueId().equals(id)).findFirst()
                .orElseGet(() -> new StandInPlayer(this, null, id));
    }

    @Override
    public OfflinePlayer[] getOfflinePlayers() { return players.values().toArray(new OfflinePlayer[0]); }

    @Override
    public Inventory createInventory(final InventoryHolder holder, final int size, final String title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Size for custom inventory must be a multiple of 9 between 9 and 54 slots (got " + size + ")");
        }
        return new StandInInventory(holder, size, title);
    }

    // -------- PluginManager ---------------------------------------------------------------------

    @Override
    public Plugin getPlugin(final String name) { return plugins.get(name); }

    @Override
    public void disablePlugin(final Plugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        out.println("Disabling " + plugin.getName());
        ((JavaPlugin) plugin).setEnabled(false);
        subscribers.removeIf(subscriber -> subscriber.plugin() == plugin);
        synchronized (tasks) {
            tasks.removeIf(task -> task.plugin == plugin);
        }
    }

    @Override
    public void registerEvents(final Listener listener, final Plugin plugin) {
        // Only methods declared on the listener's own class are found; Bukkit also takes public
        // handlers inherited from superclasses, and it refuses to register listeners for a
        // disabled plug-in.
        for (final Method method : listener.getClass().getDeclaredMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                method.setAccessible(true);
                subscribers.add(new Subscriber(plugin, listener, method));
            }
        }
    }

    /** Hands the event to every handler of its type, in the order they were registered. */
    @Override
    public void callEvent(final Event event) {
        for (final Subscriber subscriber : new ArrayList<>(subscribers)) {
            final Method method = subscriber.method();
            if (!method.getParameterTypes()[0].isInstance(event) || (event instanceof Cancellable cancellable
                    && cancellable.isCancelled() && method.getAnnotation(EventHandler.class).ignoreCancelled())) {
                continue;
            }
            try {
                method.invoke(subscriber.listener(), event);
            } catch (final InvocationTargetException failed) {
                Bukkit.getLogger().log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName()
                        + " to " + subscriber.plugin().getName(), failed.getCause());
            } catch (final IllegalAccessException failed) {
                throw new IllegalStateException(failed);
            }
        }
    }

    @Override
    public Permission getPermission(final String name) { return permissions.get(name.toLowerCase(Locale.ROOT)); }

    @Override
    public void addPermission(final Permission permission) {
        if (permissions.putIfAbsent(permission.getName().toLowerCase(Locale.ROOT), permission) != null) {
            throw new IllegalArgumentException("The permission " + permission.getName() + " is already defined!");
        }
    }

    // -------- BukkitScheduler -------------------------------------------------------------------

    @Override
    public BukkitTask runTask(final Plugin plugin, final Runnable task) { return runTaskLater(plugin, task, 1L); }

    /** Safe from any thread; runs on a later tick, at least the next one. */
    @Override
    public BukkitTask runTaskLater(final Plugin plugin, final Runnable task, final long delay) {
        // Bukkit throws IllegalPluginAccessException here with the same message; this stub throws
        // IllegalStateException.
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        synchronized (tasks) {
            final Task scheduled = new Task(plugin, task, tick + Math.max(1L, delay));
            tasks.add(scheduled);
            return scheduled;
        }
    }
}
