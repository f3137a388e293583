// Stand-in for the Bukkit API: a 16 by 16 column of a world.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.block.BlockState;

public final class Chunk {

    private final World world;
    private final int x;
    private final int z;

    Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getZ() { return z; }

    /** Snapshots of the blocks in this chunk that keep persistent data. */
    public BlockState[] getTileEntities() {
        List<BlockState> out = new ArrayList<>();
        world.forEachBlock((pos, type) -> {
            if (world.isTile(type) && pos[0] >> 4 == x && pos[2] >> 4 == z) {
                out.add(world.getBlockAt(pos[0], pos[1], pos[2]).getState());
            }
        });
        return out.toArray(new BlockState[0]);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Chunk c && c.world == world && c.x == x && c.z == z;
    }

    @Override
    public int hashCode() {
        return x * 31 + z;
    }
}
