/*
 * Builds villa maps from a BSP room layout. create parses "villa(w,h[,seed])" and clamps the sizes
 * to 10..200. generate asks BspMapCreator for a character grid, translates each character into a
 * map letter and scatters rare extras on room floors. The output holds an "extra:" section of palm
 * lines, a "paint:" section and the "map:" grid, in that order.
 */
package net.lanvomex.world.generator;

import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VillaGenerator implements MapGenerator {

    public VillaGenerator() {}

    @Override
    public String getID() {
        return "villa";
    }

    @Override
    public String create(String s) {
        Pattern p = Pattern.compile("villa\\s*\\(\\s*(\\d+)\\s*,\\s*(\\d+)\\s*,\\s*(\\d+)\\s*\\)");
        Matcher m = p.matcher(s);
        int w, h, seed;
        if (m.find()) {
            w = Math.min(Math.max(Integer.parseInt(m.group(1)), 10), 200);
            h = Math.min(Math.max(Integer.parseInt(m.group(2)), 10), 200);
            seed = Integer.parseInt(m.group(3));
            return generate(w, h, seed);
        }
        p = Pattern.compile("villa\\s*\\(\\s*(\\d+)\\s*,\\s*(\\d+)\\s*\\)");
        m = p.matcher(s);
        if (m.find()) {
            w = Math.min(Math.max(Integer.parseInt(m.group(1)), 10), 200);
            h = Math.min(Math.max(Integer.parseInt(m.group(2)), 10), 200);
            seed = 42;
            return generate(w, h, seed);
        }
        return null;
    }

    private String generate(int w, int h, int seed) {
        // The layout settings are applied before createMap; the same seed also drives a separate
        // Random used for every decoration below.
        BspMapCreator bspMapCreator = new BspMapCreator();
        bspMapCreator.setSeed(seed);
        bspMapCreator.setMinRoomSize(5);
        bspMapCreator.setMaxIterations(6);
        bspMapCreator.setMapDimension(w, h);
        char[][] mapChars = bspMapCreator.createMap();
        Random random = new Random(seed);
        StringBuilder paintSb = new StringBuilder("paint:\n");
        StringBuilder map = new StringBuilder();
        boolean startPoint = false;
        for (int y = 0; y < mapChars.length; y++) {
            char[] row = mapChars[y];
            for (int x = 0; x < row.length; x++) {
                char c = row[x];
                // The outer ring of the grid, measured by the array's own size rather than by w
                // and h, is always 'O' whatever the layout put there.
                if (x == 0 | x == row.length - 1 | y == 0 | y == mapChars.length - 1) {
                    map.append('O');
                } else {
                    switch (c) {
                        case ',': { // room floor
                            // The first interior room-floor cell in row-major order becomes the
                            // start; if the layout has none, no '@' is written.
                            if (!startPoint) {
                                map.append('@');
                                startPoint = true;
                            } else {
                                // Each later room-floor cell takes one draw: r < 0.005 gives 'Q',
                                // 0.005..0.01 a paint entry over an open cell, 0.01..0.02 'P', and
                                // anything else an open cell, roughly 0.5%, 0.5%, 1% and 98%.
                                double r = random.nextDouble();
                                if (r < 0.005)
                                    map.append('Q');
                                else if (r < 0.01) {
                                    // Entries are appended back to back with no separator, e.g.
                                    // "(w,.,12,7)(w,.,30,9)".
                                    paintSb.append("(w,.,")
                                            .append(x)
                                            .append(",")
                                            .append(y)
                                            .append(')');
                                    map.append(' ');
                                } else if (r < 0.02) {
                                    map.append('P');
                                } else
                                    map.append(' ');
                            }
                            break;
                        }
                        case '#': { // wall
                            map.append('A');
                            break;
                        }
                        // Both door orientations map to the same '*'.
                        case '|': { // horizontal door
                            map.append('*');
                            break;
                        }
                        case '-': { // vertical door
                            map.append('*');
                            break;
                        }
                        case '~': { // outer floor
                            map.append('R');
                            break;
                        }
                        default: {
                            map.append(' ');
                            break;
                        }
                    }
                }
            }
            map.append('\n');
        }
        StringBuilder extraSb = new StringBuilder("extra:\n");
        // One palm per 200 cells, rounded down, so the default 80x60 gives 24. Positions fall in
        // 1..w and 1..h and are not checked against the grid. They also depend on how many floor
        // draws came before.
        int nTrees = (w * h) / 200;
        for (int i = 0; i < nTrees; i++) {
            extraSb.append("palm@").append(random.nextInt(w) + 1).append(",").append(random.nextInt(h) + 1).append('\n');
        }
        return extraSb.append('\n').append(paintSb).append('\n').append("map:\n").append(map).toString();
    }

    @Override
    public String[][] getUserVars() {
        return new String[][] {
            { "width", "height", "id" },
            { "80",    "60",     "3"  }, /* default values */
            { "width", "height", "id" }, /* descriptions */
            { "int",   "int",    "int" }, /* variable types */
        };
    }
}
