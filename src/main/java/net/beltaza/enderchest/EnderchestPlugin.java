package net.beltaza.enderchest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import net.beltaza.enderchest.lib.config.ConfigFile;
import net.beltaza.enderchest.lib.gui.ItemSpec;
import net.beltaza.enderchest.lib.gui.Menu;
import net.beltaza.enderchest.lib.gui.MenuConfig;
import net.beltaza.enderchest.lib.platform.Scheduler;
import net.beltaza.enderchest.lib.storage.StorageFactory;
import net.beltaza.enderchest.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.PluginManager;

/** The plugin itself: settings, the open chests, opening/saving. */
public final class EnderchestPlugin extends EnderchestBase {

    /** Most pages any person can own - also the most page permission nodes it adds. */
    static final int MAX_PAGES = 50;

    /** Open chests that are not yours with full access. */
    static final String SEE = "skenderchest.see";

    /** Permission node for read-only viewing of other chests. */
    static final String SEE_READONLY = "skenderchest.see.readonly";

    private ChestStore store;
    private PlayerSaves playerSaves;

    /** Chests that are currently open for editing, by owner. Thread safe. */
    private final Map<UUID, ChestHolder> openChests = new ConcurrentHashMap<>();

    private volatile boolean enabled;
    private volatile boolean replaceBlock;
    private volatile int defaultRows;
    private volatile String title;

    private volatile boolean pagesEnabled;
    private volatile int defaultPages;
    private volatile String pagesTitle;
    private volatile String pagesTitleLocked;
    private ConfigFile navFile;
    private volatile MenuConfig nav;

    /** Owners whose locked pages were already logged - the log line only comes once. */
    private final Set<UUID> lockedLogged = ConcurrentHashMap.newKeySet();

    /** The pages and/or rows that one permission gives in settings.yml - no new permissions. */
    record Rank(String permission, int rows, int pages) {}

    /** The ranks, from settings.yml - nothing else. */
    private volatile List<Rank> ranks = List.of();

    /** Whether the "pages are switched off" warning was already logged. */
    private final AtomicBoolean pagesOffTold = new AtomicBoolean();

    /**
     * Order matters: the page menu file is loaded before applySettings(), which reads it, and the
     * settings are applied before the store and listener exist, so they never see unset values.
     */
    @Override
    protected void start() {
        // The page menu lives in its own file.
        navFile = new ConfigFile(this, "menu-pages.yml").load(true);
        applySettings();
        registerPagePermissions();

        // The store is created only after everything above succeeds, so stop() can use "store ==
        // null" to tell that start() did not finish.
        playerSaves = new PlayerSaves(this);
        store = new ChestStore(this, StorageFactory.baue(this, config().yaml().getConfigurationSection("storage")));

        getServer().getPluginManager().registerEvents(new ChestListener(this), this);

        PluginCommand command = getCommand("ec");
        if (command == null) {
            throw new IllegalStateException("Command /ec is missing from plugin.yml.");
        }
        EnderchestCommand executor = new EnderchestCommand(this);
        command.setExecutor(executor);
        command.setTabCompleter(executor);

        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            if (EnderchestPlaceholders.register(this)) {
                getLogger().info("PlaceholderAPI hooked: %skenderchest_...% is available.");
            } else {
                getLogger().warning("PlaceholderAPI is installed but refused the expansion.");
            }
        }

        getLogger().info("Ender chest ready - " + defaultRows + " row(s) by default"
                + (pagesEnabled ? ", pages on (" + defaultPages + " by default)" : "")
                + (ranks.isEmpty() ? "" : ", " + ranks.size() + " rank(s) from settings.yml")
                + (replaceBlock ? ", replacing the block" : "")
                + (Scheduler.folia() ? " (Folia)" : "") + ".");
    }

    @Override
    protected void stop() {
        if (store == null) {
            return; // start() did not get this far
        }
        // Chests that are still open: into storage before the storage closes.
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Only the top inventory can be a chest, and saveOpenChest writes it only while its
            // holder is still the registered one.
            Inventory top = player.getOpenInventory().getTopInventory();
            if (top.getHolder() instanceof ChestHolder) {
                saveOpenChest(top);
            }
        }
        // This comes after the loop, so the chests that are still open reach storage before it
        // closes.
        store.shutdown();
    }

    // -------- configuration -----------------------------------------------------

    void reload() {
        // The menu file is reloaded before applySettings(), which builds the navigation layout
        // from it.
        reloadConfigFile();
        navFile.load(true);
        applySettings();
    }

    private void applySettings() {
        YamlConfiguration yaml = config().yaml();
        enabled        = yaml.getBoolean("enabled", true);
        replaceBlock   = yaml.getBoolean("replace-block", true);
        // The value is clamped to one to six rows. For example, 9 becomes 6 and 0 becomes 1.
        defaultRows    = Math.max(1, Math.min(6, yaml.getInt("rows.default", 3)));
        title          = yaml.getString("title", "&8Ender Chest");

        pagesEnabled    = yaml.getBoolean("pages.enabled", false);
        // The value is clamped to 1..MAX_PAGES. For example, 80 becomes 50.
        defaultPages    = Math.max(1, Math.min(MAX_PAGES, yaml.getInt("pages.default", 1)));
        pagesTitle      = yaml.getString("pages.title", "&8Ender Chest (%page%/%pages%)");
        // Without its own line, a locked page looks like every other one.
        pagesTitleLocked = yaml.getString("pages.title-locked", pagesTitle);
        nav = MenuConfig.load(navFile.yaml(), "menu.layout", getLogger());

        // The whole list is replaced in one assignment to the volatile field, so readers see
        // either the old ranks or the new ones, never a mix.
        ranks = readRanks(yaml);
        if (!pagesEnabled && ranks.stream().anyMatch(rank -> rank.pages() > 1)) {
            getLogger().warning("ranks: in settings.yml gives pages, but pages.enabled is"
                    + " false - everybody keeps one page until you switch pages on.");
        }
    }

    /**
     * The ranks from settings.yml: {@code ranks: [{permission, rows, pages}, ...]}.
     *
     * <p>A bad entry is named and skipped - the rest still counts.</p>
     */
    private List<Rank> readRanks(final ConfigurationSection yaml) {
        // A missing "ranks" key is normal and gives no ranks without a warning.
        if (!yaml.isSet("ranks")) {
            return List.of();
        }
        if (!yaml.isList("ranks")) {
            getLogger().warning("ranks: in settings.yml must be a list"
                    + " (- permission: ...) - ignored.");
            return List.of();
        }

        List<Rank> result = new ArrayList<>();
        // Each list entry is checked on its own. A bad entry is skipped with a warning, and the
        // rest are still read.
        List<?> entries = yaml.getList("ranks", List.of());
        for (int index = 0; index < entries.size(); index++) {
            String label = "ranks entry " + (index + 1);
            if (!(entries.get(index) instanceof Map<?, ?> entry)) {
                getLogger().warning(label + " is not 'permission: ... / rows: ... / pages: ...'"
                        + " - skipped.");
                continue;
            }
            Object name = entry.get("permission");
            // A missing permission becomes "", which the first check below rejects.
            String permission = name == null ? "" : String.valueOf(name).trim();
            int rows = whole(entry.get("rows"));
            int pages = whole(entry.get("pages"));
            if (permission.isEmpty()) {
                getLogger().warning(label + " has no permission - skipped.");
            } else if (rows < 0 || rows > 6) {
                getLogger().warning(label + " (" + permission
                        + "): rows must be 1 to 6 - skipped.");
            } else if (pages < 0 || pages > MAX_PAGES) {
                getLogger().warning(label + " (" + permission
                        + "): pages must be 1 to " + MAX_PAGES + " - skipped.");
            } else if (rows == 0 && pages == 0) {
                getLogger().warning(label + " (" + permission
                        + ") sets neither rows nor pages - skipped.");
            } else {
                result.add(new Rank(permission, rows, pages));
            }
        }
        // The list is immutable, so it can be shared across threads through the volatile field.
        return List.copyOf(result);
    }

    /** A positive number from a YAML value; 0 if unset, -1 if it is not usable. */
    private static int whole(final Object raw) {
        if (raw == null) {
            return 0; // not set - the matching default is used
        }
        final int value;
        try {
            // Numbers are truncated by intValue(), so 2.7 becomes 2. Strings are trimmed first, so
            // " 4 " becomes 4.
            value = raw instanceof Number number ? number.intValue()
                    : Integer.parseInt(String.valueOf(raw).trim());
        } catch (NumberFormatException notANumber) {
            return -1;
        }
        return value >= 1 ? value : -1; // below 1 counts as invalid
    }

    /** Whether a rank applies: its permission must be explicitly set and granted. */
    private static boolean holds(final Player player, final String node) {
        // A node that is only true through its default does not count. The permission has to be
        // set on the player.
        return player.isPermissionSet(node) && player.hasPermission(node);
    }

    /** Registers skenderchest.pages.1 .. MAX_PAGES with the server, defaulting to false. */
    private void registerPagePermissions() {
        PluginManager manager = getServer().getPluginManager();
        // Every node is registered with default FALSE, so operators do not get all 50 pages just
        // by being operators. A node that is already registered is left as it is.
        for (int page = 1; page <= MAX_PAGES; page++) {
            String node = "skenderchest.pages." + page;
            if (manager.getPermission(node) == null) {
                manager.addPermission(new Permission(node, page + " ender chest page(s)",
                        PermissionDefault.FALSE));
            }
        }
    }

    boolean enabled()      { return enabled; }
    boolean replaceBlock() { return replaceBlock; }
    int defaultRows()      { return defaultRows; }
    boolean pagesEnabled() { return pagesEnabled; }
    int defaultPages()     { return defaultPages; }
    ChestStore store()     { return store; }
    PlayerSaves playerSaves() { return playerSaves; }

    /**
     * Write back what is in an open chest.
     *
     * <p>An inventory only counts when it belongs to a holder that is still
     * registered as open, and locked or read-only pages are never written.</p>
     */
    void saveOpenChest(final Inventory inventory) {
        // The identity check skips stale holders, such as a page that was replaced or a read-only
        // view that never registered. Without it, an old inventory could overwrite newer contents.
        if (!(inventory.getHolder() instanceof ChestHolder holder)
                || openChests.get(holder.owner) != holder) {
            return;
        }
        if (holder.locked || holder.readOnly) {
            return;
        }
        // Only the chest slots, not the navigation row below them.
        ItemStack[] contents = Arrays.copyOf(inventory.getContents(), holder.slots);
        // Once the save is written, the viewer's save tracking is told.
        final Player viewer = holder.viewer;
        final Runnable afterWrite = viewer == null ? null : () -> playerSaves.written(viewer);
        // Page 1 is saved together with the items that did not fit (tail). Other pages go through
        // the page session along with their undisplayed raw entries.
        if (holder.page == 1) {
            store.save(holder.owner, contents, holder.tail, afterWrite);
        } else {
            store.savePage(holder.session, holder.page, contents, holder.rawTail, afterWrite);
        }
    }

    /** The chest is shut: save and give it back. */
    void closeChest(final Inventory inventory) {
        if (!(inventory.getHolder() instanceof ChestHolder holder)) {
            return;
        }
        saveOpenChest(inventory); // before releasing, while the holder still counts as open
        // The two-argument remove() leaves the entry alone if another holder has taken over this
        // owner in the meantime.
        openChests.remove(holder.owner, holder); // only this holder, never a newer one
    }

    /** The most rows this player may open, from all of their rank permissions. */
    int rowsFor(final Player player) {
        int rows = 0;
        // Counting down from 6 means the first node found is the largest one.
        for (int amount = 6; amount >= 1; amount--) {
            if (player.hasPermission("skenderchest.rows." + amount)) {
                rows = amount;
                break;
            }
        }
        // Several matching ranks: the biggest wins.
        for (final Rank rank : ranks) {
            if (rank.rows() > rows && holds(player, rank.permission())) {
                rows = rank.rows();
            }
        }
        // When no node and no rank applies (0), the configured default is used.
        return rows > 0 ? rows : defaultRows;
    }

    /** The most pages this player may open, from all of their rank permissions. */
    int pagesFor(final Player player) {
        if (!pagesEnabled) {
            return 1; // off means off, no matter who has which permission
        }

        int pages = 0;
        // This counts down from MAX_PAGES, so the first match is the highest page node the player
        // holds.
        for (int page = MAX_PAGES; page >= 1; page--) {
            if (player.hasPermission("skenderchest.pages." + page)) {
                pages = page;
                break;
            }
        }
        // Several matching ranks: the biggest wins, just like rows.
        for (final Rank rank : ranks) {
            if (rank.pages() > pages && holds(player, rank.permission())) {
                pages = rank.pages();
            }
        }
        return pages > 0 ? pages : defaultPages;
    }

    /** Says once per restart: somebody has more pages than there are switched on. */
    private void noticePagesOff(final Player player) {
        if (pagesEnabled || pagesOffTold.get()) {
            return;
        }
        // Only nodes for two or more pages are worth a warning. The loop stops at the first node
        // found, whether or not the log line was written now.
        for (int page = MAX_PAGES; page >= 2; page--) {
            if (player.hasPermission("skenderchest.pages." + page)) {
                // compareAndSet makes sure that only one thread logs, even if several players open
                // their chests at once.
                if (pagesOffTold.compareAndSet(false, true)) {
                    getLogger().warning(player.getName() + " has skenderchest.pages." + page
                            + ", but pages are switched off (pages.enabled: false in"
                            + " settings.yml) - everybody gets one page."
                            + " Said once per restart.");
                }
                return;
            }
        }
    }

    // -------- opening & saving --------------------------------------------------

    /** Open the first page. */
    void open(final Player viewer, final UUID owner) {
        open(viewer, owner, 1);
    }

    /**
     * Whether {@code viewer} may only look into {@code owner}'s chest and not
     * change it: never for your own, for anybody else's without {@value #SEE}.
     */
    boolean readOnlyFor(final Player viewer, final UUID owner) {
        return !viewer.getUniqueId().equals(owner) && !viewer.hasPermission(SEE);
    }

    /**
     * Open page {@code page} of {@code owner}'s chest for {@code viewer}.
     *
     * <p>Without pages, or with a single page, page 1 is always opened.</p>
     */
    void open(final Player viewer, final UUID owner, int page) {
        if (!enabled) {
            message(viewer, "disabled");
            return;
        }
        // Whatever the viewer has open is closed before anything new is loaded or registered.
        viewer.closeInventory();

        final boolean own      = viewer.getUniqueId().equals(owner);
        final boolean readOnly = readOnlyFor(viewer, owner);
        // This is null when someone else's chest is viewed and the owner is offline.
        final Player openFor = own ? viewer : Bukkit.getPlayer(owner);
        if (own) {
            noticePagesOff(viewer);
        }

        PageSession session;
        if (!pagesEnabled) {
            session = null;   // pages off: one page
        } else {
            // An offline owner gets the default page count.
            final int allowed = openFor != null ? pagesFor(openFor) : defaultPages;
            session = new PageSession(owner, own, allowed, store.loadPages(owner));
            // The page is checked before the chest is registered, so asking for an unknown page
            // never blocks the chest.
            if (page > session.total()) {
                message(viewer, "page-unknown", Map.of("pages", String.valueOf(session.total())));
                return;
            }
            if (session.total() <= 1) {
                session = null;   // a single page needs no navigation
            }
        }
        if (session == null) {
            page = 1;
        }

        final ChestHolder holder = build(owner, openFor, session, page, readOnly);
        holder.viewer = viewer;

        // Read-only views do not take the chest: several viewers are fine.
        if (!readOnly && openChests.putIfAbsent(owner, holder) != null) {
            message(viewer, "already-open");
            return;
        }

        // A refused open must not keep the chest registered.
        boolean handedOut = false;
        try {
            viewer.openInventory(holder.inventory);
            // The open can be refused, and then the top inventory is something else. Comparing
            // identities shows whether this chest really reached the viewer.
            handedOut = viewer.getOpenInventory().getTopInventory() == holder.inventory;
        } finally {
            if (!handedOut) {
                openChests.remove(owner, holder);
            }
        }

        if (handedOut && session != null) {
            tellAboutPages(viewer, holder, ownerName(owner, openFor));
        }
    }

    /**
     * Build a page: an Inventory of the holder's size with exactly its own
     * items.
     */
    private ChestHolder build(final UUID owner, final Player openFor, final PageSession session,
            final int page, final boolean readOnly) {
        final String name = ownerName(owner, openFor);

        final ChestHolder holder;
        final ItemStack[] items;
        if (page == 1) {
            items = store.load(owner);
            int wanted;
            if (openFor != null) {
                // For an online owner, their rows decide the size. Any extra stored items go to
                // the tail.
                wanted = rowsFor(openFor) * 9;
            } else {
                // With an offline owner, the size grows so the stored items can be seen. For
                // example, with 3 default rows and 40 stored items, wanted becomes 40 and slots
                // becomes 36, and items 36..39 go to the tail.
                wanted = Math.max(defaultRows * 9, items.length);
            }
            // An Inventory holds one to six whole rows. Everything beyond is
            // kept as the tail, only not displayed.
            int slots = Math.min(54, Math.max(9, wanted - wanted % 9));
            final ItemStack[] tail = items.length > slots
                    ? Arrays.copyOfRange(items, slots, items.length)
                    : new ItemStack[0];
            // A navigation row fits only when there are fewer than 54 slots. A full page 1 has no
            // arrows, and tellAboutPage gives a hint instead.
            holder = new ChestHolder(owner, tail, slots, session != null && slots < 54,
                    readOnly, session);
        } else {
            final String[] encoded = session.page(page);
            final boolean locked   = session.locked(page);
            // Offline owners and locked pages get enough rows to show their
            // stored items; otherwise the owner's rows count. At most five
            // rows, the sixth holds the navigation.
            int want = Math.min(5, openFor != null ? rowsFor(openFor) : defaultRows);
            if (openFor == null || locked) {
                // This rounds up to whole rows. For example, 30 stored entries give (30+8)/9 = 4
                // rows.
                want = Math.max(want, (encoded.length + 8) / 9);
            }
            // Other pages have 9 to 45 slots, so with the navigation row they stay within 54.
            final int slots = Math.max(1, Math.min(5, want)) * 9;

            // Keep what does not fit - it is saved untouched, never dropped.
            final String[] tail = encoded.length > slots
                    ? Arrays.copyOfRange(encoded, slots, encoded.length)
                    : new String[0];
            holder = new ChestHolder(owner, page, slots, locked, readOnly, session, tail);

            items = new ItemStack[Math.min(slots, encoded.length)];
            for (int slot = 0; slot < items.length; slot++) {
                // Each decoded slot gets a label, such as "page3-s7", to pass along with the
                // entry.
                items[slot] = store.decodeKeeping(owner, "page" + page + "-s" + slot, encoded[slot]);
            }
        }

        String caption;
        if (session == null) {
            caption = Text.apply(title, Map.of("player", name));
        } else {
            caption = Text.apply(holder.locked ? pagesTitleLocked : pagesTitle,
                    Map.of("player", name, "page", String.valueOf(page),
                            "pages", String.valueOf(session.total())));
        }

        // The holder is attached to the inventory, which is how saveOpenChest and closeChest
        // recognise it as a chest.
        Inventory inventory = Bukkit.createInventory(holder, holder.slots + (holder.nav ? 9 : 0),
                Text.chat(caption));
        holder.inventory = inventory;
        for (int slot = 0; slot < Math.min(holder.slots, items.length); slot++) {
            if (items[slot] != null) {
                inventory.setItem(slot, items[slot]);
            }
        }
        drawNav(holder);
        return holder;
    }

    // -------- the arrows --------------------------------------------------------

    /**
     * Draws the navigation row of this page from the menu layout.
     *
     * <p>An arrow without a target page becomes the filler; a slot without an
     * item gets a blank pane.</p>
     */
    void drawNav(final ChestHolder holder) {
        if (!holder.nav || holder.session == null || holder.inventory == null) {
            return;
        }
        // The layout is read once, so a reload during drawing cannot mix two layouts.
        final MenuConfig menu = nav;
        final int pages = holder.session.total();

        final Map<String, String> given = new HashMap<>();
        given.put("page", String.valueOf(holder.page));
        given.put("pages", String.valueOf(pages));
        // The target is clamped to 1..pages. On page 1, "previous" shows 1, and the arrow itself
        // is replaced by the filler below.
        given.put("previous", String.valueOf(Math.max(1, holder.page - 1)));
        given.put("next", String.valueOf(Math.min(pages, holder.page + 1)));
        given.put("allowed", String.valueOf(holder.session.allowed));
        final String name = ownerName(holder.owner, Bukkit.getPlayer(holder.owner));
        given.put("player", name);
        given.put("command", pageCommand(holder.session, name));

        for (int slot = 0; slot < 9; slot++) {
            String action = menu.actionAt(slot);
            // An arrow without a target keeps its slot but shows the filler.
            if (("previous".equals(action) && holder.page <= 1)
                    || ("next".equals(action) && holder.page >= pages)) {
                action = "filler";
            }
            // On a locked page the info slot shows the "locked" item, if configured.
            if ("info".equals(action) && holder.locked && menu.item("locked") != null) {
                action = "locked";
            }
            ItemSpec def   = action == null ? null : menu.item(action);
            ItemStack face = def == null ? null : def.build(given);
            if (face == null || face.getType().isAir()) {
                face = blankPane();
            }

            // The action stored for each slot always matches the item that is drawn there.
            holder.navActions[slot] = action;
            // The navigation row starts right after the chest slots.
            holder.inventory.setItem(holder.slots + slot, Menu.displayOnly(face));
        }
    }

    private static ItemStack blankPane() {
        ItemStack pane = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta meta = pane.getItemMeta();
        if (meta != null) {
            // A single space shows as an empty name on the filler pane.
            meta.setDisplayName(" ");
            pane.setItemMeta(meta);
        }
        return pane;
    }

    /**
     * Switches the viewer to another page; the switch itself runs on the
     * player's scheduler.
     */
    void turnPage(final Player player, final ChestHolder holder, final int page) {
        if (holder.session == null || page < 1 || page > holder.session.total()
                || page == holder.page || holder.turning) {
            return;
        }
        holder.turning = true;
        try {
            // On the player's own thread: on Folia the click may come from another region.
            Scheduler.atEntity(this, player, () -> doTurn(player, holder, page));
        } catch (final RuntimeException refused) {
            // If scheduling throws, the flag is reset here, because doTurn will never run to reset
            // it.
            holder.turning = false; // otherwise the chest could never turn again
        }
    }

    private void doTurn(final Player player, final ChestHolder holder, final int page) {
        // The flag is reset first, so every early return below leaves the chest able to turn
        // again.
        holder.turning = false;
        final boolean readOnly = holder.readOnly;
        // Still looking at this page, and (unless read-only) still its registered holder.
        if (!player.isOnline() || player.getOpenInventory().getTopInventory() != holder.inventory
                || (!readOnly && openChests.get(holder.owner) != holder)) {
            return;
        }

        // Save the current page before building the next one.
        saveOpenChest(holder.inventory);

        final Player openFor = holder.session.own ? player : Bukkit.getPlayer(holder.owner);
        final ChestHolder next = build(holder.owner, openFor, holder.session, page, readOnly);
        next.viewer = player;
        // The registration changes here, before the new inventory opens.
        if (!readOnly && !openChests.replace(holder.owner, holder, next)) {
            return;
        }

        // Whatever is on the cursor lies in no slot - take it off and hand it back afterwards.
        final ItemStack carried = player.getItemOnCursor();
        // The cursor is emptied before the new page opens, and handBack() returns the item in the
        // finally block either way.
        player.setItemOnCursor(null);

        boolean handedOut = false;
        try {
            player.openInventory(next.inventory);
            handedOut = player.getOpenInventory().getTopInventory() == next.inventory;
        } finally {
            if (!handedOut) {
                // The new page did not open - release it, or the chest stays blocked.
                openChests.remove(holder.owner, next);
                if (!readOnly && player.getOpenInventory().getTopInventory() == holder.inventory) {
                    // The old page is still open: it keeps its registration.
                    openChests.putIfAbsent(holder.owner, holder);
                }
            }
            handBack(player, carried, handedOut);
        }
        if (handedOut) {
            tellAboutPage(player, next);
        }
    }

    /**
     * Give the carried item back: onto the cursor while a chest is open,
     * otherwise into the player's inventory, dropping whatever does not fit.
     */
    private void handBack(final Player player, final ItemStack carried, final boolean handedOut) {
        if (carried == null || carried.getType().isAir()) {
            return;
        }
        // While any chest is open, the item goes back to the cursor. Otherwise it goes into the
        // player's inventory.
        if (handedOut || player.getOpenInventory().getTopInventory().getHolder() instanceof ChestHolder) {
            // A chest is open: back on the cursor, where it came from.
            player.setItemOnCursor(carried);
            return;
        }
        // addItem() returns what did not fit, and that is dropped at the player's feet so nothing
        // is lost.
        for (final ItemStack leftover : player.getInventory().addItem(carried).values()) {
            player.getWorld().dropItem(player.getLocation(), leftover);
        }
    }

    /** Once the paged chest is open: which locked pages still hold items. */
    private void tellAboutPages(final Player player, final ChestHolder holder, final String name) {
        final PageSession session = holder.session;
        final List<Integer> locked = session.lockedWithItems();
        if (!locked.isEmpty()) {
            final String list = locked.stream().map(String::valueOf).collect(Collectors.joining(", "));
            // The last entry of the list is offered as the page count the player needs.
            final String needed = String.valueOf(locked.get(locked.size() - 1));
            message(player, "pages-locked", Map.of("locked", list,
                    "first", String.valueOf(locked.get(0)),
                    "needed", needed,
                    "allowed", String.valueOf(session.allowed)));
            // The log line comes once per owner per run. Players still get their message every
            // time.
            if (lockedLogged.add(session.owner)) {
                getLogger().info("Items of " + name + " wait on locked page(s) " + list
                        + " - they may use " + session.allowed + " page(s) now."
                        + " Nothing is lost: the pages stay in storage under 'pages'"
                        + " and are usable again with skenderchest.pages." + needed + ".");
            }
        }
        tellAboutPage(player, holder);
    }

    /** The note the navigation itself cannot convey: a locked page, or how to reach the others. */
    private void tellAboutPage(final Player player, final ChestHolder holder) {
        if (holder.locked) {
            message(player, "page-locked", Map.of("page", String.valueOf(holder.page),
                    "allowed", String.valueOf(holder.session.allowed)));
        } else if (holder.page == 1 && !holder.nav && holder.session.total() > 1) {
            final String pages = String.valueOf(holder.session.total());
            if (holder.session.own) {
                message(player, "pages-hint", Map.of("pages", pages));
            } else {
                message(player, "pages-hint-see", Map.of("pages", pages,
                        "player", ownerName(holder.owner, Bukkit.getPlayer(holder.owner))));
            }
        }
    }

    /** The command belonging to this chest, the way you would have to type it. */
    private static String pageCommand(final PageSession session, final String name) {
        return session.own ? "/ec" : "/ec see " + name;
    }

    /** As in messages: the name, never the UUID - also for offline players. */
    private static String ownerName(final UUID owner, final Player openFor) {
        // An offline player's name can be unknown, and then "?" is shown instead.
        String name = openFor != null
                ? openFor.getName()
                : Bukkit.getOfflinePlayer(owner).getName();
        return name == null ? "?" : name;
    }

    /** Checks the permission and tells the sender if it is missing. */
    boolean allowed(final CommandSender sender, final String node) {
        if (sender.hasPermission(node)) {
            return true;
        }
        message(sender, "no-permission");
        return false;
    }
}
