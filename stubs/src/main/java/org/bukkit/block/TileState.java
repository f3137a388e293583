// Stand-in for the Bukkit API: a snapshot of a block that keeps persistent data.
package org.bukkit.block;

import org.bukkit.persistence.PersistentDataContainer;

public final class TileState extends BlockState {

    private final PersistentDataContainer data;

    TileState(Block block) {
        super(block);
        this.data = block.getWorld().tileDataAt(block.getX(), block.getY(), block.getZ()).copy();
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    public boolean update() {
        if (!super.update()) return false;
        Block b = getBlock();
        b.getWorld().tileDataAt(b.getX(), b.getY(), b.getZ()).replaceWith(data);
        return true;
    }
}
