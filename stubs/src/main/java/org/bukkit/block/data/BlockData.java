// Stand-in for the Bukkit API: a block's material and its states.
package org.bukkit.block.data;

import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.block.data.type.Stairs;

public class BlockData implements Cloneable {

    private final Material material;

    protected BlockData(Material material) {
        this.material = material;
    }

    /** Plain data for most materials, Stairs for every *_STAIRS. */
    public static BlockData of(Material material) {
        return material.name().endsWith("_STAIRS") ? new Stairs(material) : new BlockData(material);
    }

    public Material getMaterial() {
        return material;
    }

    /** As the game writes it, e.g. minecraft:oak_stairs[facing=north,half=bottom]. */
    public String getAsString() {
        return "minecraft:" + material.name().toLowerCase(Locale.ROOT);
    }

    @Override
    public BlockData clone() {
        try {
            return (BlockData) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
