package com.syvilix.comfycourtesy;

import java.util.HashSet;
import java.util.Set;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.inventory.InventoryPickupItemEvent;
import org.bukkit.inventory.Inventory;

/**
 * Placing, breaking and exploding our Comfy Courtesy blocks.
 *
 * The two tile types are normal vanilla blocks (a blast furnace and a
 * hopper) carrying extra data. Breaking one returns its item and switches
 * its effect off; explosions and entities may not remove it, and items
 * may not be moved into or out of it.
 */
final class BlockListener implements Listener {

    private final ComfyPlugin plugin;

    /** Block keys for protected blocks that are about to be broken. */
    private final Set<String> pending = new HashSet<>();

    BlockListener(ComfyPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * MONITOR with ignoreCancelled means only placements that went through get tagged. The
     * material check stops an item_type item that placed some other block from being tagged.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        String type = plugin.items().typeOf(event.getItemInHand());
        if (type == null) return;

        Block placed = event.getBlockPlaced();
        Player player = event.getPlayer();

        if (ComfyItems.HEATER.equals(type) && placed.getType() == Material.BLAST_FURNACE) {
            // tag() may wait a tick, and addHeater runs only once the tag is set. So this path
            // never registers an untagged block.
            plugin.tag(placed, plugin.heaterKey(), () -> plugin.registry().addHeater(placed));
            plugin.fx().actionBar(player,
                    "&6Spa heater placed. &7Right-click it to see how the room is doing.");
        } else if (ComfyItems.SHOWER.equals(type) && placed.getType() == Material.HOPPER) {
            plugin.tag(placed, plugin.showerKey(), () -> plugin.registry().addShower(placed));
            plugin.fx().actionBar(player,
                    "&bShower head placed. &7Right-click it to turn the water on.");
        }
    }

    /**
     * Break attempts are only marked here (and their vanilla drops turned
     * off); they are resolved at MONITOR once the break has gone through.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        Block block = event.getBlock();
        if (plugin.isProtected(block)) {
            event.setDropItems(false);
            // The key links this HIGHEST handler to onBroken at MONITOR, which finishes the break.
            pending.add(ComfyPlugin.key(block));
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onBroken(BlockBreakEvent event) {
        Block block = event.getBlock();
        // This handler does not ignore cancelled events, so it still sees cancelled breaks. The
        // key is removed before the cancel check, so a cancelled break never leaves a stale entry
        // in pending.
        if (!pending.remove(ComfyPlugin.key(block))) return;
        if (event.isCancelled()) return;

        Player player = event.getPlayer();
        // The block is still in place while the event fires, so the tag can still be read. Pending
        // holds only protected blocks, so anything that is not a heater is a shower head.
        boolean heater = plugin.isHeater(block);
        World world = block.getWorld();
        // Adding 0.5 on each axis drops the item from the block's centre. At 10,64,-3 it drops
        // from 10.5,64.5,-2.5.
        Location dropAt = block.getLocation().add(0.5, 0.5, 0.5);
        // Vanilla drops were already turned off, so creative players get nothing back.
        boolean survival = player.getGameMode() != GameMode.CREATIVE;

        if (heater) {
            plugin.registry().removeHeater(block);
            plugin.spa().forgetHeater(block);
            if (survival) world.dropItemNaturally(dropAt, plugin.items().heater(1));
        } else {
            plugin.registry().removeShower(block);
            plugin.showers().stopAt(block);
            if (survival) world.dropItemNaturally(dropAt, plugin.items().showerHead(1));
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onExplode(EntityExplodeEvent event) {
        // Only protected blocks are taken out; the rest of the explosion goes ahead.
        event.blockList().removeIf(plugin::isProtected);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        event.blockList().removeIf(plugin::isProtected);
    }

    /** Entities such as falling blocks or endermen may not change a protected block. */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntityChange(EntityChangeBlockEvent event) {
        if (plugin.isProtected(event.getBlock())) event.setCancelled(true);
    }

    /** Stop items being piped into or out of a registered heater or shower head. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onMove(InventoryMoveItemEvent event) {
        if (guarded(event.getDestination()) || guarded(event.getSource())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPickup(InventoryPickupItemEvent event) {
        if (guarded(event.getInventory())) event.setCancelled(true);
    }

    /** Is this inventory one of ours - and therefore not a chest to pipe into? */
    private boolean guarded(Inventory inventory) {
        // Virtual inventories have no location and are never guarded.
        var location = inventory.getLocation();
        if (location == null || location.getWorld() == null) return false;
        Block block = location.getBlock();
        Material type = block.getType();
        if (type != Material.BLAST_FURNACE && type != Material.HOPPER) return false;

        // We only guard our own registered tiles; a plain hopper under a
        // furnace remains an ordinary plain hopper.
        boolean registered = plugin.registry().hasHeater(block) || plugin.registry().hasShower(block);
        // A block registered but untagged is dropped from both lists and treated as plain.
        if (registered && !plugin.isProtected(block)) {
            // The tag has gone missing, so the registry entry is stale. Clear it.
            plugin.registry().removeHeater(block);
            plugin.registry().removeShower(block);
            return false;
        }
        return registered;
    }
}
