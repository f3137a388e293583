/*
 * Tests the heater as a sauna and as a hot tub. Players inside a working setup get a warm message
 * and regeneration, and leaving after a long enough stay grants Haste and Resistance. A
 * right-click reports why a setup does or does not work. Pouring a water bucket adds steam and
 * heat, with a wait between pours. Spectators, dead players and players without permission get
 * nothing. sauna builds a sealed plank room around a heater, and heater has a separate Builder
 * place one so the players under test keep their own hands.
 */
package com.syvilix.comfycourtesy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SpaManagerTest {

    private static final String WARM = "[%s action bar] Nice and warm in here. Stay a while for a warm glow.";

    @TempDir
    Path dir;

    /** A plank room with 3 by 3 by 3 of air inside and a heater in its middle, at 2 65 2. */
    private static void sauna(Running r) {
        // The plank shell spans 5 by 5 by 5; hollowing 1 to 3 on each axis leaves 27 air blocks,
        // and the heater takes one, which gives the 26 blocks of space reported when it is ready.
        r.run("fill 0 64 0 4 68 4 oak_planks", "fill 1 65 1 3 67 3 air");
        heater(r, 2, 65, 2);
    }

    private static void heater(Running r, int x, int y, int z) {
        // Builder places the heater from the item it has just been given.
        r.run("join Builder", "comfy give heater Builder", "place Builder " + x + " " + y + " " + z);
    }

    @Test
    void saunaWarmsThoseInsideAndGivesAnAfterglowToThoseWhoStayed() {
        try (Running r = new Running(dir)) {
            r.run("join Alex", "join Bob");
            sauna(r);
            r.run("tp Alex 1.5 65 1.5", "tp Bob 3.5 65 3.5");
            List<String> out = r.run("tick 40");
            assertTrue(out.contains(WARM.formatted("Alex")) && out.contains(WARM.formatted("Bob")));
            Player alex = r.player("Alex");
            assertTrue(alex.hasPotionEffect(PotionEffectType.REGENERATION));

            // Bob leaves after 140 ticks, or 7 seconds, which is short of the 20 seconds the
            // message asks for, so he gets no Haste.
            r.run("tick 100", "tp Bob 10 64 10");
            assertTrue(r.run("tick 400").contains("[Bob action bar] Not quite long enough for a warm glow. Try 20 seconds."));
            assertFalse(r.player("Bob").hasPotionEffect(PotionEffectType.HASTE));

            // Alex leaves after 540 ticks, or 27 seconds, and gets a 52 second glow, which is 1040
            // ticks of Haste, hence over 1000.
            r.run("tp Alex 10 64 10");
            assertTrue(r.run("tick 80").contains("[Alex action bar] Warm glow! Haste & Resistance for 0:52"));
            assertTrue(alex.getPotionEffect(PotionEffectType.HASTE).getDuration() > 1000);
            assertTrue(alex.hasPotionEffect(PotionEffectType.RESISTANCE));
        }
    }

    @Test
    void hotTubWarmsThoseInTheWater() {
        try (Running r = new Running(dir)) {
            // A stone basin holds a 3 by 3 pool one block deep at y 64, and the heater goes into
            // the rim at x 14.
            r.run("join Alex", "fill 10 63 0 14 64 4 stone", "fill 11 64 1 13 64 3 water");
            heater(r, 14, 64, 2);
            r.run("tp Alex 12.5 64 2.5");
            assertTrue(r.run("tick 40").contains(WARM.formatted("Alex")));
            assertTrue(r.player("Alex").hasPotionEffect(PotionEffectType.REGENERATION));
            // Staying in the water for 540 ticks also earns the glow after leaving.
            r.run("tick 500", "tp Alex 20 64 20");
            assertTrue(r.run("tick 80").stream().anyMatch(l -> l.startsWith("[Alex action bar] Warm glow!")));
        }
    }

    @Test
    void rightClickReportsEachStateAndKeepsTheFurnaceShut() {
        try (Running r = new Running(dir)) {
            r.run("join Alex");
            sauna(r);
            // The failing setups are an all-stone room, a two-block air pocket that the heater
            // shrinks to 1 block, a heater in open air, a heater sealed in solid stone, and a 9 by
            // 9 pond of 81 water blocks.
            r.run("fill 10 64 0 14 68 4 stone", "fill 11 65 1 13 67 3 air");
            heater(r, 12, 65, 2);
            r.run("fill 20 64 0 22 67 2 stone", "fill 21 65 1 21 66 1 air");
            heater(r, 21, 65, 1);
            heater(r, 30, 64, 0);
            r.run("fill 40 64 0 42 66 2 stone");
            heater(r, 41, 65, 1);
            r.run("fill 50 63 0 54 64 4 stone", "fill 51 64 1 53 64 3 water");
            heater(r, 54, 64, 2);
            r.run("fill 60 64 0 68 64 8 water");
            heater(r, 69, 64, 4);
            String hint = "[Alex] [Comfy] Put the heater inside a sealed, mostly wooden room, or against a small pool of water.";
            String leaks = "[Alex] [Comfy] Sauna: the room isn't sealed, or it's bigger than 150 blocks. Plug the gaps.";
            String steam = "[Alex] [Comfy] Right-click with a water bucket for a burst of steam.";
            // Every report gives the sauna check first. Failures end with the hint line, while
            // working setups end with the steam tip.
            assertEquals(List.of("[Alex] [Comfy] Sauna: ready (26 blocks of space, 98% wood)", steam),
                    r.run("use Alex 2 65 2"));
            assertEquals(List.of("[Alex] [Comfy] Sauna: the walls are only 0% wood, it needs 40%.", hint),
                    r.run("use Alex 12 65 2"));
            assertEquals(List.of("[Alex] [Comfy] Sauna: the room is too small (1 blocks, it needs 8).", hint),
                    r.run("use Alex 21 65 1"));
            assertEquals(List.of(leaks, hint), r.run("use Alex 30 64 0"));
            assertEquals(List.of("[Alex] [Comfy] Sauna: there's no free space next to the heater.", hint),
                    r.run("use Alex 41 65 1"));
            // A working hot tub still shows the sauna failure line before its own ready line.
            assertEquals(List.of(leaks, "[Alex] [Comfy] Hot tub: ready (9 blocks of water)", steam),
                    r.run("use Alex 54 64 2"));
            assertEquals(List.of(leaks, "[Alex] [Comfy] Hot tub: that's too much water (over 60 blocks).", hint),
                    r.run("use Alex 69 64 4"));
        }
    }

    @Test
    void loylyPoursSteamOnAWorkingHeaterOnceInAWhile() {
        try (Running r = new Running(dir)) {
            r.run("join Alex", "join Bob", "join Carl");
            sauna(r);
            r.run("tp Alex 1.5 65 1.5", "tp Bob 3.5 65 3.5", "tp Carl 6 64 6", "tick 40", "hold Alex water_bucket");
            // Alex and Bob inside get the steam message and Carl outside gets nothing. Bob's heat
            // reads 21 seconds after only 2 seconds inside, so the steam raised it.
            List<String> out = r.run("use Alex 2 65 2");
            assertTrue(out.contains("[Alex action bar] Steam! The heat builds.") && out.contains("[Bob action bar] Steam! The heat builds."));
            assertFalse(out.stream().anyMatch(l -> l.startsWith("[Carl")));
            assertEquals(21, r.plugin().spa().heatSeconds(r.player("Bob").getUniqueId()));
            // In survival the pour leaves Alex an empty bucket, but Bob in creative keeps his
            // water bucket.
            assertEquals(Material.BUCKET, r.player("Alex").getInventory().getItemInMainHand().getType());

            r.run("hold Bob water_bucket", "gamemode Bob creative");
            // A second pour right away is refused, and 300 ticks later it works again.
            assertEquals(List.of("[Bob action bar] The stones are still steaming. Give them a moment."), r.run("use Bob 2 65 2"));
            r.run("tick 300");
            assertTrue(r.run("use Bob 2 65 2").contains("[Bob action bar] Steam! The heat builds."));
            assertEquals(Material.WATER_BUCKET, r.player("Bob").getInventory().getItemInMainHand().getType());

            heater(r, 30, 64, 0);
            r.run("hold Alex water_bucket");
            // Pouring on a heater in open air, which does not work, gives a chat hint instead of
            // steam.
            assertEquals(List.of("[Alex] [Comfy] The stones aren't hot yet. Right-click the heater without the bucket to see why."),
                    r.run("use Alex 30 64 0"));
        }
    }

    @Test
    void spectatorsTheDeadAndTheUnpermittedGetNothing() {
        try (Running r = new Running(dir)) {
            r.run("join Alex", "join Bob", "join Dan");
            sauna(r);
            r.run("tp Alex 1.5 65 1.5", "tp Bob 3.5 65 3.5", "tp Dan 1.5 65 3.5",
                    "gamemode Alex spectator", "damage Bob 20", "perm Dan comfycourtesy.use false");
            assertEquals(List.of(), r.run("tick 100"));
            for (String name : List.of("Alex", "Bob", "Dan")) {
                assertFalse(r.player(name).hasPotionEffect(PotionEffectType.REGENERATION));
            }
            assertEquals(List.of("[Dan] [Comfy] You are not allowed to use this."), r.run("use Dan 2 65 2"));
        }
    }
}
