/*
 * Follows the same pipeline as the islands generator but samples OpenSimplexNoise. create parses
 * "simplex(w,h[,seed])" and clamps the sizes to 2..100, and generate classes each cell by a 2D
 * noise value. Low values become 'A', or 'O' when lower still. Other cells are open and hold one
 * '@' and at most one '*'. Blocked cells away from the edges may add vbridge and hbridge lines to
 * the extra section, which comes before the framed map.
 */
package net.lanvomex.world.generator;

import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.lanvomex.util.OpenSimplexNoise;

public class SimplexGenerator implements MapGenerator {

    public SimplexGenerator() {}

    @Override
    public String getID() {
        return "simplex";
    }

    @Override
    public String[][] getUserVars() {
        return new String[][] {
            { "width", "height", "id" },
            { "24",    "16",     "42" }, /* default values */
            { "width", "height", "id" }, /* descriptions */
            { "int",   "int",    "int" }, /* variable types */
        };
    }

    @Override
    public String create(String s) {
        Pattern p = Pattern.compile("simplex\\s*\\(\\s*(\\d+)\\s*,\\s*(\\d+)\\s*,\\s*(\\d+)\\s*\\)");
        Matcher m = p.matcher(s);
        int w, h, seed;
        if (m.find()) {
            w = Math.min(Math.max(Integer.parseInt(m.group(1)), 2), 100);
            h = Math.min(Math.max(Integer.parseInt(m.group(2)), 2), 100);
            seed = Integer.parseInt(m.group(3));
            return generate(w, h, seed);
        }
        p = Pattern.compile("simplex\\s*\\(\\s*(\\d+)\\s*,\\s*(\\d+)\\s*\\)");
        m = p.matcher(s);
        if (m.find()) {
            w = Math.min(Math.max(Integer.parseInt(m.group(1)), 2), 100);
            h = Math.min(Math.max(Integer.parseInt(m.group(2)), 2), 100);
            return generate(w, h, 42);
        }
        return null;
    }

    public static String generate(int w, int h, int seed) {
        // The seed is never passed to the noise object; it only picks the sampling offsets and the
        // bridge rolls, both drawn from rand in a fixed order.
        OpenSimplexNoise simplexNoise = new OpenSimplexNoise();
        Random rand = new Random(seed);
        int xrand = rand.nextInt(2000);
        int yrand = rand.nextInt(2000);
        boolean startDone = false;
        boolean beaconDone = false;
        StringBuilder extraSb = new StringBuilder("extra:\n");
        StringBuilder mapSb = new StringBuilder("map:\n");
        mapSb.append("CH");
        for (int x = 0; x < w; x++)
            mapSb.append('H');
        mapSb.append("HD\n");
        mapSb.append("GM");
        for (int x = 0; x < w; x++)
            mapSb.append('F');
        mapSb.append("JI\n");
        // A fixed step of 0.6 noise units per cell, whatever the map size.
        double scale = 0.6;
        for (int y = 0; y < h; y++) {
            mapSb.append("GI");
            for (int x = 0; x < w; x++) {
                // z is held at 0, taking a 2D slice of the 3D noise.
                double val = simplexNoise.eval((x + xrand) * scale, (y + yrand) * scale, 0);

                // Forces the start into the bottom-right cell when no open cell came earlier.
                if (!startDone && y == h-1 && x == w-1) {
                    mapSb.append('@');
                    startDone = true;
                    continue;
                }

                // -0.45 <= val < -0.1 gives 'A', and val < -0.45 gives 'O'.
                if (val < -0.1) {
                    mapSb.append((val < -0.45 ? 'O' : 'A'));
                    // Bridges appear only where 3 <= x <= w-4 and 3 <= y <= h-4, e.g. x in 3..20
                    // for w = 24. The two 6% rolls are independent, so one cell can get both.
                    // Coordinates are 0-based, unlike the islands palms.
                    if (y > 2 && y < h - 3 && x > 2 && x < w - 3) {
                        if (rand.nextDouble() < 0.06)
                            extraSb.append("vbridge@").append(x).append(",").append(y).append("\n");
                        if (rand.nextDouble() < 0.06)
                            extraSb.append("hbridge@").append(x).append(",").append(y).append("\n");
                    }
                } else {
                    if (!startDone) {
                        mapSb.append('@');
                        startDone = true;
                    } else if (!beaconDone && y > h/2 && x > w/2) {
                        mapSb.append('*');
                        beaconDone = true;
                    } else
                        mapSb.append(' ');
                }
            }
            mapSb.append("GI\n");
        }
        mapSb.append("GL");
        for (int x = 0; x < w; x++)
            mapSb.append('H');
        mapSb.append("KI\n");
        mapSb.append("BF");
        for (int x = 0; x < w; x++)
            mapSb.append('F');
        mapSb.append("FE\n");

        extraSb.append("\n\n").append(mapSb);
        return extraSb.toString();
    }
}
