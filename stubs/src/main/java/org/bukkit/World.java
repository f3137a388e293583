// Stand-in for the Bukkit API: a world that keeps its blocks, their data and its entities in memory.
package org.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public final class World {

    private record Pos(int x, int y, int z) {
    }

    private final String name;
    private final UUID uid;
    private final Map<Pos, Material> types = new LinkedHashMap<>();
    private final Map<Pos, BlockData> data = new HashMap<>();
    private final Map<Pos, PersistentDataContainer> tiles = new HashMap<>();
    private final Map<Pos, Inventory> inventories = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final Set<Long> unloaded = new HashSet<>();
    /** Stand-in: sounds and particles played, counted by name for the tests. */
    public final Map<String, Integer> sounds = new HashMap<>();
    public final Map<String, Integer> particles = new HashMap<>();

    public World(String name) {
        this.name = name;
        // The UID comes from the name, so two worlds of one name share it; Bukkit stores each
        // world's UID with the world.
        this.uid = UUID.nameUUIDFromBytes(("world:" + name).getBytes());
    }

    public String getName() { return name; }
    public UUID getUID() { return uid; }
    /**
     * Every world here spans y -64 to 320, where Bukkit's bounds depend on the world.
     */
    public int getMinHeight() { return -64; }
    public int getMaxHeight() { return 320; }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    // ---- what Block reads and writes ------------------------------------

    public Material typeAt(int x, int y, int z) {
        return types.getOrDefault(new Pos(x, y, z), Material.AIR);
    }

    public void setTypeAt(int x, int y, int z, Material type) {
        Pos p = new Pos(x, y, z);
        data.remove(p);
        tiles.remove(p);
        inventories.remove(p);
        if (type == Material.AIR) types.remove(p);
        else types.put(p, type);
    }

    public BlockData dataAt(int x, int y, int z) {
        Pos p = new Pos(x, y, z);
        return data.computeIfAbsent(p, k -> BlockData.of(typeAt(x, y, z)));
    }

    public void setDataAt(int x, int y, int z, BlockData blockData) {
        data.put(new Pos(x, y, z), blockData);
    }

    /** Blast furnaces and hoppers keep persistent data and an inventory. */
    public boolean isTile(Material type) {
        return type == Material.BLAST_FURNACE || type == Material.HOPPER;
    }

    public PersistentDataContainer tileDataAt(int x, int y, int z) {
        return tiles.computeIfAbsent(new Pos(x, y, z), k -> new PersistentDataContainer());
    }

    /** The inventory of a tile block, located at that block; null for other blocks. */
    public Inventory inventoryAt(int x, int y, int z) {
        if (!isTile(typeAt(x, y, z))) return null;
        return inventories.computeIfAbsent(new Pos(x, y, z), k -> new Inventory(5, new Location(this, x, y, z)));
    }

    void forEachBlock(BiConsumer<int[], Material> action) {
        new ArrayList<>(types.entrySet()).forEach(e ->
                action.accept(new int[]{e.getKey().x, e.getKey().y, e.getKey().z}, e.getValue()));
    }

    // ---- chunks -----------------------------------------------------------

    private static long chunkKey(int cx, int cz) {
        return ((long) cx << 32) | (cz & 0xFFFFFFFFL);
    }

    public boolean isChunkLoaded(int cx, int cz) {
        // Every chunk counts as loaded until setChunkLoaded says otherwise; in Bukkit chunks load
        // and unload with play.
        return !unloaded.contains(chunkKey(cx, cz));
    }

    /** Stand-in: the host loads and unloads chunks. */
    public void setChunkLoaded(int cx, int cz, boolean loaded) {
        if (loaded) unloaded.remove(chunkKey(cx, cz));
        else unloaded.add(chunkKey(cx, cz));
    }

    public Chunk getChunkAt(int cx, int cz) {
        return new Chunk(this, cx, cz);
    }

    /** Every loaded chunk that holds a block or an entity. */
    public Chunk[] getLoadedChunks() {
        Set<Chunk> out = new HashSet<>();
        forEachBlock((pos, type) -> out.add(new Chunk(this, pos[0] >> 4, pos[2] >> 4)));
        for (Entity e : entities) {
            Location l = e.getLocation();
            out.add(new Chunk(this, l.getBlockX() >> 4, l.getBlockZ() >> 4));
        }
        out.removeIf(c -> !isChunkLoaded(c.getX(), c.getZ()));
        return out.toArray(new Chunk[0]);
    }

    // ---- entities ---------------------------------------------------------

    public List<Entity> getEntities() {
        return new ArrayList<>(entities);
    }

    public List<Player> getPlayers() {
        return getEntitiesByClass(Player.class);
    }

    public <T extends Entity> List<T> getEntitiesByClass(Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities) {
            if (type.isInstance(e)) out.add(type.cast(e));
        }
        return out;
    }

    /** Stand-in: puts an entity into this world, as spawning or joining does. */
    public <T extends Entity> T add(T entity) {
        entities.add(entity);
        return entity;
    }

    /** Stand-in: takes an entity out, as removing or quitting does. */
    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    public <T extends Entity> T spawn(Location at, Class<T> type) {
        // Only armor stands can be spawned here; Bukkit spawns any spawnable entity class.
        if (type != ArmorStand.class) throw new IllegalArgumentException("Cannot spawn " + type.getSimpleName());
        return type.cast(add(new ArmorStand(at)));
    }

    public Item dropItem(Location at, ItemStack item) {
        return add(new Item(at, item.clone()));
    }

    public Item dropItemNaturally(Location at, ItemStack item) {
        // Drops at exactly the given spot, without the random offset that Bukkit adds.
        return dropItem(at, item);
    }

    // ---- sounds and particles ------------------------------------------

    public void playSound(Location at, String sound, float volume, float pitch) {
        // Location, volume and pitch are ignored and no player hears anything, unlike Bukkit,
        // which plays the sound around that location.
        sounds.merge(sound, 1, Integer::sum);
    }

    public void spawnParticle(Particle particle, Location at, int count,
                              double dx, double dy, double dz, double speed) {
        // Only the particle's name is counted; position, count, offsets and speed are ignored, and
        // nothing is shown.
        particles.merge(particle.name(), 1, Integer::sum);
    }

    // ---- ray tracing ------------------------------------------------------

    /**
     * The first block along the ray that stops it: one that is not passable, a liquid unless fluids are
     * NEVER, or any non-air block unless passable ones are ignored. Null within maxDistance.
     */
    public RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance,
                                         FluidCollisionMode fluids, boolean ignorePassable) {
        Vector d = direction.clone().normalize();
        double[] pos = {start.getX(), start.getY(), start.getZ()};
        double[] dir = {d.getX(), d.getY(), d.getZ()};
        int[] cell = {start.getBlockX(), start.getBlockY(), start.getBlockZ()};
        double[] next = new double[3];
        double[] step = new double[3];
        for (int i = 0; i < 3; i++) {
            step[i] = dir[i] == 0 ? Double.POSITIVE_INFINITY : Math.abs(1 / dir[i]);
            double edge = dir[i] > 0 ? cell[i] + 1 - pos[i] : pos[i] - cell[i];
            next[i] = dir[i] == 0 ? Double.POSITIVE_INFINITY : edge * step[i];
        }
        double travelled = 0;
        BlockFace face = null;
        while (travelled <= maxDistance) {
            Block b = getBlockAt(cell[0], cell[1], cell[2]);
            // Each non-air block acts as a full cube here, whereas Bukkit tests the block's own
            // shape.
            if (stops(b.getType(), fluids, ignorePassable)) {
                Vector hit = new Vector(pos[0] + dir[0] * travelled, pos[1] + dir[1] * travelled,
                        pos[2] + dir[2] * travelled);
                return new RayTraceResult(hit, b, face);
            }
            int axis = next[0] <= next[1] && next[0] <= next[2] ? 0 : next[1] <= next[2] ? 1 : 2;
            travelled = next[axis];
            next[axis] += step[axis];
            cell[axis] += dir[axis] > 0 ? 1 : -1;
            face = switch (axis) {
                case 0 -> dir[0] > 0 ? BlockFace.WEST : BlockFace.EAST;
                case 1 -> dir[1] > 0 ? BlockFace.DOWN : BlockFace.UP;
                default -> dir[2] > 0 ? BlockFace.NORTH : BlockFace.SOUTH;
            };
        }
        return null;
    }

    private static boolean stops(Material type, FluidCollisionMode fluids, boolean ignorePassable) {
        if (type.isLiquid()) return fluids != FluidCollisionMode.NEVER;
        return !type.isPassable() || (!ignorePassable && type != Material.AIR);
    }
}
