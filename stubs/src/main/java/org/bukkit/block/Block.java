// Stand-in for the Bukkit API: a handle on one block position; the world holds what is there.
package org.bukkit.block;

import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public final class Block {

    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }

    public Material getType() {
        return world.typeAt(x, y, z);
    }

    /** Changes the block; its data, persistent data and inventory start afresh. */
    public void setType(Material type) {
        world.setTypeAt(x, y, z, type);
    }

    public BlockData getBlockData() {
        return world.dataAt(x, y, z).clone();
    }

    public void setBlockData(BlockData data) {
        setType(data.getMaterial());
        world.setDataAt(x, y, z, data.clone());
    }

    public Block getRelative(BlockFace face) {
        return world.getBlockAt(x + face.getModX(), y + face.getModY(), z + face.getModZ());
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    public boolean isPassable() {
        return getType().isPassable();
    }

    public boolean isLiquid() {
        return getType().isLiquid();
    }

    /** A snapshot: a TileState for blocks that keep persistent data, else a plain BlockState. */
    public BlockState getState() {
        return world.isTile(getType()) ? new TileState(this) : new BlockState(this);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Block b && b.world == world && b.x == x && b.y == y && b.z == z;
    }

    @Override
    public int hashCode() {
        return Objects.hash(world.getName(), x, y, z);
    }
}
