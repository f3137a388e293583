/*
 * Tests the darts game. A throw launches a tagged snowball without using up the dart, and a
 * cooldown applies. Hits on a target block score by ring in rounds of three, and a round times
 * out. The five best rounds persist in scores.yml across reloads, and a broken scores file is set
 * aside. A dart passes through a player. The pure ring and distance helpers are checked directly.
 * range() ties the darts clock to server ticks at 50 ms each, so tick commands move the time that
 * throws and rounds see.
 */
package com.syvilix.comfycourtesy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Snowball;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DartsManagerTest {

    /** Alex's eyes level with the middle of a target at 0 64 10, facing it. */
    private static final String AIM = "tp Alex 0.5 62.88 0.5 ";

    @TempDir
    Path dir;

    /** The server with the darts clock on server ticks, a target, Alex holding darts and Bob watching. */
    private Running range() {
        Running r = new Running(dir);
        // Multiplying ticks by 50 turns 20 ticks into one second of darts time.
        r.plugin().darts().setClock(() -> r.server.currentTick() * 50L);
        // The stone at x 2 sits beside the target, Bob stands apart to receive broadcasts, and
        // Alex starts facing the target centre.
        r.run("join Alex", "join Bob", "tp Bob 3 64 3", "fill 0 64 10 0 64 10 target", "fill 2 64 10 2 64 10 stone",
                "comfy give darts Alex", AIM + "0 0");
        return r;
    }

    /**
     * Each throw is followed by 20 ticks so the dart can fly and land; only Alex's action bar
     * lines are kept.
     */
    private static List<String> bar(Running r, String line) {
        return r.run(line, "tick 20").stream().filter(l -> l.startsWith("[Alex action bar]")).toList();
    }

    @Test
    void throwingLaunchesADartWithoutUsingItUpAfterTheCooldown() {
        try (Running r = range()) {
            // Two uses in the same tick launch only one dart, and the single dart in hand is not
            // used up.
            r.run("use Alex", "use Alex");
            List<Snowball> balls = r.world().getEntitiesByClass(Snowball.class);
            assertEquals(1, balls.size());
            assertTrue(balls.get(0).getPersistentDataContainer().has(r.plugin().dartKey(),
                    org.bukkit.persistence.PersistentDataType.BYTE));
            assertEquals(1, r.player("Alex").getInventory().getItemInMainHand().getAmount());
            assertEquals(org.bukkit.inventory.EquipmentSlot.HAND, r.player("Alex").getLastSwing());
            // After 8 ticks a second throw goes out, so the throw sound has played twice in all.
            r.run("tick 8", "use Alex 5 63 5");
            assertEquals(2, r.world().sounds.get("entity.snowball.throw"));
        }
    }

    @Test
    void dartsScoreByRingInRoundsThatTimeOut() {
        try (Running r = range()) {
            // AIM takes a yaw and pitch: from about 9.5 blocks away, a yaw of 2 degrees moves the
            // hit roughly 0.33 off centre into the middle ring, and -11.89 misses the board. A
            // miss before any round has started prints nothing.
            r.run(AIM + "-11.89 0");
            assertEquals(List.of(), bar(r, "use Alex"));
            r.run(AIM + "0 0");
            assertEquals(List.of("[Alex action bar] Bullseye! +50 (1/3)"), bar(r, "use Alex"));
            // Three bullseyes of 50 make 150, which Alex hears as a perfect round and a personal
            // best, and Bob hears as a broadcast.
            bar(r, "use Alex");
            List<String> out = r.run("use Alex", "tick 20");
            assertTrue(out.containsAll(List.of("[Alex] [Comfy] Round over! You scored 150. New personal best!",
                    "[Alex] [Comfy] A perfect round!", "[Bob] [Comfy] Alex scored 150 at darts (perfect!).")));

            // The previous round is over, so this middle-ring hit starts a new round at 1 of 3.
            r.run(AIM + "2 0");
            assertEquals(List.of("[Alex action bar] Middle ring +15 (1/3)"), bar(r, "use Alex"));
            r.run(AIM + "-11.89 0");
            assertEquals(List.of("[Alex action bar] Missed the board. +0 (2/3)"), bar(r, "use Alex"));
            // After 600 ticks, or 30 seconds, the half-finished round of 15 plus a miss is
            // dropped, and the next hit starts again at 1 of 3.
            r.run("tick 600", AIM + "0 0");
            assertEquals(List.of("[Alex action bar] Your last round timed out, so a new one starts.",
                    "[Alex action bar] Bullseye! +50 (1/3)"), bar(r, "use Alex"));
        }
    }

    @Test
    void scoreboardKeepsTheFiveBestAcrossReloadsAndSetsBrokenFilesAside() throws Exception {
        Path scores = dir.resolve("plugins/ComfyCourtesy/scores.yml");
        Files.createDirectories(scores.getParent());
        // Six players with best rounds of 10 to 60 are written before the server starts.
        StringBuilder yaml = new StringBuilder("players:\n");
        for (int i = 1; i <= 6; i++) {
            yaml.append("  00000000-0000-0000-0000-00000000000").append(i).append(":\n    name: P").append(i)
                    .append("\n    best: ").append(i * 10).append('\n');
        }
        Files.writeString(scores, yaml);
        try (Running r = range()) {
            // Alex's three bullseyes make 150 and top the board; only five rows are shown, so P1
            // and P2 fall off.
            for (int i = 0; i < 3; i++) bar(r, "use Alex");
            r.run("reload");
            assertEquals(List.of("[Alex] [Comfy] Best dart rounds", "[Alex] [Comfy] 1. Alex - 150",
                    "[Alex] [Comfy] 2. P6 - 60", "[Alex] [Comfy] 3. P5 - 50", "[Alex] [Comfy] 4. P4 - 40",
                    "[Alex] [Comfy] 5. P3 - 30", "[Alex] [Comfy] Your best: 150"), r.run("as Alex comfy darts"));
        }
        // A new server on the same directory reads Alex's 150 back from scores.yml.
        try (Running r = new Running(dir)) {
            assertEquals("[Comfy] 1. Alex - 150", r.run("comfy darts").get(1));
        }
        // With unreadable YAML the board starts empty, and the old text ends up in
        // scores.yml.broken unchanged.
        Files.writeString(scores, "players: [broken");
        try (Running r = new Running(dir)) {
            assertEquals(List.of("[Comfy] Nobody has finished a round of darts yet."), r.run("comfy darts"));
            assertEquals("players: [broken", Files.readString(scores.resolveSibling("scores.yml.broken")));
        }
    }

    @Test
    void aDartPassesThroughAPlayer() {
        try (Running r = range()) {
            // Bob stands in the flight path at z 5, yet the dart still scores a bullseye and his
            // health stays at 20.
            r.run("tp Bob 0.5 64 5");
            assertEquals(List.of("[Alex action bar] Bullseye! +50 (1/3)"), bar(r, "use Alex"));
            assertEquals(20.0, r.player("Bob").getHealth());
        }
    }

    @Test
    void ringsAndDistancesFollowTheHitFace() {
        // Each ring limit is an inclusive upper bound: 0.12 is still a bullseye, 0.1201 is inner,
        // 0.46 is outer and anything above that is edge.
        assertEquals(DartsManager.Ring.BULLSEYE, DartsManager.ringFor(0.12));
        assertEquals(DartsManager.Ring.INNER, DartsManager.ringFor(0.1201));
        assertEquals(DartsManager.Ring.INNER, DartsManager.ringFor(0.24));
        assertEquals(DartsManager.Ring.MIDDLE, DartsManager.ringFor(0.36));
        assertEquals(DartsManager.Ring.OUTER, DartsManager.ringFor(0.46));
        assertEquals(DartsManager.Ring.EDGE, DartsManager.ringFor(0.4601));

        Block b = new World("test").getBlockAt(0, 0, 0);
        // The hit is relative to the block corner, and the distance uses the two axes lying in the
        // hit face: 0.3, 0.4 and 0.4 from centre give sqrt(0.09+0.16)=0.5 for UP, DOWN, NORTH and
        // SOUTH, and sqrt(0.16+0.16) for EAST and WEST.
        Vector hit = new Vector(0.8, 0.9, 0.1);
        assertEquals(0.5, DartsManager.distanceFromCenter(b, BlockFace.UP, hit), 1e-9);
        assertEquals(0.5, DartsManager.distanceFromCenter(b, BlockFace.DOWN, hit), 1e-9);
        assertEquals(Math.sqrt(0.32), DartsManager.distanceFromCenter(b, BlockFace.EAST, hit), 1e-9);
        assertEquals(Math.sqrt(0.32), DartsManager.distanceFromCenter(b, BlockFace.WEST, hit), 1e-9);
        assertEquals(0.5, DartsManager.distanceFromCenter(b, BlockFace.NORTH, hit), 1e-9);
        assertEquals(0.5, DartsManager.distanceFromCenter(b, BlockFace.SOUTH, hit), 1e-9);
        // With a null face the result still matches a face the hit lies on: (1.0, 0.8, 0.5) sits
        // on the east side, giving sqrt(0.3²+0²)=0.3.
        assertEquals(0.5, DartsManager.distanceFromCenter(b, null, hit), 1e-9);
        assertEquals(0.3, DartsManager.distanceFromCenter(b, null, new Vector(1.0, 0.8, 0.5)), 1e-9);
    }
}
