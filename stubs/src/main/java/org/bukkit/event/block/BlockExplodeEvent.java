// Stand-in for the Bukkit API.
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/**
 * Unlike Bukkit's, no explosion yield here.
 */
public final class BlockExplodeEvent extends Event implements Cancellable {

    private final Block block;
    private final List<Block> blockList;

    public BlockExplodeEvent(Block block, List<Block> blockList) {
        this.block = block;
        this.blockList = blockList;
    }

    public Block getBlock() {
        return block;
    }

    public List<Block> blockList() {
        return blockList;
    }
}
