/*
 * Starts and stops the plugin and holds what the other classes share. onEnable creates the data
 * keys, settings, effects helper and items, then the registry and managers, registers these and
 * two listeners for events, wires /comfy, scans already loaded chunks for tiles and calls start on
 * the spa, shower and seat managers. Other classes reach each other through its accessors, and
 * every object exists before the listeners are registered. It also holds helpers for chat colour,
 * block keys and tile tags: a placed heater or shower head carries a byte under its own key in the
 * block's persistent data, and the is- checks pair that tag with the expected material.
 */
package com.syvilix.comfycourtesy;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.TileState;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Comfy Courtesy: spa heaters, shower heads and darts.
 *
 * The plugin itself is mostly a switchboard. Behaviour lives in small,
 * single-purpose managers.
 */
public final class ComfyPlugin extends JavaPlugin {

    static final String USE_PERMISSION = "comfycourtesy.use";
    static final String ADMIN_PERMISSION = "comfycourtesy.admin";

    private Settings settings;
    private Fx fx;
    private ComfyItems items;
    private TileRegistry registry;
    private SpaManager spa;
    private ShowerManager showers;
    private DartsManager darts;
    private SeatManager seats;

    private NamespacedKey heaterKey;
    private NamespacedKey showerKey;
    private NamespacedKey itemKey;
    private NamespacedKey seatKey;
    private NamespacedKey dartKey;

    @Override
    public void onEnable() {
        // saveDefaultConfig writes the bundled config.yml only if the data folder has none yet.
        saveDefaultConfig();

        // Keys come first because make reads itemKey, and make already runs while recipes are
        // registered a few lines below.
        heaterKey = new NamespacedKey(this, ComfyItems.HEATER);
        showerKey = new NamespacedKey(this, ComfyItems.SHOWER);
        itemKey = new NamespacedKey(this, "item_type");
        seatKey = new NamespacedKey(this, "seat");
        dartKey = new NamespacedKey(this, "dart");

        settings = new Settings(this);
        fx = new Fx(this);
        items = new ComfyItems(this);
        if (settings.recipesEnabled) {
            items.registerRecipes();
        }

        registry = new TileRegistry(this);

        spa = new SpaManager(this);
        showers = new ShowerManager(this);
        darts = new DartsManager(this);
        seats = new SeatManager(this);

        PluginManager pm = getServer().getPluginManager();
        pm.registerEvents(registry, this);
        pm.registerEvents(spa, this);
        pm.registerEvents(showers, this);
        pm.registerEvents(darts, this);
        pm.registerEvents(seats, this);
        pm.registerEvents(new BlockListener(this), this);
        pm.registerEvents(new ConnectionListener(this), this);

        ComfyCommand command = new ComfyCommand(this);
        // getCommand returns null when plugin.yml declares no such command; the plugin then runs
        // without /comfy instead of failing to enable.
        PluginCommand pluginCommand = getCommand("comfy");
        if (pluginCommand != null) {
            pluginCommand.setExecutor(command);
            pluginCommand.setTabCompleter(command);
        }

        // Pick up tiles in chunks that are already loaded.
        registry.scanLoaded();
        seats.sweepOrphans();

        spa.start();
        showers.start();
        seats.start();

        getLogger().info("Comfy Courtesy is ready. Time to relax.");
    }

    @Override
    public void onDisable() {
        // Seats are released before the other managers shut down.
        if (seats != null) seats.shutdown();
        // Each null check covers an onEnable that failed before that manager was created.
        if (showers != null) showers.shutdown();
        if (spa != null) spa.shutdown();
        if (darts != null) darts.shutdown();
        if (items != null) items.removeRecipes();
    }

    // ---- lifecycle ---------------------------------------------------

    void reloadAll() {
        // Only the config and Settings are rebuilt; keys, managers and listeners stay as they
        // were. Recipes follow the new flag and are removed when it is off.
        reloadConfig();
        settings = new Settings(this);
        if (settings.recipesEnabled) {
            items.registerRecipes();
        } else {
            items.removeRecipes();
        }
    }

    // ---- helpers shared by the managers -----------------------------

    static String c(String text) {
        // Turns & colour codes into the section-sign form, so "&aHi" shows as green text.
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    void tell(Player player, String message) {
        player.sendMessage(c("&d[Comfy] &r") + c(message));
    }

    static String key(Block block) {
        // Produces text like worldUid:10:64:-3, one string per block position across all worlds,
        // for use as a set key such as BlockListener's pending set.
        return block.getWorld().getUID() + ":" + block.getX() + ":" + block.getY() + ":" + block.getZ();
    }

    /**
     * Tag a block's persistent data once its state can carry it; if that is
     * not possible right away, try once more on the next tick.
     */
    void tag(Block block, NamespacedKey key, Runnable after) {
        // after runs only once the tag is written, so a block is never registered without its tag.
        // If the state is not a tile yet, one retry runs on the next tick; if that also fails, the
        // block stays untagged and after never runs.
        if (tryTag(block, key)) {
            after.run();
            return;
        }
        getServer().getScheduler().runTask(this, () -> {
            if (tryTag(block, key)) after.run();
        });
    }

    private boolean tryTag(Block block, NamespacedKey key) {
        BlockState state = block.getState();
        // Only tile states have a persistent data container; update writes the changed state back
        // to the world, and without it the tag would be lost.
        if (state instanceof TileState tile) {
            tile.getPersistentDataContainer().set(key, PersistentDataType.BYTE, (byte) 1);
            tile.update();
            return true;
        }
        return false;
    }

    boolean hasTag(Block block, NamespacedKey key) {
        BlockState state = block.getState();
        // Non-tile blocks give false, and only the presence of the key matters, not the byte
        // stored.
        return state instanceof TileState tile
                && tile.getPersistentDataContainer().has(key, PersistentDataType.BYTE);
    }

    boolean isHeater(Block block) {
        return block.getType() == Material.BLAST_FURNACE && hasTag(block, heaterKey);
    }

    boolean isShowerHead(Block block) {
        return block.getType() == Material.HOPPER && hasTag(block, showerKey);
    }

    boolean isProtected(Block block) {
        Material type = block.getType();
        // Each material is checked only against its own key, so a hopper carrying the heater tag
        // is not protected.
        if (type == Material.BLAST_FURNACE) return hasTag(block, heaterKey);
        if (type == Material.HOPPER) return hasTag(block, showerKey);
        return false;
    }

    // ---- accessors ---------------------------------------------------

    Settings settings() { return settings; }
    Fx fx() { return fx; }
    ComfyItems items() { return items; }
    TileRegistry registry() { return registry; }
    SpaManager spa() { return spa; }
    ShowerManager showers() { return showers; }
    DartsManager darts() { return darts; }
    SeatManager seats() { return seats; }

    NamespacedKey heaterKey() { return heaterKey; }
    NamespacedKey showerKey() { return showerKey; }
    NamespacedKey itemKey() { return itemKey; }
    NamespacedKey seatKey() { return seatKey; }
    NamespacedKey dartKey() { return dartKey; }

    /** The online player with this id, or null if they are offline. */
    static Player online(UUID id) {
        return Bukkit.getPlayer(id);
    }
}
