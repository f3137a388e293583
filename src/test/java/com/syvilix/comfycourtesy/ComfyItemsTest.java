/*
 * Checks the three shaped recipes for the heater, shower and darts. Each grid crafts its tagged
 * item, and recipes are discovered on join. Turning the config switch off and on through reload
 * removes all three and adds them back.
 */
package com.syvilix.comfycourtesy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ComfyItemsTest {

    @TempDir
    Path dir;

    /**
     * The regex rewrites only the enabled line that is followed by a blank line and the effects
     * section, so other enabled keys in the config keep their values; the change then takes effect
     * through comfy reload.
     */
    private void setRecipes(Running r, boolean on) throws Exception {
        Path config = dir.resolve("plugins/ComfyCourtesy/config.yml");
        Files.writeString(config, Files.readString(config).replaceAll("(?m)^  enabled: (true|false)$(?=\\n\\neffects)",
                "  enabled: " + on));
        r.run("comfy reload");
    }

    @Test
    void craftingGridsGiveTheComfyItems() {
        try (Running r = new Running(dir)) {
            r.run("join Alex");
            // Grids are written top row first with dashes for empty slots; the darts items in the
            // right-hand column craft, but the same three items laid out as the top row match
            // nothing.
            assertEquals(List.of("Alex crafted Spa Heater x1", "Alex crafted Shower Head x1", "Alex crafted Darts x1",
                    "No recipe matches that grid."), r.run(
                    "craft Alex iron_ingot,iron_ingot,iron_ingot magma_block,blast_furnace,magma_block -,-,-",
                    "craft Alex -,-,- copper_ingot,copper_ingot,copper_ingot -,hopper,-",
                    "craft Alex -,-,iron_nugget -,-,stick -,-,feather",
                    "craft Alex iron_nugget,stick,feather -,-,- -,-,-"));
            List<String> types = List.of(ComfyItems.HEATER, ComfyItems.SHOWER, ComfyItems.DARTS);
            // Crafted items land in slots 0 to 2 in the order they were crafted.
            for (int slot = 0; slot < 3; slot++) {
                ItemStack item = r.player("Alex").getInventory().getItem(slot);
                assertEquals(types.get(slot), r.plugin().items().typeOf(item));
                assertTrue(item.getItemMeta().getLore().size() >= 2);
            }
        }
    }

    @Test
    void recipesSwitchWithTheConfigAndAreDiscoveredOnJoin() throws Exception {
        try (Running r = new Running(dir)) {
            r.run("join Alex");
            // Alex, who joined while recipes were on, has discovered all three.
            assertEquals(3, r.player("Alex").getDiscoveredRecipes().size());
            setRecipes(r, false);
            assertTrue(r.server.recipeKeys().isEmpty());
            r.run("join Bob");
            assertTrue(r.player("Bob").getDiscoveredRecipes().isEmpty());
            assertEquals(List.of("No recipe matches that grid."), r.run("craft Bob -,-,iron_nugget -,-,stick -,-,feather"));
            setRecipes(r, true);
            // Enabling twice checks that turning recipes on while they are already registered
            // leaves three keys and logs no registration error.
            setRecipes(r, true);
            assertEquals(3, r.server.recipeKeys().size());
            assertTrue(r.lines.stream().noneMatch(l -> l.contains("Could not register")));
        }
    }
}
