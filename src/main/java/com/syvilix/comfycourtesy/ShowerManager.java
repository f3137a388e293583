/*
 * Runs shower heads, which are hoppers the plugin recognises as such. A right-click opens or
 * closes a head, and each open head is stored as a Run keyed by ComfyPlugin.key. A repeating task
 * started by start() advances a private tick clock, shuts off heads that are unloaded, gone, over
 * their time limit, unattended or blocked, draws each remaining stream and gathers the players
 * standing in it. soak() then builds up each player's rinse time and, once it reaches the
 * configured length, clears effects, grants buffs and starts a cooldown. shutdown() cancels the
 * task and clears all maps.
 */
package com.syvilix.comfycourtesy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;

/** The shower: right-click a shower head, stand in the stream, come out clean. */
final class ShowerManager implements Listener {

    // How often we look at things (server ticks).
    private static final int PERIOD = 4;
    // Longest stream drawn below the head.
    private static final int MAX_DROP = 8;
    // No player within reach for this long and an unattended shower quietly shuts off.
    private static final long IDLE_TICKS = 100;

    /**
     * One open head: its block, the clock time it opened (used for the run limit and the sound
     * cadence), and the last time a player was within 16 blocks.
     */
    private static final class Run {
        final Block block;
        final long startedAt;
        long lastNear;

        Run(Block block, long now) {
            this.block = block;
            this.startedAt = now;
            this.lastNear = now;
        }
    }

    private final ComfyPlugin plugin;
    /**
     * One entry per head key, so toggle() finds an existing Run before it could add a second.
     */
    private final Map<String, Run> runs = new HashMap<>();

    /** Ticks standing in the water, per shower-goer. */
    private final Map<UUID, Integer> rinse = new HashMap<>();
    /** Earliest time (plugin clock) a player can be freshly cleansed again. */
    private final Map<UUID, Long> rinseReady = new HashMap<>();
    /**
     * Clock time of each player's last "already fresh" hint, so the hint shows at most once per
     * 200 ticks.
     */
    private final Map<UUID, Long> lastHint = new HashMap<>();

    /**
     * Counts in server ticks from this manager's first tick, not world time, and only tick()
     * advances it, in steps of PERIOD.
     */
    private long now;
    private BukkitTask task;

    ShowerManager(ComfyPlugin plugin) {
        this.plugin = plugin;
    }

    void start() {
        // The first check comes after 20 ticks, then one every PERIOD ticks.
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 20L, PERIOD);
    }

    void shutdown() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        runs.clear();
        rinse.clear();
        rinseReady.clear();
        lastHint.clear();
    }

    /** Is there water streaming from this head? */
    boolean isRunning(Block head) {
        return runs.containsKey(ComfyPlugin.key(head));
    }

    int runningCount() {
        return runs.size();
    }

    /** Shut a head off from elsewhere. */
    void stopAt(Block head) {
        Run run = runs.get(ComfyPlugin.key(head));
        if (run != null) stop(run, false);
    }

    /** Let go of a player's shower state, and drop any cooldowns that have run out. */
    void forget(UUID id) {
        rinse.remove(id);
        lastHint.remove(id);
        // Expired cooldowns are swept here rather than each tick, and an unexpired one is kept, so
        // a player who leaves and returns stays on cooldown.
        rinseReady.values().removeIf(ready -> ready <= now);
    }

    // ── The lever ───────────────────────────────────────────────

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        Block block = event.getClickedBlock();
        if (block == null || block.getType() != Material.HOPPER || !plugin.isShowerHead(block)) return;

        Player player = event.getPlayer();

        // Sneaking + holding a block places it against the head's side — never hijack that.
        ItemStack held = event.getItem();
        // Returns before the cancel below, so the placement goes ahead normally.
        if (player.isSneaking() && held != null && held.getType().isBlock()) return;

        // Without this a clicked hopper opens its inventory.
        event.setCancelled(true);
        // The cancel above covers both hands so neither opens the hopper, but only the main hand
        // toggles, so one click does not toggle twice.
        if (event.getHand() != EquipmentSlot.HAND) return;

        if (!player.hasPermission(ComfyPlugin.USE_PERMISSION)) {
            plugin.tell(player, "&cYou are not allowed to use this.");
            return;
        }
        toggle(player, block);
    }

    /** Open or close a head's valve. */
    void toggle(Player player, Block head) {
        Fx fx = plugin.fx();
        String key = ComfyPlugin.key(head);
        Run run = runs.get(key);
        Location at = Fx.center(head, 0);

        // Clicking a running head closes it with a click sound.
        if (run != null) {
            stop(run, true);
            return;
        }
        if (depth(head) == 0) {
            fx.actionBar(player, "&7There's no room under the shower head for water.");
            return;
        }
        // The new Run stamps now as both its start and its last-near time, so the idle timer
        // starts fresh.
        runs.put(key, new Run(head, now));
        fx.sound(at, "block.lever.click", 0.6f, 1.0f);
        fx.sound(at, "entity.player.splash", 0.3f, 1.4f);
    }

    private void stop(Run run, boolean sound) {
        runs.remove(ComfyPlugin.key(run.block));
        if (sound) {
            plugin.fx().sound(Fx.center(run.block, 0), "block.lever.click", 0.6f, 0.7f);
        }
    }

    // ── The stream ──────────────────────────────────────────────

    void tick() {
        now += PERIOD;
        Settings s = plugin.settings();
        Fx fx = plugin.fx();

        List<Player> wet = new ArrayList<>();
        Set<UUID> wetIds = new HashSet<>();

        // Iterates over a copy because stop() removes entries from runs in the middle of the loop.
        for (Run run : new ArrayList<>(runs.values())) {
            Block head = run.block;
            World world = head.getWorld();

            // Shut off when the chunk is unloaded or the head is gone.
            if (!world.isChunkLoaded(head.getX() >> 4, head.getZ() >> 4)
                    || !plugin.isShowerHead(head)) {
                // x >> 4 and z >> 4 turn block coordinates into chunk coordinates.
                stop(run, false);
                continue;
            }

            // Safety valve against a forgotten shower.
            if (now - run.startedAt >= s.showerMaxRunSeconds * 20L) {
                // For example, a limit of 300 seconds means 6000 ticks, so the head stops on the
                // first check where the elapsed clock reaches 6000.
                stop(run, true);
                continue;
            }

            List<Player> near = fx.playersNear(Fx.center(head, 0), 16);
            if (near.isEmpty()) {
                // With IDLE_TICKS 100 and PERIOD 4, 25 empty checks in a row close the head.
                if (now - run.lastNear >= IDLE_TICKS) stop(run, false);
                continue;
            }
            run.lastNear = now;

            // Depth is measured again each tick, so a block placed below shortens the stream or
            // stops it.
            int depth = depth(head);
            if (depth == 0) {           // the spout is blocked
                stop(run, true);
                continue;
            }

            stream(run, depth);

            for (Player p : near) {
                if (p.isDead() || p.getGameMode() == GameMode.SPECTATOR
                        || !p.hasPermission(ComfyPlugin.USE_PERMISSION)) continue;
                // wetIds skips a player already counted under another head in the same column, so
                // each player is soaked at most once per tick.
                if (inStream(p, head, depth) && wetIds.add(p.getUniqueId())) wet.add(p);
            }
        }

        soak(wet, wetIds, s);
    }

    /** Blocks of open water column under the head. */
    private static int depth(Block head) {
        World world = head.getWorld();
        int d = 0;
        Block b = head.getRelative(BlockFace.DOWN);
        // Stops at MAX_DROP, below the world floor, or at the first solid or liquid block. For
        // example, a head at y=70 with air from y=69 to y=66 and stone at y=65 gives 4.
        while (d < MAX_DROP && b.getY() >= world.getMinHeight()
                && b.isPassable() && !b.isLiquid()) {
            d++;
            b = b.getRelative(BlockFace.DOWN);
        }
        return d;
    }

    private void stream(Run run, int depth) {
        Fx fx = plugin.fx();
        Block head = run.block;
        World world = head.getWorld();

        double x = head.getX() + 0.5;
        double z = head.getZ() + 0.5;
        for (int i = 1; i <= depth; i++) {
            // One falling-water particle at the middle of each open block, at height head.y - i +
            // 0.5.
            fx.particle(new Location(world, x, head.getY() - i + 0.5, z),
                    Particle.FALLING_WATER, 1, 0.18, 0.45, 0.18, 0);
        }
        // Just above the bottom of the lowest open block, where the splash lands.
        Location floor = new Location(world, x, head.getY() - depth + 0.05, z);
        fx.particle(floor, Particle.SPLASH, 3, 0.25, 0.0, 0.25, 0);

        // startedAt and now are both multiples of PERIOD, so this is true on every fifth check,
        // which is once a second.
        if ((now - run.startedAt) % 20 == 0) fx.sound(floor, "weather.rain", 0.25f, 1.5f);
    }

    private static boolean inStream(Player p, Block head, int depth) {
        Location l = p.getLocation();
        // The player's feet must be in the head's own block column.
        if (l.getBlockX() != head.getX() || l.getBlockZ() != head.getZ()) return false;
        double top = head.getY();
        double bottom = head.getY() - depth;
        // The player's 1.8-block body must overlap the span from head.y - depth to head.y. With
        // head y=70 and depth 4, feet at 64.3 count because 66.1 > 66.
        return l.getY() < top && l.getY() + 1.8 > bottom;
    }

    private void soak(List<Player> wet, Set<UUID> wetIds, Settings s) {
        Fx fx = plugin.fx();

        for (Player p : wet) {
            UUID id = p.getUniqueId();

            // Anything that was burning goes out under the first splash.
            if (p.getFireTicks() > 0) {
                // Fire is put out even while the player is on cooldown.
                p.setFireTicks(0);
                fx.soundTo(p, "entity.generic.extinguish_fire", 0.5f, 1f);
            }

            // On cooldown no rinse time builds up. The -1000 default lets the first hint show at
            // once.
            if (now < rinseReady.getOrDefault(id, 0L)) {
                if (now - lastHint.getOrDefault(id, -1000L) >= 200) {
                    lastHint.put(id, now);
                    fx.actionBar(p, "&7You're already fresh. Give it a little while.");
                }
                continue;
            }

            // Each tick in the stream adds PERIOD, so the first tick gives exactly PERIOD and
            // shows the hint once. A rinse of 3 seconds needs 60 ticks, which is 15 checks.
            int ticks = rinse.merge(id, PERIOD, Integer::sum);
            if (ticks == PERIOD) fx.actionBar(p, "&bRinsing off...");
            if (ticks >= s.showerRinseSeconds * 20) award(p, s);
        }

        // Stepping out of the stream resets the rinse.
        rinse.keySet().retainAll(wetIds);
    }

    private void award(Player p, Settings s) {
        Fx fx = plugin.fx();
        UUID id = p.getUniqueId();

        int cleansed = 0;
        // Only effects the player actually had are counted.
        for (PotionEffectType type : s.showerCleanse) {
            if (p.hasPotionEffect(type)) {
                p.removePotionEffect(type);
                cleansed++;
            }
        }

        List<String> applied = new ArrayList<>();
        for (Settings.Effect e : s.showerEffects) {
            p.addPotionEffect(new PotionEffect(
                    e.type(), s.showerEffectSeconds * 20, e.amplifier(), false, true, true));
            applied.add(e.label());
        }

        // Start the cooldown before the next rinse.
        rinse.remove(id);
        // For example, a 60-second cooldown sets ready to now + 1200, and until then soak() only
        // hints.
        rinseReady.put(id, now + s.showerRinseCooldownSeconds * 20L);

        String say = "&bSqueaky clean!";
        // For example, " Washed away 2 effects."
        if (cleansed > 0) say += " &7Washed away " + cleansed + (cleansed == 1 ? " effect." : " effects.");
        // Labels are joined like "A & B for 30s".
        if (!applied.isEmpty()) say += " &7" + String.join(" & ", applied)
                + " for " + s.showerEffectSeconds + "s";
        fx.actionBar(p, say);

        fx.soundTo(p, "entity.player.splash", 0.5f, 1.6f);
        fx.particle(p.getEyeLocation().add(0, 0.3, 0), Particle.HAPPY_VILLAGER, 6, 0.4, 0.3, 0.4, 0);
    }
}
