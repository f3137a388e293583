// Stand-in for the Bukkit API: the materials that the plug-in, the console and the tests name.
package org.bukkit;

import java.util.Locale;

// WHITE_WOOL_STAIRS is not in the standard game; it is here so that the couches' default rule can be run.
public enum Material {
    AIR("bp"), STONE("b"), GLASS("b"), OAK_PLANKS("b"), SPRUCE_PLANKS("b"), OAK_LOG("b"),
    OAK_STAIRS("b"), OAK_SLAB("b"), OAK_DOOR("bi"), OAK_TRAPDOOR("bi"), OAK_FENCE("bi"), OAK_BUTTON("bip"),
    STONE_STAIRS("b"), WHITE_WOOL_STAIRS("b"), WHITE_WOOL("b"), TARGET("b"), WATER("bpl"),
    BLAST_FURNACE("bi"), HOPPER("bi"), BARREL("bi"), BAMBOO_BLOCK("b"), STRIPPED_BAMBOO_BLOCK("b"),
    BAMBOO_MOSAIC("b"), MAGMA_BLOCK("b"),
    BUCKET(""), WATER_BUCKET(""), COPPER_INGOT(""), FEATHER(""), IRON_INGOT(""), IRON_NUGGET(""), STICK("");

    private final String traits;

    Material(String traits) {
        this.traits = traits;
    }

    public boolean isBlock() {
        return traits.contains("b");
    }

    public boolean isInteractable() {
        return traits.contains("i");
    }

    /** Stand-in: whether a block of this material lets entities through. */
    public boolean isPassable() {
        return traits.contains("p");
    }

    /** Stand-in: whether a block of this material is a liquid. */
    public boolean isLiquid() {
        return traits.contains("l");
    }

    /** The material named as the game writes it, e.g. "oak_planks" or "minecraft:oak_planks", or null. */
    public static Material matchMaterial(String name) {
        String id = name.toUpperCase(Locale.ROOT).replace("MINECRAFT:", "");
        for (Material m : values()) {
            if (m.name().equals(id)) return m;
        }
        return null;
    }
}
