package net.lanvomex.world.generator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Lays out a house by binary space partitioning. The house is a rectangle inset from the map
 * edge, with outer floor around it; it is split again and again into rooms with shared walls, and
 * every split gets one door, so all rooms are connected. The result is row-major, char[h][w], in
 * the characters of TileChar. The same seed gives the same map.
 */
class BspMapCreator implements CharLevelMapCreator {

    private int seed;
    private int minRoomSize = 4;
    private int maxIterations = 4;
    private int w = 40;
    private int h = 30;
    private Random random;
    private char[][] map;
    /** Each split wall: {fixed coordinate, from, to, 1 if vertical}. */
    private final List<int[]> splits = new ArrayList<>();
    /** Interior of each room: {x0, y0, x1, y1}, inclusive. */
    private final List<int[]> rooms = new ArrayList<>();

    public void setSeed(int seed) {
        this.seed = seed;
    }

    public void setMinRoomSize(int minRoomSize) {
        this.minRoomSize = minRoomSize;
    }

    public void setMaxIterations(int maxIterations) {
        this.maxIterations = maxIterations;
    }

    public void setMapDimension(int w, int h) {
        this.w = w;
        this.h = h;
    }

    @Override
    public char[][] createMap() {
        random = new Random(seed);
        splits.clear();
        rooms.clear();
        map = new char[h][w];
        for (char[] row : map)
            java.util.Arrays.fill(row, TileChar.charOuterFloor);
        int margin = Math.max(2, Math.min(w, h) / 8);
        int x0 = margin, y0 = margin, x1 = w - 1 - margin, y1 = h - 1 - margin;
        if (x1 - x0 < 2 || y1 - y0 < 2)
            return map;
        for (int y = y0; y <= y1; y++)
            for (int x = x0; x <= x1; x++)
                map[y][x] = (x == x0 || x == x1 || y == y0 || y == y1) ? TileChar.charWall : TileChar.charRoomFloor;
        split(x0, y0, x1, y1, 0);
        for (int[] s : splits)
            placeDoor(s);
        return map;
    }

    /**
     * Splits the walled rectangle (x0, y0)-(x1, y1) across its longer side, if both parts keep at
     * least minRoomSize cells inside; otherwise it is a room.
     */
    private void split(int x0, int y0, int x1, int y1, int depth) {
        int iw = x1 - x0 - 1, ih = y1 - y0 - 1;
        boolean canV = iw >= 2 * minRoomSize + 1, canH = ih >= 2 * minRoomSize + 1;
        if (depth >= maxIterations || !(canV || canH)) {
            rooms.add(new int[] { x0 + 1, y0 + 1, x1 - 1, y1 - 1 });
            return;
        }
        boolean vertical = !canH || (canV && (iw != ih ? iw > ih : random.nextBoolean()));
        if (vertical) {
            int sx = x0 + minRoomSize + 1 + random.nextInt(iw - 2 * minRoomSize);
            for (int y = y0; y <= y1; y++)
                map[y][sx] = TileChar.charWall;
            splits.add(new int[] { sx, y0 + 1, y1 - 1, 1 });
            split(x0, y0, sx, y1, depth + 1);
            split(sx, y0, x1, y1, depth + 1);
        } else {
            int sy = y0 + minRoomSize + 1 + random.nextInt(ih - 2 * minRoomSize);
            for (int x = x0; x <= x1; x++)
                map[sy][x] = TileChar.charWall;
            splits.add(new int[] { sy, x0 + 1, x1 - 1, 0 });
            split(x0, y0, x1, sy, depth + 1);
            split(x0, sy, x1, y1, depth + 1);
        }
    }

    /**
     * Puts a door at a random place of the split wall where there is room floor on both sides.
     * Walls of later splits that meet this one are left out.
     */
    private void placeDoor(int[] s) {
        List<Integer> free = new ArrayList<>();
        for (int i = s[1]; i <= s[2]; i++) {
            boolean open = s[3] == 1 ? map[i][s[0] - 1] == TileChar.charRoomFloor && map[i][s[0] + 1] == TileChar.charRoomFloor
                    : map[s[0] - 1][i] == TileChar.charRoomFloor && map[s[0] + 1][i] == TileChar.charRoomFloor;
            if (open)
                free.add(i);
        }
        if (free.isEmpty())
            return;
        int i = free.get(random.nextInt(free.size()));
        if (s[3] == 1)
            map[i][s[0]] = TileChar.charDoorH;
        else
            map[s[0]][i] = TileChar.charDoorV;
    }

    /**
     * Room number (in creation order) of every room-floor cell of the last createMap.
     */
    @Override
    public Map<IntPoint, Integer> getRoomsByTile() {
        Map<IntPoint, Integer> byTile = new HashMap<>();
        for (int r = 0; r < rooms.size(); r++) {
            int[] room = rooms.get(r);
            for (int y = room[1]; y <= room[3]; y++)
                for (int x = room[0]; x <= room[2]; x++)
                    byTile.put(new IntPoint(x, y), r);
        }
        return byTile;
    }
}
