package com.tencent.qqxlzhangqu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Path finding as Stage sets it up (16-px cells, straight 10, diagonal 14, turn 10, 8 neighbours) on 100x100 maps. */
public class PathFinderTest {
    static final int SIZE = 100;

    static PathFinder finder(byte[] map) {
        PathFinder finder = new PathFinder();
        finder.initMap(SIZE, SIZE, map, 10, 14, 10, 8);
        return finder;
    }

    /** Each step moves to a free neighbour and a diagonal never cuts a blocked corner. */
    static void assertWalkable(PathFinder finder, byte[] map) {
        for (int i = finder.getPathLength() - 1; i > 0; i--) {
            int x = finder.getPathX(i), y = finder.getPathY(i);
            int nx = finder.getPathX(i - 1), ny = finder.getPathY(i - 1);
            assertTrue(Math.abs(nx - x) <= 1 && Math.abs(ny - y) <= 1 && (nx != x || ny != y));
            assertEquals(0, map[ny * SIZE + nx]);
            assertEquals(0, map[y * SIZE + nx] | map[ny * SIZE + x]);
        }
    }

    @Test
    public void straightDiagonalIsOneStepPerCell() {
        byte[] map = new byte[SIZE * SIZE];
        PathFinder finder = finder(map);
        finder.findPath(9, 9, 0, 0, 0);
        assertEquals(10, finder.getPathLength());
        for (int i = 0; i < 10; i++) {
            assertEquals(i, finder.getPathX(i));
            assertEquals(i, finder.getPathY(i));
        }
    }

    @Test
    public void goesAroundAWallTheShortestWay() {
        byte[] map = new byte[SIZE * SIZE];
        for (int y = 0; y < 90; y++) {
            map[y * SIZE + 50] = 1;
        }
        PathFinder finder = finder(map);
        finder.findPath(40, 10, 3, 60, 10);
        // 80 moves down to (49, 90), two straight moves past the wall's end, 80 moves up: 163 cells.
        assertEquals(163, finder.getPathLength());
        assertEquals(60, finder.getPathX(0));
        assertEquals(10, finder.getPathY(0));
        assertEquals(40, finder.getPathX(162));
        assertEquals(10, finder.getPathY(162));
        assertWalkable(finder, map);
    }

    @Test
    public void noPathToAWalledInCellAndNoStalePath() {
        byte[] map = new byte[SIZE * SIZE];
        for (int y = 69; y <= 71; y++) {
            for (int x = 69; x <= 71; x++) {
                map[y * SIZE + x] = (byte) (x == 70 && y == 70 ? 0 : 1);
            }
        }
        PathFinder finder = finder(map);
        finder.findPath(0, 0, 0, 70, 70);
        assertEquals(0, finder.getPathLength());
        finder.findPath(0, 0, 0, 5, 5);
        assertEquals(6, finder.getPathLength());
        // A start outside the map finds nothing rather than the previous path.
        finder.findPath(SIZE + 5, 0, 0, 5, 5);
        assertEquals(0, finder.getPathLength());
    }
}
