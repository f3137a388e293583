/*
 * Builds the three custom item stacks and their crafting recipes. Every stack comes from make,
 * which writes a type string under the plugin's item key into the stack's persistent data. typeOf
 * reads that string back, so other code recognises items by this tag and not by material or name.
 * The three recipe keys are made once in the constructor. registerRecipes removes any recipes
 * under those keys before adding them, so it can run again on reload, and discover unlocks the
 * same three recipes for a player.
 */
package com.syvilix.comfycourtesy;

import java.util.Arrays;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * The three custom items and their recipes.
 *
 * Everything hangs off the `item_type` container on the ItemStack, not on
 * the item's look, so a plain hopper is not mistaken for a shower head.
 */
final class ComfyItems {

    /**
     * These strings are written into item data and also name the recipe keys and, in ComfyPlugin,
     * the block tag keys, so changing one means items and blocks made earlier are no longer
     * recognised.
     */
    static final String HEATER = "spa_heater";
    static final String SHOWER = "shower_head";
    static final String DARTS = "darts";

    private final ComfyPlugin plugin;

    private final NamespacedKey heaterRecipe;
    private final NamespacedKey showerRecipe;
    private final NamespacedKey dartsRecipe;

    ComfyItems(ComfyPlugin plugin) {
        this.plugin = plugin;
        this.heaterRecipe = new NamespacedKey(plugin, HEATER);
        this.showerRecipe = new NamespacedKey(plugin, SHOWER);
        this.dartsRecipe = new NamespacedKey(plugin, DARTS);
    }

    ItemStack heater(int amount) {
        return make(Material.BLAST_FURNACE, amount, HEATER,
                "&6&lSpa Heater",
                "&7Place it inside a sealed, mostly wooden room",
                "&7for a sauna, or against a small pool for a hot tub.",
                "&7Right-click it to check how it is doing.",
                "&7Right-click with a water bucket for steam.");
    }

    ItemStack showerHead(int amount) {
        return make(Material.HOPPER, amount, SHOWER,
                "&b&lShower Head",
                "&7Mount it up high. Right-click to turn it on and off.",
                "&7Stand under the water to freshen up.");
    }

    ItemStack darts(int amount) {
        return make(Material.IRON_NUGGET, amount, DARTS,
                "&e&lDarts",
                "&7Right-click to throw at a Target block.",
                "&7Three darts a round. They never run out.");
    }

    private ItemStack make(Material material, int amount, String type, String name, String... lore) {
        // The amount is clamped to 1..64 here as well, so any caller gets a usable stack size: 0
        // becomes 1 and 200 becomes 64.
        ItemStack item = new ItemStack(material, clamp(amount));
        ItemMeta meta = item.getItemMeta();
        // If the material has no meta, the stack is returned without the tag, and typeOf then
        // reports null for it.
        if (meta != null) {
            meta.setDisplayName(ComfyPlugin.c(name));
            meta.setLore(Arrays.stream(lore).map(ComfyPlugin::c).toList());
            // The glint sets comfy items apart from their vanilla look-alikes.
            meta.setEnchantmentGlintOverride(true);
            meta.getPersistentDataContainer().set(plugin.itemKey(), PersistentDataType.STRING, type);
            item.setItemMeta(meta);
        }
        return item;
    }

    /** The item_type of an ItemStack, or null for anything else. */
    String typeOf(ItemStack item) {
        // A stack without meta returns null at once; a stack whose container lacks the key also
        // gives null, which callers treat as not a comfy item.
        if (item == null || !item.hasItemMeta()) return null;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return null;
        return meta.getPersistentDataContainer().get(plugin.itemKey(), PersistentDataType.STRING);
    }

    void registerRecipes() {
        // Removing first lets this run again on reload without clashing with recipes added earlier
        // under the same keys.
        removeRecipes();

        // All three recipes share one try, so a failure skips the recipes after it; the warning is
        // logged and the plugin keeps running.
        try {
            ShapedRecipe heater = new ShapedRecipe(heaterRecipe, heater(1));
            // Two rows: three iron ingots over magma, blast furnace, magma.
            heater.shape("III", "MBM");
            heater.setIngredient('I', Material.IRON_INGOT);
            heater.setIngredient('M', Material.MAGMA_BLOCK);
            heater.setIngredient('B', Material.BLAST_FURNACE);
            Bukkit.addRecipe(heater);

            ShapedRecipe shower = new ShapedRecipe(showerRecipe, showerHead(1));
            // The spaces leave the outer slots of the second row empty, so the hopper must sit
            // centred under the copper row.
            shower.shape("CCC", " H ");
            shower.setIngredient('C', Material.COPPER_INGOT);
            shower.setIngredient('H', Material.HOPPER);
            Bukkit.addRecipe(shower);

            ShapedRecipe darts = new ShapedRecipe(dartsRecipe, darts(1));
            // One column: nugget tip, stick shaft, feather flights.
            darts.shape("N", "S", "F");
            darts.setIngredient('N', Material.IRON_NUGGET);
            darts.setIngredient('S', Material.STICK);
            darts.setIngredient('F', Material.FEATHER);
            Bukkit.addRecipe(darts);
        } catch (RuntimeException e) {
            plugin.getLogger().warning("Could not register a Comfy Courtesy recipe: " + e.getMessage());
        }
    }

    void removeRecipes() {
        try {
            Bukkit.removeRecipe(heaterRecipe);
            Bukkit.removeRecipe(showerRecipe);
            Bukkit.removeRecipe(dartsRecipe);
        } catch (RuntimeException ignored) {
            // Removal is best-effort.
        }
    }

    void discover(Player player) {
        try {
            player.discoverRecipes(List.of(heaterRecipe, showerRecipe, dartsRecipe));
        } catch (RuntimeException ignored) {
            // Discovery is best-effort.
        }
    }

    private static int clamp(int amount) {
        return Math.max(1, Math.min(64, amount));
    }
}
