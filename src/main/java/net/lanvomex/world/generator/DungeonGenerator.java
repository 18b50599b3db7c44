package net.lanvomex.world.generator;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rooms of rock joined by open doorways, laid out by BspMapCreator inside the standard frame. The
 * robot starts in the first room; every other room holds a beacon.
 */
public class DungeonGenerator implements MapGenerator {

    public DungeonGenerator() {}

    @Override
    public String getID() {
        return "dungeon";
    }

    @Override
    public String[][] getUserVars() {
        return new String[][] {
            { "width", "height", "id" },
            { "40",    "30",     "42" }, /* default values */
            { "width", "height", "id" }, /* descriptions */
            { "int",   "int",    "int" }, /* variable types */
        };
    }

    @Override
    public String create(String s) {
        // Width and height are clamped to 10..200. The two-number form uses seed 42. Every other
        // text gives null, because a "# map:" name is offered to each generator in turn.
        Matcher m = Pattern.compile("dungeon\\s*\\(\\s*(\\d+)\\s*,\\s*(\\d+)\\s*(?:,\\s*(\\d+)\\s*)?\\)").matcher(s);
        if (m.find()) {
            int w = Math.min(Math.max(Integer.parseInt(m.group(1)), 10), 200);
            int h = Math.min(Math.max(Integer.parseInt(m.group(2)), 10), 200);
            int seed = m.group(3) != null ? Integer.parseInt(m.group(3)) : 42;
            return dungeon(w, h, seed);
        }
        return null;
    }

    public static String dungeon(int w, int h, int seed) {
        BspMapCreator bsp = new BspMapCreator();
        bsp.setSeed(seed);
        bsp.setMinRoomSize(4);
        bsp.setMaxIterations(4);
        bsp.setMapDimension(w, h);
        char[][] cells = bsp.createMap();
        Map<IntPoint, Integer> rooms = bsp.getRoomsByTile();
        Set<Integer> furnished = new HashSet<>();
        StringBuilder sb = new StringBuilder("map:\nCH");
        sb.append("H".repeat(w)).append("HD\nGM").append("F".repeat(w)).append("JI\n");
        for (int y = 0; y < h; y++) {
            sb.append("GI");
            for (int x = 0; x < w; x++) {
                char c = cells[y][x];
                Integer room = rooms.get(new IntPoint(x, y));
                // The first cell of each room in row order: the start in room 0, a beacon elsewhere.
                if (room != null && furnished.add(room))
                    sb.append(room == 0 ? '@' : '*');
                else
                    sb.append(c == TileChar.charWall || c == TileChar.charOuterFloor ? 'A' : ' ');
            }
            sb.append("GI\n");
        }
        sb.append("GL").append("H".repeat(w)).append("KI\nBF").append("F".repeat(w)).append("FE\n");
        return sb.toString();
    }
}
