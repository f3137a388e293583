// Stand-in for a Minecraft server: loads one plug-in from its plugin.yml, keeps one world and its players,
// runs ticks, scheduled tasks and events, and does the host actions that the console and the tests call.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityDismountEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.inventory.InventoryPickupItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;
import org.yaml.snakeyaml.Yaml;

public final class StandinServer implements Server, PluginManager, BukkitScheduler {

    private record Handled(Listener listener, Method method, EventHandler how) {
    }

    private final class Task implements BukkitTask {
        final Runnable body;
        final long period;
        long due;
        boolean cancelled;

        Task(Runnable body, long delay, long period) {
            this.body = body;
            this.due = currentTick + Math.max(1, delay);
            this.period = period;
        }

        @Override
        public void cancel() { cancelled = true; }

        @Override
        public boolean isCancelled() { return cancelled; }
    }

    /** The console: every permission, its lines printed as they are. */
    public final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) { print(ChatColor.stripColor(message)); }

        @Override
        public boolean hasPermission(String permission) { return true; }

        @Override
        public String getName() { return "CONSOLE"; }
    };

    private final File root;
    private final ClassLoader loader;
    private final Consumer<String> out;
    private final World world = new World("world");
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final List<Handled> handlers = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    private final Map<NamespacedKey, Recipe> recipes = new LinkedHashMap<>();
    private final Logger logger;
    private Map<String, Object> description;
    private JavaPlugin plugin;
    private long currentTick;

    /**
     * @param root   the server's folder; the plug-in's data folder is root/plugins/NAME
     * @param loader where plugin.yml and the plug-in's classes are found
     * @param out    every line the server prints
     */
    public StandinServer(File root, ClassLoader loader, Consumer<String> out) {
        this.root = root;
        this.loader = loader;
        this.out = out;
        // The server's own log, which the YAML loader writes to as well; each new server takes it over.
        this.logger = Logger.getLogger("Minecraft");
        for (Handler h : logger.getHandlers()) logger.removeHandler(h);
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String cause = record.getThrown() == null ? "" : " " + record.getThrown();
                print("[" + record.getLevel() + "] " + record.getMessage() + cause);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        Bukkit.setServer(this);
    }

    public World world() { return world; }
    public JavaPlugin plugin() { return plugin; }
    public long currentTick() { return currentTick; }

    void print(String line) {
        out.accept(line);
    }

    // ---- the plug-in's life ---------------------------------------------------

    /** Reads plugin.yml, makes a fresh instance of its main class and enables it. */
    @SuppressWarnings("unchecked")
    public void enable() {
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalStateException("No plugin.yml");
            description = new Yaml().load(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            String name = (String) description.get("name");
            plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader)
                    .getDeclaredConstructor().newInstance();
            Logger pluginLog = Logger.getLogger("standin." + name + "." + System.identityHashCode(plugin));
            pluginLog.setParent(logger);
            plugin.init(name, new File(root, "plugins/" + name), this, pluginLog, loader);
            Map<String, Map<String, Object>> declared =
                    (Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of());
            declared.forEach((cmd, info) -> commands.put(cmd, new PluginCommand(cmd,
                    String.valueOf(info.get("usage")), plugin)));
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("Could not load the plug-in: " + e, e);
        }
        print("[INFO] Enabling " + plugin.getName() + " " + description.get("version"));
        try {
            plugin.onEnable();
        } catch (RuntimeException e) {
            logger.log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), e);
            disable();
        }
    }

    /** onDisable, then the plug-in's tasks, listeners and commands go. */
    public void disable() {
        if (plugin == null) return;
        print("[INFO] Disabling " + plugin.getName());
        try {
            plugin.onDisable();
        } catch (RuntimeException e) {
            logger.log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), e);
        }
        tasks.forEach(Task::cancel);
        tasks.clear();
        handlers.clear();
        commands.clear();
        plugin = null;
    }

    /** As the game's /reload: the world and players stay. */
    public void reload() {
        disable();
        enable();
    }

    // ---- Server ---------------------------------------------------------------------

    @Override
    public PluginManager getPluginManager() { return this; }

    @Override
    public BukkitScheduler getScheduler() { return this; }

    @Override
    public Player getPlayer(UUID id) {
        for (Player p : players.values()) {
            if (p.getUniqueId().equals(id)) return p;
        }
        return null;
    }

    @Override
    public Player getPlayerExact(String name) {
        Player p = players.get(name.toLowerCase(Locale.ROOT));
        // Unlike Bukkit, this stub also requires the same letter case. Bukkit's getPlayerExact
        // ignores case and only rules out partial-name matches; player(String) gives that
        // case-ignoring lookup here.
        return p != null && p.getName().equals(name) ? p : null;
    }

    /** The online player of this name, whatever its case, or null. */
    public Player player(String name) {
        return players.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public Collection<Player> getOnlinePlayers() { return new ArrayList<>(players.values()); }

    @Override
    public List<World> getWorlds() { return List.of(world); }

    @Override
    public PluginCommand getPluginCommand(String name) { return commands.get(name); }

    @Override
    public boolean addRecipe(Recipe recipe) {
        // This stub accepts only a ShapedRecipe, and any other recipe type fails this cast with a
        // ClassCastException. Bukkit's addRecipe also takes other kinds, such as shapeless and
        // furnace recipes.
        NamespacedKey key = ((ShapedRecipe) recipe).getKey();
        if (recipes.containsKey(key)) throw new IllegalStateException("Duplicate recipe ignored with ID " + key);
        recipes.put(key, recipe);
        return true;
    }

    @Override
    public boolean removeRecipe(NamespacedKey key) {
        return recipes.remove(key) != null;
    }

    public Collection<NamespacedKey> recipeKeys() {
        return List.copyOf(recipes.keySet());
    }

    // ---- events ---------------------------------------------------------------------

    @Override
    public void registerEvents(Listener listener, Plugin owner) {
        // getMethods() finds only public methods, and the owner argument is ignored. Bukkit also
        // registers non-public @EventHandler methods declared on the listener's own class, and
        // records the owning plug-in with each handler.
        for (Method m : listener.getClass().getMethods()) {
            EventHandler how = m.getAnnotation(EventHandler.class);
            if (how != null && m.getParameterCount() == 1 && Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                m.setAccessible(true);
                handlers.add(new Handled(listener, m, how));
            }
        }
    }

    /** Handlers run from LOWEST to MONITOR; ignoreCancelled ones skip a cancelled event; a throw is logged. */
    @Override
    public void callEvent(Event event) {
        List<Handled> fit = new ArrayList<>();
        for (Handled h : handlers) {
            if (h.method.getParameterTypes()[0].isInstance(event)) fit.add(h);
        }
        fit.sort(Comparator.comparing(h -> h.how.priority()));
        for (Handled h : fit) {
            if (h.how.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException e) {
                logger.log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName()
                        + " to " + h.listener.getClass().getSimpleName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The listeners registered now, each once. */
    public List<Listener> listeners() {
        return handlers.stream().map(Handled::listener).distinct().toList();
    }

    /** Fires the event and tells whether it went through. */
    public boolean fire(Event event) {
        callEvent(event);
        return !(event instanceof Cancellable c && c.isCancelled());
    }

    // ---- scheduler and ticks ---------------------------------------------------

    @Override
    public BukkitTask runTask(Plugin owner, Runnable task) {
        // The owner is never checked here. Bukkit's scheduler rejects a null plug-in or one that
        // is not enabled by throwing.
        return runTaskLater(owner, task, 1);
    }

    @Override
    public BukkitTask runTaskLater(Plugin owner, Runnable task, long delay) {
        return schedule(new Task(task, delay, 0));
    }

    @Override
    public BukkitTask runTaskTimer(Plugin owner, Runnable task, long delay, long period) {
        return schedule(new Task(task, delay, Math.max(1, period)));
    }

    private Task schedule(Task task) {
        tasks.add(task);
        return task;
    }

    /** Runs n ticks: scheduled tasks, then effect and fire countdowns, then moving projectiles. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            currentTick++;
            for (Task t : new ArrayList<>(tasks)) {
                if (t.cancelled || t.due > currentTick) continue;
                try {
                    t.body.run();
                } catch (RuntimeException e) {
                    logger.log(Level.WARNING, "A task threw an exception", e);
                }
                if (t.period > 0) t.due += t.period;
                else t.cancel();
            }
            tasks.removeIf(t -> t.cancelled);
            players.values().forEach(Player::countDown);
            for (Projectile p : world.getEntitiesByClass(Projectile.class)) fly(p);
        }
    }

    /** Moves a projectile by its velocity; the first block or player (not its shooter) on the way is hit. */
    private void fly(Projectile p) {
        if (!p.isValid()) return;
        Vector v = p.getVelocity();
        if (p.hasGravity()) {
            v = new Vector(v.getX(), v.getY() - 0.03, v.getZ());
            p.setVelocity(v);
        }
        Location from = p.getLocation();
        double length = v.length();
        if (length == 0) return;
        RayTraceResult blockHit = world.rayTraceBlocks(from, v, length, FluidCollisionMode.NEVER, true);
        double best = blockHit == null ? Double.MAX_VALUE : blockHit.getHitPosition().clone()
                .add(from.toVector().multiply(-1)).length() / length;
        Player hitPlayer = null;
        for (Player target : players.values()) {
            if (target == p.getShooter() || target.getGameMode() == GameMode.SPECTATOR) continue;
            double t = entryTime(from, v, target.getLocation());
            if (t >= 0 && t < best) {
                best = t;
                hitPlayer = target;
            }
        }
        if (hitPlayer == null && blockHit == null) {
            p.teleport(from.add(v.getX(), v.getY(), v.getZ()));
            return;
        }
        p.teleport(from.clone().add(v.getX() * best, v.getY() * best, v.getZ() * best));
        ProjectileHitEvent hit = hitPlayer != null
                ? new ProjectileHitEvent(p, hitPlayer, null, null)
                : new ProjectileHitEvent(p, null, blockHit.getHitBlock(), blockHit.getHitBlockFace());
        if (fire(hit)) {
            p.remove();
        } else if (p.isValid()) {
            p.teleport(from.add(v.getX(), v.getY(), v.getZ()));
        }
    }

    /** Where along the move (0 to 1) it enters a player's box 0.6 wide and 1.8 high; -1 if it misses or starts inside. */
    private static double entryTime(Location from, Vector v, Location feet) {
        double[] start = {from.getX(), from.getY(), from.getZ()};
        double[] move = {v.getX(), v.getY(), v.getZ()};
        double[] min = {feet.getX() - 0.3, feet.getY(), feet.getZ() - 0.3};
        double[] max = {feet.getX() + 0.3, feet.getY() + 1.8, feet.getZ() + 0.3};
        double enter = 0;
        double leave = 1;
        boolean inside = true;
        for (int i = 0; i < 3; i++) {
            inside &= start[i] > min[i] && start[i] < max[i];
            if (move[i] == 0) {
                if (start[i] < min[i] || start[i] > max[i]) return -1;
                continue;
            }
            double a = (min[i] - start[i]) / move[i];
            double b = (max[i] - start[i]) / move[i];
            enter = Math.max(enter, Math.min(a, b));
            leave = Math.min(leave, Math.max(a, b));
        }
        return inside || enter > leave ? -1 : enter;
    }

    // ---- players ----------------------------------------------------------------------

    /** A player joins at 0.5 64 0.5 in survival; the UUID comes from the name, as an offline-mode server makes it. */
    @SuppressWarnings("unchecked")
    public Player join(String name, boolean op) {
        if (player(name) != null) return player(name);
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        Map<String, Map<String, Object>> perms = description == null ? Map.of()
                : (Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of());
        Player p = new Player(name, id, new Location(world, 0.5, 64, 0.5), this::print,
                perm -> perms.containsKey(perm) ? String.valueOf(perms.get(perm).get("default")) : null);
        p.setOp(op);
        players.put(name.toLowerCase(Locale.ROOT), world.add(p));
        print(name + " joined the game");
        callEvent(new PlayerJoinEvent(p));
        return p;
    }

    public void quit(Player p) {
        callEvent(new PlayerQuitEvent(p));
        if (p.getVehicle() != null) p.getVehicle().removePassenger(p);
        p.setOnline(false);
        players.remove(p.getName().toLowerCase(Locale.ROOT));
        world.removeEntity(p);
        print(p.getName() + " left the game");
    }

    /** Types a command line as this sender; an unknown command says so. */
    public void command(CommandSender sender, String line) {
        String[] words = line.replaceFirst("^/", "").split(" ");
        PluginCommand cmd = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (cmd == null || cmd.getExecutor() == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        String[] args = java.util.Arrays.copyOfRange(words, 1, words.length);
        try {
            if (!cmd.getExecutor().onCommand(sender, cmd, words[0], args)) sender.sendMessage(cmd.getUsage());
        } catch (RuntimeException e) {
            logger.log(Level.SEVERE, "Unhandled exception executing command '" + line + "'", e);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
    }

    /** What completion offers for a partial command line; the last word may be empty. */
    public List<String> tab(CommandSender sender, String line) {
        String[] words = line.replaceFirst("^/", "").split(" ", -1);
        PluginCommand cmd = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (cmd == null || cmd.getTabCompleter() == null || words.length < 2) return List.of();
        return cmd.getTabCompleter().onTabComplete(sender, cmd, words[0],
                java.util.Arrays.copyOfRange(words, 1, words.length));
    }

    /** Health goes down; at 0 the player dies. */
    public void damage(Player p, double amount) {
        if (p.isDead()) return;
        p.setHealth(Math.max(0, p.getHealth() - amount));
        if (p.isDead()) {
            print(p.getName() + " died");
            callEvent(new PlayerDeathEvent(p));
        }
    }

    /** A rider gets off (EntityDismountEvent); anyone else crouches or stands up. */
    public void sneak(Player p) {
        Entity vehicle = p.getVehicle();
        if (vehicle == null) {
            p.setSneaking(!p.isSneaking());
        } else if (fire(new EntityDismountEvent(p, vehicle))) {
            vehicle.removePassenger(p);
        }
    }

    /** A plain armour stand at the player, who rides it. */
    public Entity ride(Player p) {
        Entity stand = world.spawn(p.getLocation(), ArmorStand.class);
        stand.addPassenger(p);
        return stand;
    }

    // ---- blocks -------------------------------------------------------------------

    /** The main-hand item becomes the block; cancelled, the block goes back; else one is used up unless in creative. */
    public boolean place(Player p, Block block) {
        ItemStack hand = p.getInventory().getItemInMainHand();
        if (!hand.getType().isBlock() || hand.getType() == Material.AIR) return false;
        BlockData before = block.getBlockData();
        block.setType(hand.getType());
        if (!fire(new BlockPlaceEvent(block, hand, p))) {
            block.setBlockData(before);
            return false;
        }
        if (p.getGameMode() != GameMode.CREATIVE) {
            hand.setAmount(hand.getAmount() - 1);
            p.getInventory().setItemInMainHand(hand);
        }
        return true;
    }

    /** Unless cancelled the block becomes air and, in survival with drops on, drops as an item. */
    public boolean breakBlock(Player p, Block block) {
        BlockBreakEvent event = new BlockBreakEvent(block, p);
        if (!fire(event)) return false;
        Material type = block.getType();
        block.setType(Material.AIR);
        if (p.getGameMode() == GameMode.SURVIVAL && event.isDropItems() && type != Material.AIR) {
            world.dropItemNaturally(block.getLocation().add(0.5, 0.5, 0.5), new ItemStack(type));
        }
        return true;
    }

    /** The non-air blocks within radius go, except those the handlers take out of the list. */
    public void explode(Location at, double radius, boolean byBlock) {
        List<Block> blocks = new ArrayList<>();
        int r = (int) Math.ceil(radius);
        for (int x = -r; x <= r; x++) {
            for (int y = -r; y <= r; y++) {
                for (int z = -r; z <= r; z++) {
                    Block b = world.getBlockAt(at.getBlockX() + x, at.getBlockY() + y, at.getBlockZ() + z);
                    if (b.getType() != Material.AIR && x * x + y * y + z * z <= radius * radius) blocks.add(b);
                }
            }
        }
        Event event = byBlock ? new BlockExplodeEvent(at.getBlock(), blocks) : new EntityExplodeEvent(null, blocks);
        if (fire(event)) blocks.forEach(b -> b.setType(Material.AIR));
    }

    /** An entity such as an enderman turns a block into another. */
    public boolean entityChange(Block block, Material to) {
        if (!fire(new EntityChangeBlockEvent(null, block, to))) return false;
        block.setType(to);
        return true;
    }

    /** A hopper moves one item from one block's inventory to another's, unless cancelled. */
    public boolean moveItem(Block from, Block to) {
        Inventory source = world.inventoryAt(from.getX(), from.getY(), from.getZ());
        Inventory destination = world.inventoryAt(to.getX(), to.getY(), to.getZ());
        if (source == null || destination == null) return false;
        for (int i = 0; i < source.getSize(); i++) {
            ItemStack stack = source.getItem(i);
            if (stack == null) continue;
            ItemStack one = stack.clone();
            one.setAmount(1);
            if (!fire(new InventoryMoveItemEvent(source, one, destination))) return false;
            stack.setAmount(stack.getAmount() - 1);
            source.setItem(i, stack);
            destination.addItem(one);
            return true;
        }
        return false;
    }

    /** A hopper takes in a dropped item lying on top of it, unless cancelled. */
    public boolean pickup(Block hopper) {
        Inventory inventory = world.inventoryAt(hopper.getX(), hopper.getY(), hopper.getZ());
        for (Item item : world.getEntitiesByClass(Item.class)) {
            Location l = item.getLocation();
            if (inventory == null || l.getBlockX() != hopper.getX() || l.getBlockZ() != hopper.getZ()
                    || l.getBlockY() != hopper.getY() + 1) continue;
            if (!fire(new InventoryPickupItemEvent(inventory, item))) return false;
            inventory.addItem(item.getItemStack());
            item.remove();
            return true;
        }
        return false;
    }

    /** Unloads a chunk (ChunkUnloadEvent) or loads it (ChunkLoadEvent, then EntitiesLoadEvent). */
    public void setChunkLoaded(int cx, int cz, boolean loaded) {
        Chunk chunk = world.getChunkAt(cx, cz);
        if (!loaded) {
            callEvent(new ChunkUnloadEvent(chunk));
            world.setChunkLoaded(cx, cz, false);
            return;
        }
        world.setChunkLoaded(cx, cz, true);
        callEvent(new ChunkLoadEvent(chunk));
        List<Entity> inside = new ArrayList<>();
        for (Entity e : world.getEntities()) {
            if (e.getLocation().getBlockX() >> 4 == cx && e.getLocation().getBlockZ() >> 4 == cz) inside.add(e);
        }
        callEvent(new EntitiesLoadEvent(chunk, inside));
    }

    // ---- using items ------------------------------------------------------------------

    /**
     * A right-click on a block, or into the air when block is null: PlayerInteractEvent for the main hand,
     * then for the off hand. An interactable block opens when the main-hand event went through.
     */
    public void use(Player p, Block block) {
        Action action = block == null ? Action.RIGHT_CLICK_AIR : Action.RIGHT_CLICK_BLOCK;
        ItemStack main = p.getInventory().getItemInMainHand();
        PlayerInteractEvent first = new PlayerInteractEvent(p, action, main.getType() == Material.AIR ? null : main,
                block, EquipmentSlot.HAND);
        boolean opened = fire(first) && block != null && block.getType().isInteractable() && !p.isSneaking();
        ItemStack off = p.getInventory().getItemInOffHand();
        fire(new PlayerInteractEvent(p, action, off.getType() == Material.AIR ? null : off, block, EquipmentSlot.OFF_HAND));
        if (opened) print("[" + p.getName() + " opens " + block.getType().name().toLowerCase(Locale.ROOT) + "]");
    }

    /** Matches a 3 by 3 grid (null for an empty cell) against the shaped recipes; the result goes to the player. */
    public ItemStack craft(Player p, Material[][] grid) {
        for (Recipe recipe : recipes.values()) {
            ShapedRecipe shaped = (ShapedRecipe) recipe;
            if (!matches(shaped, grid)) continue;
            ItemStack result = shaped.getResult();
            p.getInventory().addItem(result.clone()).values()
                    .forEach(rest -> world.dropItem(p.getLocation(), rest));
            return result;
        }
        return null;
    }

    /** A shape smaller than the grid fits anywhere in it, with every other cell empty. */
    private static boolean matches(ShapedRecipe recipe, Material[][] grid) {
        String[] shape = recipe.getShape();
        int width = 0;
        for (String row : shape) width = Math.max(width, row.length());
        for (int top = 0; top + shape.length <= 3; top++) {
            for (int left = 0; left + width <= 3; left++) {
                boolean fits = true;
                for (int r = 0; r < 3 && fits; r++) {
                    for (int c = 0; c < 3 && fits; c++) {
                        int sr = r - top;
                        int sc = c - left;
                        char ch = sr >= 0 && sr < shape.length && sc >= 0 && sc < shape[sr].length()
                                ? shape[sr].charAt(sc) : ' ';
                        fits = recipe.ingredient(ch) == grid[r][c];
                    }
                }
                if (fits) return true;
            }
        }
        return false;
    }
}
