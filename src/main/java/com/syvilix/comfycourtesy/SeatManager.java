/*
 * Lets players sit on bottom-half stair blocks by riding a hidden marker armour stand, keeps those
 * seats consistent, and slowly heals seated players. A right-click that passes the checks in
 * onInteract reaches sit, which spawns the stand, records one Seat in maps keyed by player, stand
 * and block, and schedules calibrate to correct the stand height. Every tracked seat ends through
 * release, which drops the map entries at once and then lets finish remove the stand and perhaps
 * move the player beside the block. start begins the repeating tick, which drops seats that are no
 * longer valid and runs comfortTick on every fourth pass.
 */
package com.syvilix.comfycourtesy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Stairs;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDismountEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;

/**
 * Couches: right-click a bottom-half wool stair (or any stair, depending on
 * config) with an empty hand and you sit on it. The player rides an invisible
 * marker armour stand; after mounting, the rider's height is measured and the
 * stand is moved (at most twice) so the rider ends up at the intended height.
 * Sitting also slowly heals you, and more so with another seated player nearby.
 */
final class SeatManager implements Listener {

    private static final double DEFAULT_DELTA = -0.6; // expected rider height relative to the stand
    private static final double HIP_DROP = 0.65;      // how far the rider's feet sit below the seat surface
    /**
     * Compared with a squared distance from the player's feet to the block centre, so the reach
     * limit is 3.5 blocks without taking a square root.
     */
    private static final double REACH_SQUARED = 3.5 * 3.5;
    /**
     * Minimum gap in milliseconds between two accepted sit clicks from the same player.
     */
    private static final long SIT_COOLDOWN_MS = 400L;
    /**
     * Caps how often calibrate moves the stand for one seat, so a rider that never settles within
     * tolerance cannot cause endless remounts.
     */
    private static final int MAX_CALIBRATIONS = 2;

    private final ComfyPlugin plugin;
    /**
     * byPlayer and byStand index the same Seat objects; sit adds to both and release removes from
     * both, so a player is seated here exactly when present in byPlayer.
     */
    private final Map<UUID, Seat> byPlayer = new HashMap<>();
    private final Map<UUID, Seat> byStand = new HashMap<>();
    /**
     * An entry whose player is no longer in byPlayer is treated as free by onInteract.
     */
    private final Map<String, UUID> taken = new HashMap<>(); // block key -> seated player
    /**
     * Time in milliseconds of each player's last accepted sit; only releaseFor removes entries.
     */
    private final Map<UUID, Long> lastSit = new HashMap<>();
    /**
     * Seconds each seated player has waited since their last heal, counted by comfortTick.
     */
    private final Map<UUID, Integer> comfort = new HashMap<>();
    /**
     * Counts tick runs so that every fourth one can call comfortTick.
     */
    private int ticks;
    private BukkitTask task;

    SeatManager(ComfyPlugin plugin) {
        this.plugin = plugin;
    }

    void start() {
        // First run after 20 ticks, then every 5 ticks, so comfortTick on every fourth run fires
        // every 20 ticks, about once a second.
        task = Bukkit.getScheduler().runTaskTimer(plugin, () -> tick(), 20L, 5L);
    }

    void shutdown() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        // Iterates a copy because release removes entries from byStand; moveOut is true so riders
        // are placed beside their seat as the stand vanishes.
        for (Seat seat : new ArrayList<>(byStand.values())) {
            release(seat, false, true);
        }
        // Clears whatever release left behind, such as taken entries that named a different
        // player.
        byPlayer.clear();
        byStand.clear();
        taken.clear();
        comfort.clear();
    }

    boolean isSitting(UUID id) {
        return byPlayer.containsKey(id);
    }

    int seatCount() {
        return byStand.size();
    }

    /** Cleanup for logout; seats hold references and must go. */
    void releaseFor(UUID id) {
        // Counters go first so a returning player starts fresh; the seat is released immediately
        // and without moving the player.
        comfort.remove(id);
        lastSit.remove(id);
        Seat seat = byPlayer.get(id);
        if (seat != null) {
            release(seat, false, false);
        }
    }

    /**
     * With couchAllStairs, any stair in the STAIRS tag or any type whose name ends in _WOOL_STAIRS
     * counts; otherwise only the name match does. tick also uses this to end a seat once its block
     * has changed.
     */
    boolean seatable(Material type) {
        if (plugin.settings().couchAllStairs) {
            return Tag.STAIRS.isTagged(type) || type.name().endsWith("_WOOL_STAIRS");
        }
        return type.name().endsWith("_WOOL_STAIRS");
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        // Only a main-hand right-click on a block; the off-hand copy of the same click is skipped
        // so one click is handled once.
        if (!plugin.settings().couchEnabled
                || event.getAction() != Action.RIGHT_CLICK_BLOCK
                || event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        Block block = event.getClickedBlock();
        if (block == null || !seatable(block.getType())) {
            return;
        }
        Player player = event.getPlayer();
        // Sneaking, already riding, or holding something in the main hand all fall through to
        // normal block interaction.
        if (player.isSneaking() || player.isInsideVehicle() || !isEmpty(player.getInventory().getItemInMainHand())) {
            return;
        }
        ItemStack off = player.getInventory().getItemInOffHand();
        if (!isEmpty(off) && off.getType().isBlock()) {
            return; // likely placing a block from the off hand
        }
        if (!player.hasPermission(ComfyPlugin.USE_PERMISSION)) {
            return;
        }
        BlockData data = block.getBlockData();
        // Upside-down stairs are never seats; the bound stairs value is passed on to sit.
        if (!(data instanceof Stairs stairs) || stairs.getHalf() != Bisected.Half.BOTTOM) {
            return;
        }
        // Example: a player 3 blocks away horizontally and 2 up is at squared distance 13, above
        // 12.25, so the click is ignored.
        if (player.getLocation().distanceSquared(block.getLocation().add(0.5, 0.5, 0.5)) > REACH_SQUARED) {
            return;
        }
        // Cancelled from here on, so even a click dropped by the cooldown or refused below does
        // not trigger the block's normal use.
        event.setCancelled(true);
        long now = System.currentTimeMillis();
        // A missing entry defaults to 0, so a first sit always passes.
        if (now - lastSit.getOrDefault(player.getUniqueId(), 0L) < SIT_COOLDOWN_MS) {
            return; // ignore repeated clicks in quick succession
        }
        lastSit.put(player.getUniqueId(), now);

        // A holder who is no longer seated is a stale entry; it is ignored here and overwritten by
        // sit.
        UUID holder = taken.get(ComfyPlugin.key(block));
        if (holder != null && byPlayer.containsKey(holder)) {
            plugin.fx().actionBar(player, "&7Someone is already sitting there.");
            return;
        }
        // The block above must be passable and not liquid, or the rider would sit inside it.
        Block above = block.getRelative(BlockFace.UP);
        if (!above.isPassable() || above.isLiquid()) {
            plugin.fx().actionBar(player, "&7There's no room to sit there.");
            return;
        }
        sit(player, block, stairs);
    }

    private static boolean isEmpty(ItemStack stack) {
        return stack == null || stack.getType() == Material.AIR;
    }

    void sit(Player player, Block block, Stairs stairs) {
        Settings s = plugin.settings();
        World world = block.getWorld();
        // Target feet height; with seatLift 0 a stair at Y=64 gives 64+0.5-0.65=63.85.
        double feet = block.getY() + 0.5 - HIP_DROP + s.seatLift;
        // The facing is used as the seat back; exitFor takes its opposite as the front.
        BlockFace back = stairs.getFacing();
        // Nudge the seat slightly toward the direction the stair faces.
        double x = block.getX() + 0.5 + back.getModX() * 0.12;
        double z = block.getZ() + 0.5 + back.getModZ() * 0.12;

        // Place the stand so that a rider at the default offset lands at the desired feet height.
        Location at = new Location(world, x, feet - DEFAULT_DELTA, z);
        // Spawned at feet minus DEFAULT_DELTA, so for feet 63.85 the stand is at 64.45.
        ArmorStand stand = world.spawn(at, ArmorStand.class);
        stand.setVisible(false);
        stand.setMarker(true);
        stand.setGravity(false);
        stand.setInvulnerable(true);
        stand.setSilent(true);
        stand.setBasePlate(false);
        // Not saved with the chunk; the seat key set below still lets sweepOrphans and
        // onEntitiesLoad recognise leftover seat stands.
        stand.setPersistent(false);
        stand.getPersistentDataContainer().set(plugin.seatKey(), PersistentDataType.BYTE, (byte) 1);

        // If mounting is refused the stand is removed and nothing is recorded.
        if (!stand.addPassenger(player)) {
            stand.remove();
            return;
        }

        // Recorded in all three maps only after a successful mount.
        Seat seat = new Seat(player.getUniqueId(), stand, block, feet);
        byPlayer.put(seat.playerId, seat);
        byStand.put(stand.getUniqueId(), seat);
        taken.put(ComfyPlugin.key(block), seat.playerId);

        plugin.fx().actionBar(player, "&dComfy. &7Sneak to get up.");
        // Measure once the rider position has settled, then correct.
        plugin.fx().later(2L, () -> calibrate(seat));
    }

    /**
     * Measures where the rider actually ended up and moves the stand by the difference.
     */
    private void calibrate(Seat seat) {
        // Stops if the seat was released or the stand died during the 2-tick wait.
        if (!byStand.containsKey(seat.stand.getUniqueId()) || !seat.stand.isValid()) {
            return;
        }
        Player player = ComfyPlugin.online(seat.playerId);
        if (player == null || !player.isOnline() || !player.isInsideVehicle()) {
            return;
        }
        // Example: stand at 64.45, rider at 63.95, desiredFeet 63.85 give actualDelta -0.5 and
        // error 0.1, so the stand moves to 63.85+0.5=64.35 and the rider should land on 63.85.
        double actualDelta = player.getLocation().getY() - seat.stand.getLocation().getY();
        double error = player.getLocation().getY() - seat.desiredFeet;
        // Within 0.02 blocks counts as settled and no further check is scheduled.
        if (Math.abs(error) < 0.02) {
            return;
        }
        if (seat.calibrations >= MAX_CALIBRATIONS) {
            return;
        }
        // Counted before moving, so at most two moves happen and at most three measurements in
        // total.
        seat.calibrations++;
        // The rider is taken off for the teleport and put back after; the flag makes onDismount
        // and tick ignore the seat meanwhile and is cleared even if a call throws.
        seat.recalibrating = true;
        try {
            seat.stand.removePassenger(player);
            Location to = seat.stand.getLocation();
            to.setY(seat.desiredFeet - actualDelta);
            seat.stand.teleport(to);
            seat.stand.addPassenger(player);
        } finally {
            seat.recalibrating = false;
        }
        plugin.fx().later(2L, () -> calibrate(seat));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDismount(EntityDismountEvent event) {
        // Only dismounts from a tracked seat stand find a Seat; everything else maps to null.
        Seat seat = byStand.get(event.getDismounted().getUniqueId());
        if (seat == null || seat.recalibrating) {
            return;
        }
        // Finish on the next tick, once the dismount has gone through.
        release(seat, true, true);
    }

    /**
     * Map entries go first so the seat is free at once; taken is cleared only if it still names
     * this player, so a newer sitter's claim on the block survives.
     */
    private void release(Seat seat, boolean later, boolean moveOut) {
        byStand.remove(seat.stand.getUniqueId());
        byPlayer.remove(seat.playerId);
        taken.remove(ComfyPlugin.key(seat.block), seat.playerId);
        // later defers finish to the next tick through the scheduler; the other callers finish
        // straight away.
        if (later) {
            Bukkit.getScheduler().runTask(plugin, () -> finish(seat, moveOut));
        } else {
            finish(seat, moveOut);
        }
    }

    /**
     * Removes the stand and, when asked, moves a live player still within 3 blocks (squared
     * distance 9) in the same world to the spot from exitFor; with no spot they stay put.
     */
    private void finish(Seat seat, boolean moveOut) {
        Player player = ComfyPlugin.online(seat.playerId);
        Location seatAt = seat.stand.getLocation();
        seat.stand.remove();
        if (moveOut && player != null && player.isOnline() && !player.isDead()
                && player.getWorld() == seatAt.getWorld()
                && player.getLocation().distanceSquared(seatAt) <= 9) {
            Location exit = exitFor(seat.block, player);
            if (exit != null) {
                player.teleport(exit);
            }
        }
    }

    /**
     * Put the dismounter somewhere sensible: in front of the sofa if that's
     * open, otherwise any side with floor, otherwise on top of it.
     */
    private static Location exitFor(Block block, Player player) {
        // SOUTH is only the fallback when the block is no longer a stair.
        BlockFace front = BlockFace.SOUTH;
        if (block.getBlockData() instanceof Stairs stairs) {
            front = stairs.getFacing().getOppositeFace();
        }
        BlockFace left = turnLeft(front);
        // Tried as front, left, right, back; the first cell with a floor and two open blocks wins.
        BlockFace[] order = {front, left, left.getOppositeFace(), front.getOppositeFace()};
        for (BlockFace d : order) {
            Block c = block.getRelative(d);
            if (standable(c)) {
                return place(c, 0, player);
            }
        }
        // Otherwise the top of the stair itself, which needs two open blocks above it.
        Block above = block.getRelative(BlockFace.UP);
        if (open(above) && open(above.getRelative(BlockFace.UP))) {
            return place(block, 1, player);
        }
        return null; // no free spot, leave them be
    }

    /**
     * Centres the player on the cell, up blocks above its base, keeping their yaw and pitch so the
     * view does not jump.
     */
    private static Location place(Block cell, double up, Player player) {
        Location now = player.getLocation();
        return new Location(cell.getWorld(), cell.getX() + 0.5, cell.getY() + up,
                cell.getZ() + 0.5, now.getYaw(), now.getPitch());
    }

    private static boolean open(Block b) {
        return b.isPassable() && !b.isLiquid();
    }

    /**
     * Feet cell and the one above must be open, and the block below must not be passable.
     */
    private static boolean standable(Block feet) {
        return open(feet) && open(feet.getRelative(BlockFace.UP))
                && !feet.getRelative(BlockFace.DOWN).isPassable();
    }

    /**
     * Quarter turn left: NORTH gives WEST, WEST gives SOUTH, SOUTH gives EAST, and every other
     * face, EAST included, gives NORTH.
     */
    private static BlockFace turnLeft(BlockFace face) {
        return switch (face) {
            case NORTH -> BlockFace.WEST;
            case WEST -> BlockFace.SOUTH;
            case SOUTH -> BlockFace.EAST;
            default -> BlockFace.NORTH;
        };
    }

    // --- cleanup of seat stands that are no longer tracked --------------------

    void sweepOrphans() {
        for (World world : Bukkit.getWorlds()) {
            for (ArmorStand stand : world.getEntitiesByClass(ArmorStand.class)) {
                removeIfOrphan(stand);
            }
        }
    }

    @EventHandler
    public void onEntitiesLoad(EntitiesLoadEvent event) {
        // Stands are checked as they load, so marked stands that are not tracked are removed.
        for (Entity entity : event.getEntities()) {
            if (entity instanceof ArmorStand stand) {
                removeIfOrphan(stand);
            }
        }
    }

    private void removeIfOrphan(ArmorStand stand) {
        // Armour stands without the seat key are left alone.
        if (!stand.getPersistentDataContainer().has(plugin.seatKey(), PersistentDataType.BYTE)) {
            return;
        }
        if (!byStand.containsKey(stand.getUniqueId())) {
            stand.remove();
        }
    }

    // --- the steady loop: seat upkeep every 5 ticks, comfort every second ------------

    void tick() {
        // Copy again because release removes from byStand during the loop.
        ticks++;
        for (Seat seat : new ArrayList<>(byStand.values())) {
            Player player = ComfyPlugin.online(seat.playerId);
            // A seat ends when its player is unknown, offline or dead, the stand is gone or
            // riderless, or the block is no longer seatable.
            boolean gone = player == null || !player.isOnline() || player.isDead()
                    || !seat.stand.isValid() || seat.stand.getPassengers().isEmpty()
                    || !seatable(seat.block.getType());
            // Skipped while calibrate has the rider off the stand, since the stand is briefly
            // empty then.
            if (gone && !seat.recalibrating) {
                release(seat, false, player != null && player.isOnline() && !player.isDead());
            }
        }
        if (ticks % 4 == 0) {
            comfortTick();
        }
    }

    /**
     * Counts players in byPlayer plus anyone riding any armour stand, so stands not created by sit
     * also heal.
     */
    private boolean isSeated(Player player) {
        if (byPlayer.containsKey(player.getUniqueId())) {
            return true;
        }
        Entity vehicle = player.getVehicle();
        // Riding an armour stand from elsewhere counts as seated too.
        return vehicle != null && vehicle.getType() == EntityType.ARMOR_STAND;
    }

    /** Runs once a second. */
    void comfortTick() {
        Settings s = plugin.settings();
        if (!s.couchEnabled) {
            return;
        }
        List<Player> seated = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (!p.isDead() && isSeated(p) && p.hasPermission(ComfyPlugin.USE_PERMISSION)) {
                seated.add(p);
            }
        }
        // Counters of players not in the seated list are dropped, so standing up resets their
        // wait.
        comfort.keySet().removeIf(id -> seated.stream().noneMatch(p -> p.getUniqueId().equals(id)));

        double radiusSquared = s.companyRadius * s.companyRadius;
        for (Player p : seated) {
            // With healIntervalSeconds 4 the counter goes 1, 2, 3, 4; on 4 it resets and the heal
            // step runs, so one attempt every fourth second.
            int waited = comfort.merge(p.getUniqueId(), 1, Integer::sum);
            if (waited < s.healIntervalSeconds) {
                continue;
            }
            // Reset before the health check, so a player at full health also waits a full interval
            // again.
            comfort.put(p.getUniqueId(), 0);

            AttributeInstance max = p.getAttribute(Attribute.MAX_HEALTH);
            if (max == null || p.getHealth() >= max.getValue()) {
                continue; // don't waste particles when there's nothing to give
            }
            // The world check comes first, since location distance is not defined across worlds.
            boolean company = false;
            for (Player other : seated) {
                if (other != p && other.getWorld() == p.getWorld()
                        && other.getLocation().distanceSquared(p.getLocation()) <= radiusSquared) {
                    company = true;
                    break;
                }
            }
            // Example: healAmount 1.0, companyMultiplier 2.0 and a neighbour give 2.0 health,
            // capped at max health; company also shows two hearts instead of one.
            double amount = s.healAmount * (company ? s.companyMultiplier : 1.0);
            p.setHealth(Math.min(max.getValue(), p.getHealth() + amount));
            plugin.fx().particle(p.getEyeLocation().add(0, 0.4, 0), Particle.HEART,
                    company ? 2 : 1, 0.2, 0.1, 0.2, 0);
        }
    }

    /** One occupied sofa. Holds the bits that drive the positioning correction. */
    private static final class Seat {

        final UUID playerId;
        final ArmorStand stand;
        final Block block;
        /**
         * Feet height the calibration aims for, fixed when the player sits.
         */
        final double desiredFeet;
        /**
         * True only while calibrate swaps the rider; onDismount and tick ignore the seat then.
         */
        boolean recalibrating;
        /**
         * Stand moves done so far, capped by MAX_CALIBRATIONS.
         */
        int calibrations;

        Seat(UUID playerId, ArmorStand stand, Block block, double desiredFeet) {
            this.playerId = playerId;
            this.stand = stand;
            this.block = block;
            this.desiredFeet = desiredFeet;
        }
    }
}
