package com.syvilix.comfycourtesy;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.LongSupplier;

import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Snowball;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * The cabin darts game.
 *
 * <p>Right-clicking with a dart throws it forward. Where it lands on a target block
 * decides the score: closer to the centre pays more.</p>
 *
 * <ul>
 *   <li><b>Cooldown</b> between throws, so a fast clicker cannot spam the board.</li>
 *   <li><b>Rounds</b> of a fixed number of throws, with a running total. Once a round
 *       has started, a throw that misses the board still counts, for zero points.</li>
 *   <li><b>A new round starts on its own</b> once a thrower stays idle past the
 *       timeout.</li>
 *   <li><b>Personal bests</b> are saved to {@code scores.yml}.</li>
 * </ul>
 *
 * <p>The scoring maths lives in {@link #ringFor(double)} and
 * {@link #pointsFor(Settings, Ring)}.</p>
 */
final class DartsManager implements Listener {

    /** How far a throw is traced, in blocks. */
    private static final double RANGE = 40.0D;
    /** Longest a dart is tracked before it is cleaned up whatever happened. */
    private static final long LIFETIME_TICKS = 40L;

    /** Ring boundaries, as distances from the centre of the hit face. */
    static final double BULLSEYE_RADIUS = 0.12D;
    /**
     * Bounds are inclusive and checked from the centre out, so a distance of exactly 0.12 is a
     * bullseye. A face is 0.5 from centre to edge and about 0.71 to a corner, so anything past
     * 0.46 scores as EDGE.
     */
    static final double INNER_RADIUS = 0.24D;
    static final double MIDDLE_RADIUS = 0.36D;
    static final double OUTER_RADIUS = 0.46D;

    /** Where a ring sits, used for effects and messages. */
    enum Ring {
        BULLSEYE("Bullseye!"),
        INNER("Inner ring"),
        MIDDLE("Middle ring"),
        OUTER("Outer ring"),
        EDGE("Edge");

        final String label;

        Ring(String label) {
            this.label = label;
        }
    }

    /** One player's best ever round, written down so it survives a restart. */
    record Score(String name, int best) {
    }

    /** A dart in the air and the point it was traced to land on. */
    private record Flight(Block block, BlockFace face, Vector position) {
    }

    /** A player's round in progress. */
    private static final class Round {
        int thrown;
        int total;
        long lastActive;
    }

    private final ComfyPlugin plugin;
    private final File file;

    private final Map<UUID, Flight> flights = new HashMap<>();
    private final Map<UUID, Snowball> airborne = new HashMap<>();
    private final Map<UUID, Round> rounds = new HashMap<>();
    private final Map<UUID, Long> lastThrow = new HashMap<>();
    private final Map<UUID, Score> scores;

    /**
     * Milliseconds. Drives both the throw cooldown and the round timeout.
     */
    private LongSupplier clock = System::currentTimeMillis;

    DartsManager(ComfyPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "scores.yml");
        this.scores = new HashMap<>();
        load();
    }

    void setClock(LongSupplier clock) {
        this.clock = clock;
    }

    /** Stops the game and writes the scores down. */
    void shutdown() {
        // Scores are saved first, so a failure while removing darts cannot lose them.
        save();
        for (Snowball ball : airborne.values()) {
            if (ball.isValid()) {
                ball.remove();
            }
        }
        airborne.clear();
        flights.clear();
        rounds.clear();
        lastThrow.clear();
    }

    /** Drops a player's round and cooldown. */
    void forget(UUID id) {
        rounds.remove(id);
        lastThrow.remove(id);
    }

    // Scoring, kept static so it can be used without a server.

    /** Which ring a hit lands in, measured as a distance from the board's centre. */
    static Ring ringFor(double distanceFromCentre) {
        // Worked example: in-plane offsets of 0.3 and 0.2 give sqrt(0.09 + 0.04) ≈ 0.36, which is
        // MIDDLE because the bound is inclusive.
        if (distanceFromCentre <= BULLSEYE_RADIUS) {
            return Ring.BULLSEYE;
        }
        if (distanceFromCentre <= INNER_RADIUS) {
            return Ring.INNER;
        }
        if (distanceFromCentre <= MIDDLE_RADIUS) {
            return Ring.MIDDLE;
        }
        if (distanceFromCentre <= OUTER_RADIUS) {
            return Ring.OUTER;
        }
        return Ring.EDGE;
    }

    /**
     * Distance from a board's centre to where a dart landed.
     *
     * <p>Measured in the plane of the hit face: the component along the face's normal is
     * dropped and the two in-plane axes kept. Without a face, the axis with the largest
     * offset is taken as the normal.</p>
     *
     * @param block    the board block
     * @param face     the face that was hit
     * @param position where the dart landed
     */
    static double distanceFromCenter(Block block, BlockFace face, Vector position) {
        double dx = position.getX() - (block.getX() + 0.5D);
        double dy = position.getY() - (block.getY() + 0.5D);
        double dz = position.getZ() - (block.getZ() + 0.5D);
        BlockFace plane = face;
        if (plane == null) {
            double ax = Math.abs(dx);
            double ay = Math.abs(dy);
            double az = Math.abs(dz);
            // Ties favour UP, then EAST, so an exact corner hit is measured as if on a top face.
            plane = ay >= ax && ay >= az
                ? BlockFace.UP
                : ax >= az
                    ? BlockFace.EAST
                    : BlockFace.NORTH;
        }
        return switch (plane) {
            case UP, DOWN -> Math.sqrt(dx * dx + dz * dz);
            case EAST, WEST -> Math.sqrt(dy * dy + dz * dz);
            // NORTH, SOUTH and any other face drop dz.
            default -> Math.sqrt(dx * dx + dy * dy);
        };
    }

    /** Points a ring is worth. */
    static int pointsFor(Settings s, Ring ring) {
        return switch (ring) {
            case BULLSEYE -> s.pointsBullseye;
            case INNER -> s.pointsInner;
            case MIDDLE -> s.pointsMiddle;
            case OUTER -> s.pointsOuter;
            case EDGE -> s.pointsEdge;
        };
    }

    // Throwing.

    /** @noinspection unused */
    @EventHandler(priority = EventPriority.NORMAL)
    public void onUse(PlayerInteractEvent event) {
        Action action = event.getAction();
        if (action != Action.RIGHT_CLICK_AIR && action != Action.RIGHT_CLICK_BLOCK) {
            return;
        }
        ItemStack held = event.getItem();
        if (held == null
            || !ComfyItems.DARTS.equals(plugin.items().typeOf(held))) {
            return;
        }

        Player player = event.getPlayer();
        // Leave interactable blocks to their own use unless the player is sneaking.
        if (action == Action.RIGHT_CLICK_BLOCK) {
            Block clicked = event.getClickedBlock();
            if (clicked != null && clicked.getType().isInteractable() && !player.isSneaking()) {
                return;
            }
        }
        if (!player.hasPermission(ComfyPlugin.USE_PERMISSION)) {
            return;
        }

        // Falls back to the main hand when the event reports none.
        EquipmentSlot hand = event.getHand() == null ? EquipmentSlot.HAND : event.getHand();
        throwDart(player, hand);
    }

    /**
     * Throws a dart from the player's hand.
     *
     * <p>A snowball carries the dart. Gravity is switched off and it is not persistent,
     * so it is never saved with the world.</p>
     */
    void throwDart(Player player, EquipmentSlot hand) {
        Settings s = plugin.settings();
        UUID id = player.getUniqueId();
        long t = clock.getAsLong();

        Long last = lastThrow.get(id);
        // The cooldown is in ticks and the clock in milliseconds. One tick is 50 ms, so a 10-tick
        // cooldown blocks throws for 500 ms.
        if (last != null && t - last < s.dartCooldownTicks * 50L) {
            return;
        }
        // This is stamped before launching, so a throw that traces nothing still starts the
        // cooldown.
        lastThrow.put(id, t);

        Location eye = player.getEyeLocation();
        Vector direction = eye.getDirection().normalize();
        Snowball ball = player.launchProjectile(
            Snowball.class,
            direction.clone().multiply(s.dartSpeed)
        );

        // An iron nugget stands in for the dart's look.
        ball.setItem(new ItemStack(Material.IRON_NUGGET));
        ball.setGravity(false);
        ball.setPersistent(false);
        ball.getPersistentDataContainer().set(plugin.dartKey(), PersistentDataType.BYTE, (byte) 1);
        airborne.put(ball.getUniqueId(), ball);

        // Trace the landing point up front, so scoring can use the exact spot.
        RayTraceResult ray = player.getWorld().rayTraceBlocks(
            eye, direction, RANGE, FluidCollisionMode.NEVER, true
        );
        UUID ballId = ball.getUniqueId();
        // A flight is only recorded when a block lies within RANGE. Otherwise onHit falls back to
        // the projectile's own position.
        if (ray != null && ray.getHitBlock() != null) {
            flights.put(ballId, new Flight(ray.getHitBlock(), ray.getHitBlockFace(), ray.getHitPosition()));
        }

        if (hand == EquipmentSlot.OFF_HAND) {
            player.swingOffHand();
        } else {
            player.swingMainHand();
        }
        plugin.fx().sound(eye, "entity.snowball.throw", 0.5F, 1.5F);

        // This runs however the dart ended. The removals do nothing if onHit already cleared the
        // entries.
        plugin.fx().later(LIFETIME_TICKS, () -> {
            flights.remove(ballId);
            airborne.remove(ballId);
            if (ball.isValid()) {
                ball.remove();
            }
        });
    }

    /** @noinspection unused */
    @EventHandler(priority = EventPriority.HIGH)
    public void onHit(ProjectileHitEvent event) {
        Projectile projectile = event.getEntity();
        if (!(projectile instanceof Snowball)) {
            return;
        }
        if (!projectile.getPersistentDataContainer()
            .has(plugin.dartKey(), PersistentDataType.BYTE)) {
            return;
        }

        // Darts do not hit entities.
        if (event.getHitEntity() != null) {
            // This returns before the maps are touched, so the flight and airborne entries stay
            // until the lifetime task clears them.
            event.setCancelled(true);
            return;
        }

        Flight flight = flights.remove(projectile.getUniqueId());
        airborne.remove(projectile.getUniqueId());

        Block block = event.getHitBlock();
        Player thrower = projectile.getShooter() instanceof Player p ? p : null;
        Vector landing = projectile.getLocation().toVector();
        BlockFace face = event.getHitBlockFace();

        // The dart is removed before the null-block check, so it is gone after any hit that
        // reaches here.
        projectile.remove();
        if (block == null) {
            return;
        }

        // Prefer the point traced at throw time when it is the same block; otherwise
        // the projectile's own location stands in.
        if (flight != null && same(flight.block(), block)) {
            landing = flight.position();
            if (flight.face() != null) {
                face = flight.face();
            }
        }

        land(thrower, block, face, landing);
    }

    private static boolean same(Block a, Block b) {
        // Coordinates and world must all match.
        return a.getX() == b.getX()
            && a.getY() == b.getY()
            && a.getZ() == b.getZ()
            && a.getWorld().getUID().equals(b.getWorld().getUID());
    }

    /** Scores a landing. */
    void land(Player thrower, Block block, BlockFace face, Vector landing) {
        if (thrower == null || !thrower.isOnline()) {
            return;
        }
        Settings s = plugin.settings();
        Fx fx = plugin.fx();
        UUID id = thrower.getUniqueId();
        long t = clock.getAsLong();
        Location where = landing.toLocation(block.getWorld());

        boolean onTarget = block.getType() == Material.TARGET;

        // A round left idle past the timeout is dropped and a new one starts.
        Round round = rounds.get(id);
        // The comparison is strict and in milliseconds. lastActive is only set by throws that
        // count, so an idle miss never extends a round.
        if (round != null && t - round.lastActive > s.dartRoundTimeoutSeconds * 1000L) {
            rounds.remove(id);
            round = null;
            fx.actionBar(thrower, "&7Your last round timed out, so a new one starts.");
        }

        // A miss outside a round does not start one.
        if (!onTarget && round == null) {
            fx.particle(where, Particle.CRIT, 2, 0.05D, 0.05D, 0.05D, 0.02D);
            return;
        }

        if (round == null) {
            round = new Round();
            rounds.put(id, round);
        }

        Ring ring = null;
        int points = 0;
        if (onTarget) {
            ring = ringFor(distanceFromCenter(block, face, landing));
            points = pointsFor(s, ring);
        }
        // Misses inside a round still use up a throw, scoring zero.
        round.thrown++;
        round.total += points;
        round.lastActive = t;

        // The count is capped at the round size for display only.
        String progress = "&8(" + Math.min(round.thrown, s.dartRoundSize)
            + "/" + s.dartRoundSize + ")";

        if (ring == null) {
            fx.sound(where, "entity.arrow.hit", 0.5F, 0.8F);
            fx.particle(where, Particle.CRIT, 3, 0.05D, 0.05D, 0.05D, 0.02D);
            fx.actionBar(thrower, "&7Missed the board. &f+0 " + progress);
        } else {
            effects(where, ring);
            fx.actionBar(thrower, "&e" + ring.label + " &f+" + points + " " + progress);
        }

        // The round is removed before finish, so a throw landing during finish starts a fresh
        // round.
        if (round.thrown >= s.dartRoundSize) {
            rounds.remove(id);
            finish(thrower, round.total);
        }
    }

    /** Effects scale with the ring, so a bullseye feels like one. */
    private void effects(Location where, Ring ring) {
        Fx fx = plugin.fx();
        fx.sound(where, "entity.arrow.hit", 0.7F, 1.2F);
        switch (ring) {
            case BULLSEYE -> {
                fx.particle(where, Particle.FIREWORK, 10, 0.12D, 0.12D, 0.12D, 0.05D);
                fx.particle(where, Particle.CRIT, 6, 0.1D, 0.1D, 0.1D, 0.1D);
                fx.sound(where, "block.note_block.pling", 0.7F, 2.0F);
            }
            case INNER -> {
                fx.particle(where, Particle.CRIT, 6, 0.1D, 0.1D, 0.1D, 0.1D);
                fx.sound(where, "block.note_block.pling", 0.5F, 1.5F);
            }
            case MIDDLE -> fx.particle(where, Particle.CRIT, 5, 0.1D, 0.1D, 0.1D, 0.08D);
            default -> fx.particle(where, Particle.CRIT, 3, 0.08D, 0.08D, 0.08D, 0.05D);
        }
    }

    /** Ends a round, reporting the total and recording a new personal best. */
    private void finish(Player player, int total) {
        Settings s = plugin.settings();
        Fx fx = plugin.fx();
        UUID id = player.getUniqueId();

        int best = bestOf(id);
        // This is a strict comparison, so equalling the best is not a record. Someone with no
        // score needs more than 0.
        boolean record = total > best;
        // A perfect round means every throw was a bullseye. For example, 5 throws at 10 points
        // need a total of 50. With bullseyes worth 0 or less, no round is perfect.
        boolean perfect = s.pointsBullseye > 0 && total >= s.dartRoundSize * s.pointsBullseye;

        String line = "&7Round over! You scored &e" + total + "&7.";
        if (record) {
            line += " &6New personal best!";
        } else if (best > 0) {
            line += " &7Your best is &e" + best + "&7.";
        }
        plugin.tell(player, line);
        if (perfect) {
            plugin.tell(player, "&6A perfect round!");
        }

        // Let nearby players know the result.
        for (Player other : fx.playersNear(player.getLocation(), 20.0D)) {
            if (!other.getUniqueId().equals(id)) {
                plugin.tell(other, "&e" + player.getName() + " &7scored &e" + total
                    + "&7 at darts" + (perfect ? " &6(perfect!)" : "") + ".");
            }
        }

        if (record) {
            scores.put(id, new Score(player.getName(), total));
            save();
            fx.particle(
                player.getLocation().add(0, 1, 0), Particle.TOTEM_OF_UNDYING,
                20, 0.4D, 0.7D, 0.4D, 0.3D
            );
            fx.soundTo(player, "entity.player.levelup", 0.6F, 1.2F);
        } else {
            Score old = scores.get(id);
            // The stored name is refreshed when the player's name has changed, even without a new
            // best.
            if (old != null && !old.name().equals(player.getName())) {
                scores.put(id, new Score(player.getName(), old.best()));
                save();
            }
            if (perfect) {
                fx.soundTo(player, "entity.player.levelup", 0.6F, 1.2F);
            }
        }
    }

    // Scores.

    /** A player's best round, or 0 if they have never finished one. */
    int bestOf(UUID id) {
        Score score = scores.get(id);
        return score == null ? 0 : score.best();
    }

    /** The top of the scoreboard. */
    List<Score> top(int count) {
        List<Score> all = new ArrayList<>(scores.values());
        // Highest best first, with ties ordered by name.
        all.sort(Comparator.comparingInt(Score::best).reversed()
            .thenComparing(Score::name));
        // Returns at most count entries, as a fresh list.
        return all.size() > count ? new ArrayList<>(all.subList(0, count)) : all;
    }

    // Persistence.

    private void load() {
        if (!file.exists()) {
            return;
        }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection players = yaml.getConfigurationSection("players");
        // Any non-empty file without a players section is treated as unreadable, including valid
        // YAML under another key.
        if (players == null) {
            // An empty file is fine; only a non-empty one that could not be read is kept.
            if (file.length() <= 0L) {
                return;
            }
            try {
                File backup = new File(file.getParentFile(), "scores.yml.broken");
                // Each failure overwrites the previous backup.
                Files.copy(
                    file.toPath(), backup.toPath(),
                    StandardCopyOption.REPLACE_EXISTING
                );
                plugin.getLogger().warning(
                    "scores.yml could not be read. A copy was kept as scores.yml.broken."
                );
            } catch (IOException e) {
                plugin.getLogger().warning(
                    "scores.yml could not be read and could not be backed up: " + e.getMessage()
                );
            }
            return;
        }
        for (String key : players.getKeys(false)) {
            try {
                UUID id = UUID.fromString(key);
                int best = players.getInt(key + ".best", 0);
                String name = players.getString(key + ".name", "someone");
                // Entries with a best of 0 or less, or a missing best, are dropped on load.
                if (best > 0) {
                    scores.put(id, new Score(name, best));
                }
            } catch (IllegalArgumentException ignored) {
                // A malformed key is skipped rather than allowed to throw the rest away.
            }
        }
    }

    /** Writes the scores down. */
    void save() {
        // The whole file is rebuilt from memory, so entries not held in scores are not written
        // back.
        YamlConfiguration yaml = new YamlConfiguration();
        for (Map.Entry<UUID, Score> entry : scores.entrySet()) {
            String base = "players." + entry.getKey();
            yaml.set(base + ".name", entry.getValue().name());
            yaml.set(base + ".best", entry.getValue().best());
        }
        try {
            File folder = file.getParentFile();
            if (folder != null) {
                folder.mkdirs();
            }
            yaml.save(file);
        } catch (IOException e) {
            plugin.getLogger().warning("Could not save dart scores: " + e.getMessage());
        }
    }
}
