package com.syvilix.comfycourtesy;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Figures out what a heater is sitting in: a sealed wooden sauna room, or a
 * small pool of water, or neither.
 *
 * The scan reaches the world only through a Probe.
 */
final class SpaScanner {

    /** The world questions the scan needs answered. */
    interface Probe {
        /** Walkable space: not a solid wall. */
        boolean open(int x, int y, int z);

        /** Counts as wood for the walls. */
        boolean wood(int x, int y, int z);

        /** Water. */
        boolean water(int x, int y, int z);
    }

    enum RoomStatus { OK, NO_SPACE, LEAKS, TOO_SMALL, NOT_WOODEN }

    /**
     * @param cells  space inside the room
     * @param list   the same cells as a plain array, for a cheap random pick
     */
    record Room(RoomStatus status, int volume, int woodPercent, Set<Long> cells, long[] list) {
        boolean ok() { return status == RoomStatus.OK; }
    }

    /** @param surface water with no water on top: where the steam hangs */
    record Pool(boolean ok, boolean tooBig, int size, Set<Long> cells, long[] surface) {}

    /**
     * Only the six face neighbours are used, so air that touches only along an edge or corner does
     * not connect and does not leak.
     */
    private static final int[][] DIRS = {
            {1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}
    };

    private SpaScanner() {
    }

    // The room: flood the open space outward from the heater. Passing
    // maxVolume means the room leaks, which stops the flood early.
    static Room room(Probe probe, int hx, int hy, int hz, int minVolume, int maxVolume, int woodPercent) {
        Set<Long> seen = new HashSet<>();
        ArrayDeque<int[]> queue = new ArrayDeque<>();
        for (int[] d : DIRS) {
            int nx = hx + d[0], ny = hy + d[1], nz = hz + d[2];
            // The heater's own cell is never added to the room, so it counts as one of the walls
            // (a non-wood one).
            if (probe.open(nx, ny, nz) && seen.add(pack(nx, ny, nz))) queue.add(new int[]{nx, ny, nz});
        }
        // All six sides of the heater are solid.
        if (queue.isEmpty()) {
            return new Room(RoomStatus.NO_SPACE, 0, 0, Set.of(), new long[0]);
        }
        // At most six cells have been seeded here, so this only fires when maxVolume is below 6.
        if (seen.size() > maxVolume) {
            return new Room(RoomStatus.LEAKS, seen.size(), 0, Set.of(), new long[0]);
        }
        while (!queue.isEmpty()) {
            int[] c = queue.poll();
            for (int[] d : DIRS) {
                int nx = c[0] + d[0], ny = c[1] + d[1], nz = c[2] + d[2];
                long key = pack(nx, ny, nz);
                // Checking seen first avoids asking the world about a cell twice.
                if (seen.contains(key) || !probe.open(nx, ny, nz)) continue;
                seen.add(key);
                // The flood stops at the first cell past the limit, so the volume reported for a
                // leak is maxVolume + 1.
                if (seen.size() > maxVolume) {
                    return new Room(RoomStatus.LEAKS, seen.size(), 0, Set.of(), new long[0]);
                }
                queue.add(new int[]{nx, ny, nz});
            }
        }

        int volume = seen.size();
        if (volume < minVolume) {
            return new Room(RoomStatus.TOO_SMALL, volume, 0, Set.of(), new long[0]);
        }
        // Walls are the distinct non-room cells that share a face with the room, the heater
        // included.
        Set<Long> walls = new HashSet<>();
        for (long cell : seen) {
            int cx = unpackX(cell), cy = unpackY(cell), cz = unpackZ(cell);
            for (int[] d : DIRS) {
                long n = pack(cx + d[0], cy + d[1], cz + d[2]);
                if (!seen.contains(n)) walls.add(n);
            }
        }
        int wood = 0;
        for (long w : walls) {
            if (probe.wood(unpackX(w), unpackY(w), unpackZ(w))) wood++;
        }
        // For example 45 wood blocks out of 60 walls round to 75 percent.
        int percent = walls.isEmpty() ? 0 : (int) Math.round(100.0 * wood / walls.size());
        long[] list = toArray(seen);
        // A woodPercent of 0 or less turns the wood requirement off. A NOT_WOODEN room keeps its
        // cells, but ok() is false, so nobody counts as inside.
        if (woodPercent > 0 && percent < woodPercent) {
            return new Room(RoomStatus.NOT_WOODEN, volume, percent, seen, list);
        }
        return new Room(RoomStatus.OK, volume, percent, seen, list);
    }

    // The pool: flood the water touching the heater, up to maxWater blocks.
    static Pool pool(Probe probe, int hx, int hy, int hz, int maxWater) {
        Set<Long> seen = new HashSet<>();
        ArrayDeque<int[]> queue = new ArrayDeque<>();
        for (int[] d : DIRS) {
            int nx = hx + d[0], ny = hy + d[1], nz = hz + d[2];
            if (probe.water(nx, ny, nz) && seen.add(pack(nx, ny, nz))) queue.add(new int[]{nx, ny, nz});
        }
        // No water touches the heater: the pool is neither ok nor too big.
        if (queue.isEmpty()) {
            return new Pool(false, false, 0, Set.of(), new long[0]);
        }
        while (!queue.isEmpty()) {
            int[] c = queue.poll();
            for (int[] d : DIRS) {
                int nx = c[0] + d[0], ny = c[1] + d[1], nz = c[2] + d[2];
                long key = pack(nx, ny, nz);
                if (seen.contains(key) || !probe.water(nx, ny, nz)) continue;
                seen.add(key);
                if (seen.size() > maxWater) {
                    return new Pool(false, true, seen.size(), Set.of(), new long[0]);
                }
                queue.add(new int[]{nx, ny, nz});
            }
        }
        // The seeds alone can exceed maxWater (up to 6), and the loop only checks the limit when
        // it adds a new cell.
        if (seen.size() > maxWater) {
            return new Pool(false, true, seen.size(), Set.of(), new long[0]);
        }
        List<Long> top = new ArrayList<>();
        for (long cell : seen) {
            // A surface cell is water with no water above it; the block above may be anything
            // else.
            if (!seen.contains(pack(unpackX(cell), unpackY(cell) + 1, unpackZ(cell)))) top.add(cell);
        }
        long[] surface = new long[top.size()];
        for (int i = 0; i < surface.length; i++) surface[i] = top.get(i);
        return new Pool(true, false, seen.size(), seen, surface);
    }

    // Packing: x and z get 26 bits apiece, y gets 12 (offset by 2048).

    static long pack(int x, int y, int z) {
        // The bits are x 38..63, z 12..37 and y 0..11. Addition binds tighter than &, so y is
        // offset before masking; y = -64 stores 1984. Only y in -2048..2047 and x, z in
        // -2^25..2^25-1 come back unchanged.
        return ((x & 0x3FFFFFFL) << 38) | ((z & 0x3FFFFFFL) << 12) | (y + 2048 & 0xFFFL);
    }

    static int unpackX(long key) {
        int v = (int) ((key >> 38) & 0x3FFFFFFL);
        // This sign-extends the 26-bit field: stored values of 2^25 and above are negative
        // coordinates.
        return v >= (1 << 25) ? v - (1 << 26) : v;
    }

    static int unpackZ(long key) {
        int v = (int) ((key >> 12) & 0x3FFFFFFL);
        return v >= (1 << 25) ? v - (1 << 26) : v;
    }

    static int unpackY(long key) {
        // Removes the 2048 offset added by pack.
        return (int) (key & 0xFFFL) - 2048;
    }

    private static long[] toArray(Set<Long> set) {
        long[] out = new long[set.size()];
        int i = 0;
        for (long v : set) out[i++] = v;
        return out;
    }
}
