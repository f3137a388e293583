package com.syvilix.comfycourtesy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.scheduler.BukkitTask;

/**
 * Finds the sauna and hot tub around each registered blast furnace heater,
 * applies their effects to players inside, and handles the steam, the
 * afterglow and loyly.
 *
 * Runs one pass a second (see tick()); every pass scans each heater that has
 * players nearby again, so a broken or restored wall shows up right away.
 */
final class SpaManager implements Listener, HeatSessions.Callbacks {

    private final ComfyPlugin plugin;

    /** What a scan of a heater found. */
    record Spa(SpaScanner.Room room, SpaScanner.Pool pool) {
        /**
         * The room or pool is null when that kind of spa is turned off in the settings, so each
         * check looks for null before asking ok().
         */
        boolean roomOn() { return room != null && room.ok(); }
        boolean tubOn() { return pool != null && pool.ok(); }
        boolean active() { return roomOn() || tubOn(); }
        /** Inside the room */
        boolean inRoom(Player p) { return roomOn() && touches(room.cells(), p); }
        /** In the tub's water */
        boolean inTub(Player p) { return tubOn() && touches(pool.cells(), p); }
        /** Inside or in the tub */
        boolean contains(Player p) { return inRoom(p) || inTub(p); }
    }

    private final HeatSessions sessions = new HeatSessions();
    /** heater key -> second water can be poured on it again */
    private final Map<String, Long> loylyReady = new HashMap<>();
    /** heater key -> second a loyly is still surging for */
    private final Map<String, Long> loylySurgeUntil = new HashMap<>();
    /** Keys we warned about, so a stuck heater doesn't spam the log */
    private final Set<String> warned = new HashSet<>();
    /** Whole seconds since the manager started */
    private long second;
    private BukkitTask task;

    private static final int REFRESH_BELOW_TICKS = 30;

    SpaManager(ComfyPlugin plugin) {
        this.plugin = plugin;
    }

    void start() {
        // The first pass runs after 40 ticks, then one pass every 20 ticks (once a second at the
        // normal tick rate). Every duration counted in "second" is really a count of passes.
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 40L, 20L);
    }

    void shutdown() {
        if (task != null) { task.cancel(); task = null; }
        sessions.clear();
    }

    int heatSeconds(UUID id) {
        return sessions.seconds(id);
    }

    // One pass

    void tick() {
        // The counter goes up before any check, so a cooldown stored as second + n runs out
        // exactly n passes later.
        second++;
        Settings s = plugin.settings();
        // Holds every player inside any spa this pass. A player in two spas at once is still
        // counted only once when the sessions advance.
        Set<UUID> heated = new HashSet<>();

        for (Block b : plugin.registry().heaters()) {
            try {
                // A registry entry whose block is no longer a heater is dropped along with its
                // cooldowns and its warning flag.
                if (!plugin.isHeater(b)) {
                    plugin.registry().removeHeater(b);
                    forgetHeater(b);
                    continue;
                }
                Location mid = Fx.center(b, 0.5);
                List<Player> near = plugin.fx().playersNear(mid, 24);
                if (near.isEmpty()) continue; // nobody close: no scan, no particles

                Spa spa = scan(b);
                // A heater with neither a working room nor a working tub gets no steam and gives
                // no effects.
                if (!spa.active()) continue;

                steam(b, spa);

                for (Player p : near) {
                    // Dead players, spectators and players without the permission get no effects
                    // and do not count toward a session.
                    if (p.isDead() || p.getGameMode() == GameMode.SPECTATOR) continue;
                    if (!p.hasPermission(ComfyPlugin.USE_PERMISSION)) continue;
                    boolean inRoom = spa.inRoom(p);
                    boolean inTub = spa.inTub(p);
                    if (!inRoom && !inTub) continue;
                    heated.add(p.getUniqueId());
                    // A player in both the room and the tub gets both sets of effects.
                    if (inRoom) applyInside(p, s.saunaEffects);
                    if (inTub) applyInside(p, s.tubEffects);
                }
            } catch (RuntimeException e) {
                // Set.add returns false for a key already present, so each heater logs only one
                // warning until forgetHeater clears its key.
                if (warned.add(ComfyPlugin.key(b))) {
                    plugin.getLogger().warning("A spa heater at " + b.getX() + " " + b.getY() + " "
                            + b.getZ() + " hit a problem: " + e);
                }
            }
        }

        // The sessions advance once, after every heater has been checked, with the full set of
        // heated players.
        sessions.tick(heated, s.sessionCapSeconds(), this);
    }

    /** Find what a heater is set into */
    Spa scan(Block heater) {
        Settings s = plugin.settings();
        WorldProbe probe = new WorldProbe(heater.getWorld());
        SpaScanner.Room room = s.saunaEnabled
                ? SpaScanner.room(probe, heater.getX(), heater.getY(), heater.getZ(),
                s.saunaMinVolume, s.saunaMaxVolume, s.saunaWoodPercent)
                : null;
        SpaScanner.Pool pool = s.tubEnabled
                ? SpaScanner.pool(probe, heater.getX(), heater.getY(), heater.getZ(), s.tubMaxWater)
                : null;
        return new Spa(room, pool);
    }

    /**
     * Tops up one environment's effects for a player inside it. An effect is
     * renewed for 100 ticks once the current one is weaker or has 30 ticks or
     * less left.
     */
    private void applyInside(Player player, List<Settings.Effect> effects) {
        for (Settings.Effect e : effects) {
            PotionEffect current = player.getPotionEffect(e.type());
            // A negative duration is an infinite effect. A stronger effect is left alone, and so
            // is an equal one with more than 30 ticks left.
            if (current != null && current.getAmplifier() >= e.amplifier()
                    && (current.getDuration() < 0 || current.getDuration() > REFRESH_BELOW_TICKS)) {
                continue; // kept topped up already
            }
            // The effect lasts 100 ticks and passes come every 20, so renewal happens at 20 ticks
            // left (100, 80, 60, 40 are kept, then 20 is renewed). The effect does not lapse while
            // the player stays. Flags: ambient, no particles, icon shown.
            player.addPotionEffect(new PotionEffect(e.type(), 100, e.amplifier(), true, false, true));
        }
    }

    /** Drop whatever was remembered about a heater */
    void forgetHeater(Block b) {
        String key = ComfyPlugin.key(b);
        loylyReady.remove(key);
        loylySurgeUntil.remove(key);
        warned.remove(key);
    }

    // Steam

    /**
     * Puffs of smoke rising from random spots in the room, bubbles and mist
     * over the tub's water, and the odd sound; more of it while a loyly is
     * surging.
     */
    private void steam(Block b, Spa spa) {
        ThreadLocalRandom r = ThreadLocalRandom.current();
        Fx fx = plugin.fx();
        World world = b.getWorld();
        String key = ComfyPlugin.key(b);
        // With no surge ever recorded the default of 0 is never above the counter, so the heater
        // is not surging.
        boolean surging = second < loylySurgeUntil.getOrDefault(key, 0L);

        Location mid = Fx.center(b, 0.5);
        // In the room: wisps rising from scattered spots.
        if (spa.roomOn()) {
            long[] cells = spa.room().list();
            // One puff per 30 room cells, at least one. For example 90 cells give 3 tries, or 12
            // while surging; each try still has to pass the chance roll.
            int base = Math.max(1, cells.length / 30); // bigger room, a little more
            int puffs = surging ? base * 4 : base;
            double chance = surging ? 0.9 : 0.6;
            for (int i = 0; i < puffs; i++) {
                if (r.nextDouble() >= chance) continue;
                long cell = cells[r.nextInt(cells.length)];
                fx.rise(spot(world, cell, 0.1, 0.6), Particle.CAMPFIRE_COSY_SMOKE, 0.07);
            }
            // A crackle on about one pass in eight.
            if (r.nextInt(8) == 0) fx.sound(mid, "block.campfire.crackle", 0.25f, 0.9f);
        }
        // Over the tub: bubbles and mist off random patches of the water.
        if (spa.tubOn()) {
            long[] top = spa.pool().surface();
            // An empty surface leaves nothing to pick a random cell from.
            if (top.length > 0) {
                long cell = top[r.nextInt(top.length)];
                fx.particle(spot(world, cell, 0.9, 0.0), Particle.BUBBLE_POP,
                        3, 0.25, 0.05, 0.25, 0.0);
                if (r.nextDouble() < (surging ? 0.9 : 0.5)) {
                    long other = top[r.nextInt(top.length)];
                    fx.rise(spot(world, other, 1.05, 0.0), Particle.CAMPFIRE_COSY_SMOKE, 0.06);
                }
                if (r.nextInt(8) == 0) {
                    fx.sound(spot(world, cell, 0.9, 0.0), "block.bubble_column.upwards_ambient", 0.3f, 1.2f);
                }
            }
        }
    }

    /**
     * A random point near the middle of a cell, lifted by height plus up to
     * heightJitter.
     */
    private static Location spot(World world, long cell, double height, double heightJitter) {
        ThreadLocalRandom r = ThreadLocalRandom.current();
        // The 0.2 to 0.8 offset keeps particles away from the block's edges, so they don't appear
        // inside neighbouring walls.
        double x = SpaScanner.unpackX(cell) + 0.2 + r.nextDouble() * 0.6;
        double y = SpaScanner.unpackY(cell) + height
                + (heightJitter > 0 ? r.nextDouble() * heightJitter : 0);
        double z = SpaScanner.unpackZ(cell) + 0.2 + r.nextDouble() * 0.6;
        return new Location(world, x, y, z);
    }

    // HeatSessions.Callbacks: the warm glow

    @Override
    public void started(UUID id) {
        Player p = Bukkit.getPlayer(id);
        if (p != null) plugin.fx().actionBar(p, "&6Nice and warm in here. &7Stay a while for a warm glow.");
    }

    @Override
    public void ended(UUID id, int seconds) {
        Player p = Bukkit.getPlayer(id);
        // Nothing is awarded to a player who is offline or dead.
        if (p == null || p.isDead()) return;

        Settings s = plugin.settings();
        // Sessions under 5 seconds end silently, so walking through a spa does not show a message.
        if (seconds >= s.afterglowMinSeconds) {
            awardAfterglow(p, seconds);
        } else if (seconds >= 5) {
            plugin.fx().actionBar(p, "&7Not quite long enough for a warm glow. Try "
                    + s.afterglowMinSeconds + " seconds.");
        }
    }

    private void awardAfterglow(Player p, int seconds) {
        Settings s = plugin.settings();
        // Math.round returns a long, hence the cast after the cap. For example 300 seconds at
        // ratio 0.5 gives 150, unless afterglowMaxSeconds is lower.
        int glow = (int) Math.min(s.afterglowMaxSeconds, Math.round(seconds * s.afterglowRatio));
        if (glow <= 0 || s.afterglowEffects.isEmpty()) return;

        List<String> names = new ArrayList<>();
        for (Settings.Effect e : s.afterglowEffects) {
            // Effect durations are in ticks, so 20 ticks for each glow second. Unlike the in-spa
            // effects, these show particles.
            p.addPotionEffect(new PotionEffect(e.type(), glow * 20, e.amplifier(), false, true, true));
            names.add(e.label());
        }
        plugin.fx().actionBar(p, "&6Warm glow! &7" + String.join(" & ", names) + " for " + clock(glow));
        plugin.fx().soundTo(p, "block.amethyst_block.chime", 0.7f, 1.3f);
        plugin.fx().particle(p.getEyeLocation().add(0, 0.3, 0), Particle.HAPPY_VILLAGER,
                8, 0.4, 0.3, 0.4, 0.0);
    }

    /** Seconds as m:ss */
    static String clock(int seconds) {
        // For example 125 becomes "2:05". Locale.ROOT keeps the digits ASCII.
        return (seconds / 60) + ":" + String.format(Locale.ROOT, "%02d", seconds % 60);
    }

    // Cleanup

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        sessions.drop(event.getPlayer().getUniqueId());
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent event) {
        sessions.drop(event.getEntity().getUniqueId());
    }

    // Water on the stones: loyly

    /**
     * Right-click the heater: with a water bucket (and loyly enabled) this
     * pours water on the stones, otherwise it reports what the heater found.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        Block b = event.getClickedBlock();
        // The cheap material check runs before the registry lookup.
        if (b == null || b.getType() != Material.BLAST_FURNACE || !plugin.isHeater(b)) return;

        Player p = event.getPlayer();
        ItemStack held = event.getItem();
        // Sneaking with a block in hand lets the player build against the heater.
        if (p.isSneaking() && held != null && held.getType().isBlock()) return;

        // Our heater: nothing else should act on a right-click here.
        event.setCancelled(true);
        if (event.getHand() != EquipmentSlot.HAND) return; // the off hand fires its own event; handle the main hand only
        if (!p.hasPermission(ComfyPlugin.USE_PERMISSION)) {
            plugin.tell(p, "&cYou are not allowed to use this.");
            return;
        }

        // One scan serves both the pour and the report.
        Spa spa = scan(b);
        // event.getItem() is the main-hand item here, because off-hand events returned above.
        if (held != null && held.getType() == Material.WATER_BUCKET && plugin.settings().loylyEnabled) {
            pour(p, b, spa);
        } else {
            report(p, spa);
        }
    }

    private void pour(Player p, Block heater, Spa spa) {
        Settings s = plugin.settings();
        Fx fx = plugin.fx();

        if (!spa.active()) {
            plugin.tell(p, "&7The stones aren't hot yet. Right-click the heater without the bucket to see why.");
            return;
        }
        String key = ComfyPlugin.key(heater);
        // The cooldown is per heater, not per player.
        if (second < loylyReady.getOrDefault(key, 0L)) {
            fx.actionBar(p, "&7The stones are still steaming. Give them a moment.");
            return;
        }
        // The cooldown and the 6-pass surge start before any effects, so a second pour in the same
        // pass is refused.
        loylyReady.put(key, second + s.loylyCooldownSeconds);
        loylySurgeUntil.put(key, second + 6);

        // The water is used up; creative players keep their bucket full.
        if (p.getGameMode() != GameMode.CREATIVE) {
            p.getInventory().setItemInMainHand(new ItemStack(Material.BUCKET));
        }

        Location at = Fx.center(heater, 0.6);
        fx.sound(at, "block.fire.extinguish", 0.8f, 0.8f);
        fx.particle(at, Particle.CLOUD, 10, 0.4, 0.3, 0.4, 0.02);

        // A gust of steam through the room and over the tub.
        World world = heater.getWorld();
        ThreadLocalRandom r = ThreadLocalRandom.current();
        if (spa.roomOn()) {
            long[] cells = spa.room().list();
            // The gust is clamped to 4..24 puffs: 6 cells give 4, 30 give 10, and 90 give 24.
            int count = Math.min(24, Math.max(4, cells.length / 3));
            for (int i = 0; i < count; i++) {
                long cell = cells[r.nextInt(cells.length)];
                fx.rise(spot(world, cell, 0.1, 0.8), Particle.CAMPFIRE_COSY_SMOKE, 0.09);
            }
        }
        if (spa.tubOn() && spa.pool().surface().length > 0) {
            long[] top = spa.pool().surface();
            for (int i = 0; i < 8; i++) {
                fx.rise(spot(world, top[r.nextInt(top.length)], 1.05, 0.0),
                        Particle.CAMPFIRE_COSY_SMOKE, 0.09);
            }
        }

        // Everyone inside the spa gets the bonus, the pourer included if inside. Nobody outside it
        // does.
        for (Player other : fx.playersNear(at, 24)) {
            if (!spa.contains(other)) continue;
            sessions.bonus(other.getUniqueId(), s.loylyBonusSeconds, s.sessionCapSeconds());
            fx.actionBar(other, "&6Steam! &7The heat builds.");
        }
    }

    /**
     * Tell the player what's true of the heater's sauna and tub right now.
     */
    private void report(Player p, Spa spa) {
        Settings s = plugin.settings();
        List<String> lines = new ArrayList<>();

        // A null room means the sauna is off; each status gets its own line.
        if (s.saunaEnabled && spa.room() != null) {
            SpaScanner.Room r = spa.room();
            switch (r.status()) {
                case OK -> lines.add("&6Sauna: &aready &7(" + r.volume() + " blocks of space, "
                        + r.woodPercent() + "% wood)");
                case NOT_WOODEN -> lines.add("&6Sauna: &cthe walls are only " + r.woodPercent()
                        + "% wood, it needs " + s.saunaWoodPercent + "%.");
                case TOO_SMALL -> lines.add("&6Sauna: &cthe room is too small (" + r.volume()
                        + " blocks, it needs " + s.saunaMinVolume + ").");
                case LEAKS -> lines.add("&6Sauna: &cthe room isn't sealed, or it's bigger than "
                        + s.saunaMaxVolume + " blocks. Plug the gaps.");
                case NO_SPACE -> lines.add("&6Sauna: &cthere's no free space next to the heater.");
            }
        }
        if (s.tubEnabled && spa.pool() != null) {
            SpaScanner.Pool pool = spa.pool();
            if (pool.ok()) {
                lines.add("&6Hot tub: &aready &7(" + pool.size() + " blocks of water)");
            } else if (pool.tooBig()) {
                lines.add("&6Hot tub: &cthat's too much water (over " + s.tubMaxWater + " blocks).");
            }
        }

        if (!spa.active()) {
            lines.add("&7Put the heater inside a sealed, mostly wooden room, or against a small pool of water.");
        } else if (s.loylyEnabled) {
            lines.add("&7Right-click with a water bucket for a burst of steam.");
        }
        for (String line : lines) plugin.tell(p, line);
    }

    // Wood and touching

    /**
     * Does this block count toward the wooden walls? Every wooden family,
     * however it's cut, plus bamboo blocks and barrels.
     */
    static boolean isWood(Material m) {
        return Tag.PLANKS.isTagged(m) || Tag.LOGS.isTagged(m)
                || Tag.WOODEN_STAIRS.isTagged(m) || Tag.WOODEN_SLABS.isTagged(m)
                || Tag.WOODEN_DOORS.isTagged(m) || Tag.WOODEN_TRAPDOORS.isTagged(m)
                || Tag.WOODEN_FENCES.isTagged(m) || Tag.WOODEN_BUTTONS.isTagged(m)
                || m == Material.BAMBOO_BLOCK || m == Material.STRIPPED_BAMBOO_BLOCK
                || m == Material.BAMBOO_MOSAIC
                || m == Material.BARREL;
    }

    /**
     * Is the player's feet block, the block above it, or the eye block one of
     * the cells?
     */
    private static boolean touches(Set<Long> cells, Player p) {
        // The feet block, the block above it and the eye block are all checked, so a player counts
        // whether standing, crouching or swimming.
        Location feet = p.getLocation();
        Location eyes = p.getEyeLocation();
        int x = feet.getBlockX();
        int y = feet.getBlockY();
        int z = feet.getBlockZ();
        return cells.contains(SpaScanner.pack(x, y, z))
                || cells.contains(SpaScanner.pack(x, y + 1, z))
                || cells.contains(SpaScanner.pack(eyes.getBlockX(), eyes.getBlockY(), eyes.getBlockZ()));
    }

    /** WorldProbe: the scanner never touches the server directly. */
    private static final class WorldProbe implements SpaScanner.Probe {
        private final World world;

        WorldProbe(World world) {
            this.world = world;
        }

        @Override
        public boolean open(int x, int y, int z) {
            // Unloaded space counts as open, so a room that reaches into an unloaded chunk floods
            // past maxVolume and reports LEAKS. The chunk check comes before the height check.
            if (!world.isChunkLoaded(x >> 4, z >> 4)) return true;
            // Outside the world's build height acts as a wall.
            if (y < world.getMinHeight() || y >= world.getMaxHeight()) return false;
            Block b = world.getBlockAt(x, y, z);
            // Liquids are not room space, so water stays out of the sauna and belongs only to the
            // tub scan.
            return b.isPassable() && !b.isLiquid();
        }

        @Override
        public boolean wood(int x, int y, int z) {
            // Unloaded blocks never count as wood or water.
            if (!world.isChunkLoaded(x >> 4, z >> 4)) return false;
            return isWood(world.getBlockAt(x, y, z).getType());
        }

        @Override
        public boolean water(int x, int y, int z) {
            if (!world.isChunkLoaded(x >> 4, z >> 4)) return false;
            return world.getBlockAt(x, y, z).getType() == Material.WATER;
        }
    }
}
