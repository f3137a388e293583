/*
 * Tests sitting on stairs. The first test covers which stairs, hands and positions seat a player,
 * the hidden marker armor stand that serves as the seat, and seat height with seat-lift. Other
 * tests cover getting up by the front, then a side, then the top, and faster healing for seated
 * players who sit next to others. The last test frees seats on quit, break and disable, and
 * removes stray tagged stands on chunk load and plug-in reload. couchRoom lays a stone floor so
 * stairs at y 64 rest on it, and sit puts a player at the open front of a north-facing stair
 * before using it.
 */
package com.syvilix.comfycourtesy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SeatManagerTest {

    private static final String SIT = "[%s action bar] Comfy. Sneak to get up.";

    @TempDir
    Path dir;

    /** Players and a stone floor at y 63 from 0 0 to 29 9. */
    private Running couchRoom(String... players) {
        Running r = new Running(dir);
        r.run("fill 0 63 0 29 63 9 stone");
        for (String p : players) r.run("join " + p);
        return r;
    }

    private static String stair(int x, String kind) {
        // Bottom-half stairs facing north at z 2 open to the south, where sit puts the player at z
        // 3.5.
        return "fill " + x + " 64 2 " + x + " 64 2 " + kind + "_stairs[facing=north,half=bottom]";
    }

    private static void sit(Running r, String player, int x) {
        r.run("tp " + player + " " + x + ".5 64 3.5", "use " + player + " " + x + " 64 2");
    }

    private static void assertAt(Player p, double x, double y, double z) {
        Location l = p.getLocation();
        // Coordinates are compared exactly because getting up puts the player on a block centre or
        // block top.
        assertEquals(List.of(x, y, z), List.of(l.getX(), l.getY(), l.getZ()));
    }

    @Test
    void sittingOnABottomWoolStairWithAnEmptyHand() throws Exception {
        try (Running r = couchRoom("Alex", "Bob", "Carl", "Dan")) {
            r.run(stair(2, "white_wool"), "fill 4 64 2 4 64 2 white_wool_stairs[facing=north,half=top]",
                    stair(6, "oak"), stair(8, "white_wool"), "fill 8 65 2 8 65 2 stone");
            // Each of these fails without a message: holding a block, sneaking, a top-half stair,
            // using the stair from further back at z 7, and an oak stair while all-stairs is off.
            r.run("hold Alex stone");
            assertEquals(List.of(), r.run("tp Alex 2.5 64 3.5", "use Alex 2 64 2"));
            assertEquals(List.of(), r.run("hold Alex air", "sneak Alex", "use Alex 2 64 2", "sneak Alex"));
            assertEquals(List.of(), r.run("tp Alex 4.5 64 3.5", "use Alex 4 64 2"));
            assertEquals(List.of(), r.run("tp Alex 2.5 64 7", "use Alex 2 64 2"));
            assertEquals(List.of(), r.run("tp Alex 6.5 64 3.5", "use Alex 6 64 2"));

            // An empty hand on a bottom wool stair, used from its front, seats Alex.
            assertEquals(List.of(SIT.formatted("Alex")), r.run("tp Alex 2.5 64 3.5", "use Alex 2 64 2"));
            r.run("tick 10");
            Player alex = r.player("Alex");
            ArmorStand stand = (ArmorStand) alex.getVehicle();
            assertTrue(stand.isMarker() && !stand.isVisible());
            // With seat-lift 0.0 Alex sits at 63.85; after seat-lift becomes 0.2, Dan sits at
            // 64.05, so the lift adds straight onto the height.
            assertEquals(63.85, alex.getLocation().getY(), 1e-9);

            // An occupied seat and a stair with stone right above it each refuse with their own
            // message.
            assertEquals(List.of("[Bob action bar] Someone is already sitting there."),
                    r.run("tp Bob 2.5 64 3.5", "use Bob 2 64 2"));
            assertEquals(List.of("[Carl action bar] There's no room to sit there."), r.run("tp Carl 8.5 64 3.5", "use Carl 8 64 2"));

            Path config = dir.resolve("plugins/ComfyCourtesy/config.yml");
            // Turning all-stairs on lets Dan sit on the oak stair that refused Alex.
            Files.writeString(config, Files.readString(config).replace("all-stairs: false", "all-stairs: true")
                    .replace("seat-lift: 0.0", "seat-lift: 0.2"));
            r.run("comfy reload");
            sit(r, "Dan", 6);
            r.run("tick 10");
            assertEquals(64.05, r.player("Dan").getLocation().getY(), 1e-9);
        }
    }

    @Test
    void gettingUpLeavesByTheFrontThenASideThenTheTop() {
        try (Running r = couchRoom("Alex", "Bob", "Carl")) {
            // Stone in front of Bob's stair forces him out to a side. Carl's stair is walled two
            // blocks high in front, behind and on both sides, which leaves only the top.
            r.run(stair(2, "white_wool"), stair(5, "white_wool"), "fill 5 64 3 5 64 3 stone",
                    stair(8, "white_wool"), "fill 7 64 1 9 65 1 stone", "fill 7 64 3 9 65 3 stone",
                    "fill 7 64 2 7 65 2 stone", "fill 9 64 2 9 65 2 stone");
            sit(r, "Alex", 2);
            r.run("tp Bob 5.5 64 3.5", "use Bob 5 64 2", "tp Carl 8.5 64 2.5", "use Carl 8 64 2", "tick 10");
            assertEquals(3, r.plugin().seats().seatCount());
            // One tick after sneaking, all three stand at their exits and no armor stand remains.
            // Bob exits east at x 6 although the west side is also free.
            r.run("sneak Alex", "sneak Bob", "sneak Carl", "tick 1");
            assertAt(r.player("Alex"), 2.5, 64, 3.5);
            assertAt(r.player("Bob"), 6.5, 64, 2.5);
            assertAt(r.player("Carl"), 8.5, 65, 2.5);
            assertTrue(r.world().getEntitiesByClass(ArmorStand.class).isEmpty());
        }
    }

    @Test
    void seatedPlayersHealFasterInCompany() {
        try (Running r = couchRoom("Alex", "Bob", "Carl", "Dan")) {
            // Alex and Bob sit next to each other, Carl sits alone at x 20, and Dan rides instead
            // of sitting on a stair.
            r.run(stair(2, "white_wool"), stair(3, "white_wool"), stair(20, "white_wool"));
            sit(r, "Alex", 2);
            sit(r, "Bob", 3);
            sit(r, "Carl", 20);
            r.run("tp Dan 25 64 5", "ride Dan");
            r.run("damage Alex 5", "damage Bob 5", "damage Carl 5", "damage Dan 5", "tick 100");
            assertEquals(List.of(17.0, 17.0, 16.0, 16.0), List.of(r.player("Alex").getHealth(),
                    r.player("Bob").getHealth(), r.player("Carl").getHealth(), r.player("Dan").getHealth()));
            // After 100 ticks the pair have healed 2 points and Carl and Dan only 1, so sitting
            // alone gives nothing over Dan. 160 more ticks bring Alex back to the full 20.
            r.run("tick 160");
            assertEquals(20.0, r.player("Alex").getHealth());
        }
    }

    @Test
    void seatsAreFreedOnQuitBreakAndDisableAndStrayStandsRemoved() {
        // This test closes the server by hand at the end because disable is one of the cases under
        // test.
        Running r = couchRoom("Alex", "Bob", "Carl");
        r.run(stair(2, "white_wool"), stair(3, "white_wool"), stair(4, "white_wool"));
        sit(r, "Alex", 2);
        sit(r, "Bob", 3);
        sit(r, "Carl", 4);
        // Alex quitting removes his stand, leaving the stands of Bob and Carl.
        r.run("tick 10", "quit Alex");
        assertEquals(2, r.world().getEntitiesByClass(ArmorStand.class).size());
        // Carl breaks the stair Bob sits on, which dismounts Bob and leaves only Carl's seat
        // counted.
        r.run("break Carl 3 64 2", "tick 10");
        assertFalse(r.player("Bob").isInsideVehicle());
        assertEquals(1, r.plugin().seats().seatCount());

        // A stand that carries the seat tag but no rider, in chunk 2, is removed when its chunk
        // loads again; a second one is removed by the plug-in reload.
        ArmorStand stray = r.world().spawn(new Location(r.world(), 40, 64, 0), ArmorStand.class);
        stray.getPersistentDataContainer().set(r.plugin().seatKey(), PersistentDataType.BYTE, (byte) 1);
        r.run("unload 2 0", "load 2 0");
        assertFalse(stray.isValid());
        ArmorStand another = r.world().spawn(new Location(r.world(), 40, 64, 0), ArmorStand.class);
        another.getPersistentDataContainer().set(r.plugin().seatKey(), PersistentDataType.BYTE, (byte) 1);
        r.run("reload");
        assertFalse(another.isValid());
        sit(r, "Bob", 3);
        // Disabling while Bob is seated removes every armor stand.
        r.close();
        assertTrue(r.world().getEntitiesByClass(ArmorStand.class).isEmpty());
    }
}
