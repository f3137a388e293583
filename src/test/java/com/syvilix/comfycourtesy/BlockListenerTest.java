/*
 * Checks what happens to heater and shower blocks after they are placed. Placing one tags and
 * registers it. Breaking it unregisters it and drops the comfy item except in creative.
 * Explosions, block changes, hoppers and item pickup leave tagged blocks untouched, and the
 * registry finds them again after a plug-in reload and after their chunk is unloaded and loaded
 * again. Each test runs a fresh server in its own directory through Running. It sends console
 * lines and asserts on the printed lines, the world's blocks and the plug-in's registry.
 */
package com.syvilix.comfycourtesy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Item;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BlockListenerTest {

    /**
     * JUnit gives each test method its own empty directory, so a config or scores file written in
     * one test never reaches another.
     */
    @TempDir
    Path dir;

    /**
     * Lists every dropped item entity in the world. The list is queried again each time, so a drop
     * removed with remove() stops counting.
     */
    private static List<Item> drops(Running r) {
        return r.world().getEntitiesByClass(Item.class);
    }

    @Test
    void placingTagsAndRegistersOnlyComfyItems() {
        try (Running r = new Running(dir)) {
            r.run("join Alex", "comfy give heater Alex");
            assertEquals(List.of("[Alex action bar] Spa heater placed. Right-click it to see how the room is doing."),
                    r.run("place Alex 0 64 3"));
            Block heater = r.world().getBlockAt(0, 64, 3);
            assertTrue(r.plugin().isHeater(heater));
            assertTrue(r.plugin().registry().hasHeater(heater));
            // Placing used up the only heater Alex held, which leaves the main hand empty.
            assertEquals(Material.AIR, r.player("Alex").getInventory().getItemInMainHand().getType());

            r.run("comfy give shower Alex");
            assertEquals(List.of("[Alex action bar] Shower head placed. Right-click it to turn the water on."),
                    r.run("place Alex 1 64 3"));
            Block shower = r.world().getBlockAt(1, 64, 3);
            assertTrue(r.plugin().isShowerHead(shower));
            assertTrue(r.plugin().registry().hasShower(shower));

            // A plain blast furnace and a plain hopper carry no tag, so placing them prints
            // nothing and leaves them neither protected nor registered; only the tag marks a comfy
            // block, not its material.
            assertEquals(List.of(), r.run("hold Alex blast_furnace", "place Alex 2 64 3", "hold Alex hopper", "place Alex 3 64 3"));
            for (int x = 2; x <= 3; x++) {
                Block plain = r.world().getBlockAt(x, 64, 3);
                assertFalse(r.plugin().isProtected(plain));
                assertFalse(r.plugin().registry().hasHeater(plain) || r.plugin().registry().hasShower(plain));
            }
        }
    }

    @Test
    void breakingGivesTheComfyItemBackInSurvivalOnly() {
        try (Running r = new Running(dir)) {
            // Alex has not changed game mode yet, so breaking the heater empties the block,
            // unregisters it and drops exactly one item that typeOf reads as a heater.
            r.run("join Alex", "comfy give heater Alex", "place Alex 0 64 3", "break Alex 0 64 3");
            Block heater = r.world().getBlockAt(0, 64, 3);
            assertEquals(Material.AIR, heater.getType());
            assertFalse(r.plugin().registry().hasHeater(heater));
            assertEquals(1, drops(r).size());
            assertEquals(ComfyItems.HEATER, r.plugin().items().typeOf(drops(r).get(0).getItemStack()));
            // Removing the checked drop lets the creative-mode check below expect an empty list.
            drops(r).get(0).remove();

            // In creative mode the shower still leaves the registry, but nothing drops.
            r.run("comfy give shower Alex", "place Alex 1 64 3", "gamemode Alex creative", "break Alex 1 64 3");
            assertFalse(r.plugin().registry().hasShower(r.world().getBlockAt(1, 64, 3)));
            assertTrue(drops(r).isEmpty());

            // A vanilla blast furnace broken in survival drops as itself, and typeOf returns null
            // for it because it carries no comfy tag.
            r.run("gamemode Alex survival", "fill 2 64 3 2 64 3 blast_furnace", "break Alex 2 64 3");
            assertEquals(Material.BLAST_FURNACE, drops(r).get(0).getItemStack().getType());
            assertNull(r.plugin().items().typeOf(drops(r).get(0).getItemStack()));
        }
    }

    @Test
    void explosionsEntitiesAndHoppersLeaveTaggedBlocksAlone() {
        try (Running r = new Running(dir)) {
            // The stone floor under both blocks shows that the explosion did destroy something
            // near them.
            r.run("join Alex", "fill 0 63 0 4 63 4 stone",
                    "comfy give heater Alex", "place Alex 1 64 1", "comfy give shower Alex", "place Alex 3 64 1");
            // The floor block at the blast centre becomes air while the heater next to it is still
            // a blast furnace.
            r.run("explode 2 63 2 3");
            assertEquals(Material.AIR, r.world().getBlockAt(2, 63, 2).getType());
            assertEquals(Material.BLAST_FURNACE, r.world().getBlockAt(1, 64, 1).getType());
            // A second explosion in its block form, followed by a direct change of the shower to
            // air, still leaves both blocks testing as comfy blocks.
            r.run("explode 2 63 2 3 block", "change 3 64 1 air");
            assertTrue(r.plugin().isHeater(r.world().getBlockAt(1, 64, 1)));
            assertTrue(r.plugin().isShowerHead(r.world().getBlockAt(3, 64, 1)));

            // Both plain hoppers and the shower head are given two sticks each, so every move
            // below has items available.
            r.run("fill 5 64 0 6 64 0 hopper", "put 5 64 0 stick 2", "put 3 64 1 stick 2");
            // Moves into or out of the shower head are refused while a move between plain hoppers
            // succeeds, so the refusal follows the tag and not the block type.
            assertEquals(List.of("did not move", "did not move", "moved"),
                    r.run("hopper 5 64 0 3 64 1", "hopper 3 64 1 5 64 0", "hopper 5 64 0 6 64 0"));
            // The dropped stick lands on top of the shower, and a second one lands on the plain
            // hopper at x 6; only the plain hopper picks its drop up.
            r.run("hold Alex stick", "tp Alex 3.5 65 1.5");
            r.world().dropItem(r.world().getBlockAt(3, 65, 1).getLocation().add(0.5, 0.2, 0.5), r.player("Alex")
                    .getInventory().getItemInMainHand());
            r.world().dropItem(r.world().getBlockAt(6, 65, 0).getLocation().add(0.5, 0.2, 0.5), r.player("Alex")
                    .getInventory().getItemInMainHand());
            assertEquals(List.of("did not pick up", "picked up"), r.run("pickup 3 64 1", "pickup 6 64 0"));
        }
    }

    @Test
    void registryFindsTaggedBlocksAfterReloadAndChunkReload() {
        try (Running r = new Running(dir)) {
            // The shower at x 20 lies in chunk 1, so unloading chunk 0 0 removes only the heater
            // from the registry.
            r.run("join Alex", "comfy give heater Alex", "place Alex 0 64 3", "comfy give shower Alex", "place Alex 20 64 3");
            Block heater = r.world().getBlockAt(0, 64, 3);
            Block shower = r.world().getBlockAt(20, 64, 3);
            // Both blocks are still found after the plug-in restarts, even though they were placed
            // before the reload.
            r.run("reload");
            assertTrue(r.plugin().registry().hasHeater(heater));
            assertTrue(r.plugin().registry().hasShower(shower));
            // While its chunk is unloaded the heater is absent from the registry, but the shower
            // in chunk 1 stays.
            r.run("unload 0 0");
            assertFalse(r.plugin().registry().hasHeater(heater));
            assertTrue(r.plugin().registry().hasShower(shower));
            // Loading the chunk again brings the heater back into the registry.
            r.run("load 0 0");
            assertTrue(r.plugin().registry().hasHeater(heater));
        }
    }
}
