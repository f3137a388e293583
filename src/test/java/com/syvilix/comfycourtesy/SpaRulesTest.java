/*
 * Checks SpaScanner room and pool results on a small in-memory Grid, the coordinate packing round
 * trip, and HeatSessions counting, capping, grace ticks and callbacks. Each test builds its own
 * Grid or HeatSessions, so none relies on another's state.
 */
package com.syvilix.comfycourtesy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class SpaRulesTest {

    /** Open cells and water cells; every other cell is a wall, wood when woodAll is set. */
    private static final class Grid implements SpaScanner.Probe {
        final Set<Long> open = new HashSet<>();
        final Set<Long> water = new HashSet<>();
        boolean woodAll = true;

        /**
         * Adds each cell of the inclusive box to the given set and returns this, so calls chain.
         */
        Grid box(Set<Long> into, int x1, int y1, int z1, int x2, int y2, int z2) {
            for (int x = x1; x <= x2; x++)
                for (int y = y1; y <= y2; y++)
                    for (int z = z1; z <= z2; z++) into.add(SpaScanner.pack(x, y, z));
            return this;
        }

        @Override
        public boolean open(int x, int y, int z) { return open.contains(SpaScanner.pack(x, y, z)); }

        @Override
        public boolean wood(int x, int y, int z) { return woodAll; }

        @Override
        public boolean water(int x, int y, int z) { return water.contains(SpaScanner.pack(x, y, z)); }
    }

    @Test
    void roomStatusesFollowTheFlood() {
        Grid g = new Grid();
        // Open cells x 1 to 3, y 0 to 2, z 0 to 2 give 3 by 3 by 3 = 27, reached from the wall
        // cell (0,1,1) beside them.
        g.box(g.open, 1, 0, 0, 3, 2, 2);
        SpaScanner.Room ok = SpaScanner.room(g, 0, 1, 1, 8, 150, 40);
        assertEquals(SpaScanner.RoomStatus.OK, ok.status());
        assertEquals(27, ok.volume());
        assertEquals(SpaScanner.RoomStatus.TOO_SMALL, SpaScanner.room(g, 0, 1, 1, 28, 150, 40).status());
        // With 20 in place of 150, LEAKS is expected with a volume of 21, one past that limit.
        SpaScanner.Room leak = SpaScanner.room(g, 0, 1, 1, 8, 20, 40);
        assertEquals(SpaScanner.RoomStatus.LEAKS, leak.status());
        assertEquals(21, leak.volume());
        g.woodAll = false;
        assertEquals(SpaScanner.RoomStatus.NOT_WOODEN, SpaScanner.room(g, 0, 1, 1, 8, 150, 40).status());
        // Setting the last argument to 0 lets the room without wood pass.
        assertEquals(SpaScanner.RoomStatus.OK, SpaScanner.room(g, 0, 1, 1, 8, 150, 0).status());
        assertEquals(SpaScanner.RoomStatus.NO_SPACE, SpaScanner.room(g, -5, 1, 1, 8, 150, 40).status());
    }

    @Test
    void floodCrossesFacesOnlyAndPoolsHaveALimit() {
        Grid g = new Grid();
        // These two cells touch only along an edge, so a volume of 1 shows the flood crosses faces
        // only.
        g.box(g.open, 1, 0, 0, 1, 0, 0).box(g.open, 2, 1, 0, 2, 1, 0);
        assertEquals(1, SpaScanner.room(g, 0, 0, 0, 1, 150, 0).volume());

        // Water x 1 to 3, y 0 to 1 is 6 cells: a limit of 6 passes and 5 is too big.
        g.box(g.water, 1, 0, 0, 3, 1, 0);
        SpaScanner.Pool pool = SpaScanner.pool(g, 0, 0, 0, 6);
        assertTrue(pool.ok());
        assertEquals(6, pool.size());
        assertEquals(3, pool.surface().length);
        SpaScanner.Pool big = SpaScanner.pool(g, 0, 0, 0, 5);
        assertTrue(big.tooBig() && !big.ok());
        assertFalse(SpaScanner.pool(g, 10, 10, 10, 5).ok());
    }

    @Test
    void packKeepsNegativeCoordinates() {
        long key = SpaScanner.pack(-30_000_000, -64, -1);
        assertEquals(-30_000_000, SpaScanner.unpackX(key));
        assertEquals(-64, SpaScanner.unpackY(key));
        assertEquals(-1, SpaScanner.unpackZ(key));
    }

    @Test
    void sessionsKeepGraceCapAndBonus() {
        HeatSessions sessions = new HeatSessions();
        List<String> told = new ArrayList<>();
        HeatSessions.Callbacks callbacks = new HeatSessions.Callbacks() {
            @Override
            public void started(UUID id) { told.add("started"); }

            @Override
            public void ended(UUID id, int seconds) { told.add("ended " + seconds); }
        };
        UUID a = UUID.randomUUID();
        // Five ticks with 3 leave 3 seconds; a bonus of 10 is then cut to 4.
        for (int i = 0; i < 5; i++) sessions.tick(Set.of(a), 3, callbacks);
        assertEquals(3, sessions.seconds(a));
        sessions.bonus(a, 10, 4);
        assertEquals(4, sessions.seconds(a));
        // Three empty ticks keep a in session; the fourth ends it with its 4 seconds.
        for (int i = 0; i < 3; i++) sessions.tick(Set.of(), 4, callbacks);
        assertTrue(sessions.inSession(a));
        sessions.tick(Set.of(), 4, callbacks);
        assertEquals(List.of("started", "ended 4"), told);

        UUID b = UUID.randomUUID();
        sessions.bonus(b, 10, 4);
        assertFalse(sessions.inSession(b));
        // b starts only on this tick, and after drop(b) no ended callback follows.
        sessions.tick(Set.of(b), 4, callbacks);
        sessions.drop(b);
        for (int i = 0; i < 5; i++) sessions.tick(Set.of(), 4, callbacks);
        assertEquals(List.of("started", "ended 4", "started"), told);
    }
}
