package net.lanvomex.server;

import java.util.List;

/**
 * A map as plain data for Gson: the grid rows as loaded, the robot start, the extra tiles, the
 * paint strokes and the initial script. TileMap.toRoboMap fills it and TileMap.fromJsonString
 * reads it back; it holds no images, so it can be sent to a client.
 */
public class RoboMap {

    /** An extra tile: skin name and grid cell. */
    public static class Extra {
        public String name;
        public int x, y;

        public Extra() {}

        public Extra(String name, int x, int y) {
            this.name = name;
            this.x = x;
            this.y = y;
        }
    }

    /** A paint stroke: type ".", "-" or "|", colour "w" or "b". */
    public static class Stroke {
        public int x, y;
        public String type;
        public String color;

        public Stroke() {}

        public Stroke(int x, int y, String type, String color) {
            this.x = x;
            this.y = y;
            this.type = type;
            this.color = color;
        }
    }

    public int width, height;
    /** height strings of width characters; rows[y].charAt(x) is the cell (x, y), '*' a beacon, '@' the start. */
    public String[] rows;
    public int robotStartX, robotStartY;
    public List<Extra> extras;
    public List<Stroke> strokes;
    /** The initial script, or null. */
    public String script;

    public RoboMap() {}
}
