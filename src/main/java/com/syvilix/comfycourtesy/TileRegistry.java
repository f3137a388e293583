/*
 * Keeps in-memory indexes of heater and shower blocks, each keyed by ComfyPlugin.key(block).
 * Blocks enter through the add methods, or through scans that find blast furnaces and hoppers
 * whose persistent data holds the plugin's heater or shower BYTE key. Chunk loads trigger a scan,
 * and chunk unloads drop the indexed blocks in that chunk.
 */
package com.syvilix.comfycourtesy;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.TileState;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

final class TileRegistry implements Listener {
    private final ComfyPlugin plugin;
    /**
     * LinkedHashMap keeps the order blocks were added in. Adding a block again under the same key
     * replaces its value but keeps its original position.
     */
    private final Map<String, Block> heaters = new LinkedHashMap<>();
    private final Map<String, Block> showers = new LinkedHashMap<>();

    TileRegistry(ComfyPlugin plugin) {
        this.plugin = plugin;
    }

    void addHeater(Block block) {
        heaters.put(ComfyPlugin.key(block), block);
    }

    void addShower(Block block) {
        showers.put(ComfyPlugin.key(block), block);
    }

    void removeHeater(Block block) {
        heaters.remove(ComfyPlugin.key(block));
    }

    void removeShower(Block block) {
        showers.remove(ComfyPlugin.key(block));
    }

    boolean hasHeater(Block block) {
        return heaters.containsKey(ComfyPlugin.key(block));
    }

    boolean hasShower(Block block) {
        return showers.containsKey(ComfyPlugin.key(block));
    }

    /**
     * Returns a new list, so changes to it do not affect the registry.
     */
    List<Block> heaters() {
        return new ArrayList<>(heaters.values());
    }

    List<Block> showers() {
        return new ArrayList<>(showers.values());
    }

    /**
     * Chunks that are already loaded raise no new ChunkLoadEvent, so this picks them up.
     */
    void scanLoaded() {
        for (World world : Bukkit.getWorlds())
            for (Chunk chunk : world.getLoadedChunks())
                scan(chunk);
    }

    void scan(Chunk chunk) {
        for (BlockState state : chunk.getTileEntities()) {
            // Only TileState exposes a PersistentDataContainer. Other tile entities are skipped.
            if (!(state instanceof TileState tile)) continue;
            Material type = state.getType();
            if (type != Material.BLAST_FURNACE && type != Material.HOPPER) continue;
            PersistentDataContainer data = tile.getPersistentDataContainer();
            // Only the marker key's presence matters, not its value. A scan only adds blocks and
            // never removes entries.
            if (type == Material.BLAST_FURNACE && data.has(plugin.heaterKey(), PersistentDataType.BYTE))
                addHeater(state.getBlock());
            else if (type == Material.HOPPER && data.has(plugin.showerKey(), PersistentDataType.BYTE))
                addShower(state.getBlock());
        }
    }

    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        scan(event.getChunk());
    }

    @EventHandler
    public void onChunkUnload(ChunkUnloadEvent event) {
        Chunk chunk = event.getChunk();
        dropChunk(heaters, chunk);
        dropChunk(showers, chunk);
    }

    // Removes every block lying in the given chunk (block coordinate >> 4 is the chunk coordinate).
    private static void dropChunk(Map<String, Block> map, Chunk chunk) {
        // Shifting is floor division, so x = -1 gives -1 >> 4 = -1, which is chunk -1. The world
        // UID check keeps blocks in other worlds that share the same chunk coordinates.
        map.values().removeIf(block -> block.getX() >> 4 == chunk.getX()
                && block.getZ() >> 4 == chunk.getZ()
                && block.getWorld().getUID().equals(chunk.getWorld().getUID()));
    }
}
