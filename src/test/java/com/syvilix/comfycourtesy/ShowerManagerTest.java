/*
 * Tests the shower head. A right-click turns the water on and off without printing anything, and
 * turning it on needs air directly below. Standing in the stream removes fire, then effects, and
 * grants Speed, with a cooldown before the next wash. A running shower turns itself off when left
 * too long, when nobody is near, when blocked, when unloaded or when broken.
 */
package com.syvilix.comfycourtesy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ShowerManagerTest {

    @TempDir
    Path dir;

    /** A shower head at 0 69 0 under a stone ceiling, with Alex standing on the floor below it. */
    private static Block shower(Running r) {
        // The stone at y 70 is placed first, right above where the head goes; Alex then stands
        // directly under the head at y 64, in the water's path.
        r.run("join Alex", "fill 0 70 0 0 70 0 stone", "comfy give shower Alex", "place Alex 0 69 0", "tp Alex 0.5 64 0.5");
        return r.world().getBlockAt(0, 69, 0);
    }

    @Test
    void valveTurnsOnAndOffWithoutOpeningTheHopper() {
        try (Running r = new Running(dir)) {
            Block head = shower(r);
            // Neither toggle prints anything, and the isRunning checks show that the state flips
            // each time.
            assertEquals(List.of(), r.run("use Alex 0 69 0"));
            assertTrue(r.plugin().showers().isRunning(head));
            assertEquals(List.of(), r.run("use Alex 0 69 0"));
            assertFalse(r.plugin().showers().isRunning(head));
            r.run("fill 0 68 0 0 68 0 stone");
            // Stone directly under the head makes turning it on fail with a message, and the
            // shower stays off.
            assertEquals(List.of("[Alex action bar] There's no room under the shower head for water."), r.run("use Alex 0 69 0"));
            assertFalse(r.plugin().showers().isRunning(head));
        }
    }

    @Test
    void standingInTheStreamRinsesOffEffectsAndFire() {
        try (Running r = new Running(dir)) {
            shower(r);
            r.run("use Alex 0 69 0", "effect Alex poison 30", "effect Alex hunger 30 1", "fire Alex 10");
            Player alex = r.player("Alex");
            // Fire is gone at the first rinse message after 20 ticks, while the effects and the
            // clean message come within 76 ticks in all.
            assertTrue(r.run("tick 20").contains("[Alex action bar] Rinsing off..."));
            assertEquals(0, alex.getFireTicks());
            // The Speed lasts 45 seconds, which is 900 ticks, so more than 800 are left.
            assertTrue(r.run("tick 56").contains("[Alex action bar] Squeaky clean! Washed away 2 effects. Speed for 45s"));
            assertFalse(alex.hasPotionEffect(PotionEffectType.POISON) || alex.hasPotionEffect(PotionEffectType.HUNGER));
            assertTrue(alex.getPotionEffect(PotionEffectType.SPEED).getDuration() > 800);

            String fresh = "[Alex action bar] You're already fresh. Give it a little while.";
            // Staying under the water, the fresh reminder shows within 4 ticks, then not at all
            // during the next 196 ticks, then again within 4 more.
            assertEquals(List.of(fresh), r.run("tick 4"));
            assertFalse(r.run("tick 196").contains(fresh));
            assertTrue(r.run("tick 4").contains(fresh));

            // Bob stands under the water for 40 ticks, steps out for 4 and comes back; the next 40
            // ticks show only the rinse start, so stepping out restarts his count. With no effects
            // on him, his clean message names only Speed.
            r.run("tp Alex 5 64 5", "join Bob", "tp Bob 0.5 64 0.5", "tick 40", "tp Bob 2 64 2", "tick 4", "tp Bob 0.5 64 0.5");
            assertEquals(List.of("[Bob action bar] Rinsing off..."), r.run("tick 40"));
            assertTrue(r.run("tick 20").contains("[Bob action bar] Squeaky clean! Speed for 45s"));
        }
    }

    @Test
    void valveShutsItselfWhenLeftRunningBlockedBrokenOrUnloaded() {
        try (Running r = new Running(dir)) {
            Block head = shower(r);
            // Left on with Alex under it, the shower still runs after 2380 ticks and is off by
            // 2420, so it shuts between 119 and 121 seconds.
            r.run("use Alex 0 69 0", "tick 2380");
            assertTrue(r.plugin().showers().isRunning(head));
            r.run("tick 40");
            assertFalse(r.plugin().showers().isRunning(head));

            // With Alex 30 blocks away it still runs after 90 ticks and stops within 20 more.
            r.run("use Alex 0 69 0", "tp Alex 30 64 30", "tick 90");
            assertTrue(r.plugin().showers().isRunning(head));
            r.run("tick 20");
            assertFalse(r.plugin().showers().isRunning(head));

            // A block placed under a running head stops it within 4 ticks.
            r.run("tp Alex 0.5 64 0.5", "use Alex 0 69 0", "fill 0 68 0 0 68 0 stone", "tick 4");
            assertFalse(r.plugin().showers().isRunning(head));

            // Unloading the chunk with the head running stops it too.
            r.run("fill 0 68 0 0 68 0 air", "use Alex 0 69 0", "unload 0 0", "tick 4");
            assertFalse(r.plugin().showers().isRunning(head));

            // Breaking a running head removes it from the running count.
            r.run("load 0 0", "use Alex 0 69 0", "break Alex 0 69 0");
            assertEquals(0, r.plugin().showers().runningCount());
        }
    }
}
