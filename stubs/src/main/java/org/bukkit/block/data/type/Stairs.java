// Stand-in for the Bukkit API: stairs with a facing and a half.
package org.bukkit.block.data.type;

import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.BlockData;

public final class Stairs extends BlockData implements Bisected {

    private BlockFace facing = BlockFace.NORTH;
    private Half half = Half.BOTTOM;

    public Stairs(Material material) {
        super(material);
    }

    public BlockFace getFacing() { return facing; }
    public void setFacing(BlockFace facing) { this.facing = facing; }

    @Override
    public Half getHalf() { return half; }

    @Override
    public void setHalf(Half half) { this.half = half; }

    @Override
    public String getAsString() {
        // Bukkit's string also lists shape and waterlogged; this stub gives only facing and half.
        return super.getAsString() + "[facing=" + facing.name().toLowerCase(Locale.ROOT)
                + ",half=" + half.name().toLowerCase(Locale.ROOT) + "]";
    }
}
