// Stand-in for the Bukkit API: the material tags that the plug-in reads.
package org.bukkit;

public interface Tag<T> {

    boolean isTagged(T item);

    /**
     * Wooden tags here match oak only; PLANKS adds spruce.
     */
    Tag<Material> PLANKS = m -> m == Material.OAK_PLANKS || m == Material.SPRUCE_PLANKS;
    Tag<Material> LOGS = m -> m == Material.OAK_LOG;
    Tag<Material> WOODEN_STAIRS = m -> m == Material.OAK_STAIRS;
    Tag<Material> WOODEN_SLABS = m -> m == Material.OAK_SLAB;
    Tag<Material> WOODEN_DOORS = m -> m == Material.OAK_DOOR;
    Tag<Material> WOODEN_TRAPDOORS = m -> m == Material.OAK_TRAPDOOR;
    Tag<Material> WOODEN_FENCES = m -> m == Material.OAK_FENCE;
    Tag<Material> WOODEN_BUTTONS = m -> m == Material.OAK_BUTTON;
    Tag<Material> STAIRS = m -> m.name().endsWith("_STAIRS");
}
