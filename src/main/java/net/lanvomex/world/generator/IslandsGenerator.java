/*
 * Turns a request such as "islands(24,16,7)" into a text level: create parses the numbers and
 * clamps the size, and generate samples perlinNoise over a w by h grid. Cells whose noise byte is
 * below 115 become 'Q' and the rest are open. There is exactly one '@' start, forced into the
 * bottom-right cell if no open cell came first, and at most one '*' among the open cells. Cells
 * below 100 also add a "palm@x,y" line. The result is an "extra:" section of those lines, a blank
 * line, then a "map:" section framed by two letter rows above and below and two letter columns on
 * each side.
 */
package net.lanvomex.world.generator;

import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IslandsGenerator implements MapGenerator {

    public IslandsGenerator() {}

    @Override
    public String getID() {
        return "islands";
    }

    @Override
    public String[][] getUserVars() {
        // Four parallel rows hold the names, defaults, descriptions and types, and column i of
        // every row describes the same variable; the default id 42 matches the seed create uses
        // for the two-number form.
        return new String[][] {
            { "width", "height", "id" },
            { "24",    "16",     "42" }, /* default values */
            { "width", "height", "id" }, /* descriptions */
            { "int",   "int",    "int" }, /* variable types */
        };
    }

    @Override
    public String create(String s) {
        // find() matches the form anywhere in s, e.g. "go islands( 500 , 1 , 7 )" gives w=100 and
        // h=2 after clamping to 2..100, with seed 7; \d+ admits no sign, so negative values never
        // match, and a digit run beyond int range makes parseInt throw NumberFormatException.
        Pattern p = Pattern.compile("islands\\s*\\(\\s*(\\d+)\\s*,\\s*(\\d+)\\s*,\\s*(\\d+)\\s*\\)");
        Matcher m = p.matcher(s);
        int w, h, seed;
        if (m.find()) {
            w = Math.min(Math.max(Integer.parseInt(m.group(1)), 2), 100);
            h = Math.min(Math.max(Integer.parseInt(m.group(2)), 2), 100);
            seed = Integer.parseInt(m.group(3));
            return generate(w, h, seed);
        }
        // Two-number form, reached only when the three-number form found no match.
        p = Pattern.compile("islands\\s*\\(\\s*(\\d+)\\s*,\\s*(\\d+)\\s*\\)");
        m = p.matcher(s);
        if (m.find()) {
            w = Math.min(Math.max(Integer.parseInt(m.group(1)), 2), 100);
            h = Math.min(Math.max(Integer.parseInt(m.group(2)), 2), 100);
            seed = 42;
            return generate(w, h, seed);
        }
        // null tells the caller that s holds neither form.
        return null;
    }

    public static String generate(int w, int h, int seed) {
        Random rand = new Random(seed);
        // The noise takes no seed, so the seed only shifts the sampling window by 0..1999 cells on
        // each axis; the same seed and size always give the same map.
        int xrand = rand.nextInt(2000);
        int yrand = rand.nextInt(2000);
        boolean startDone = false;
        boolean beaconDone = false;
        StringBuilder extraSb = new StringBuilder("extra:\n");
        StringBuilder mapSb = new StringBuilder("map:\n");
        // Each frame row is w+4 characters wide (two letters, w fill letters, two letters),
        // matching "GI" + w cells + "GI" in the body rows.
        mapSb.append("CH");
        for (int x = 0; x < w; x++)
            mapSb.append('H');
        mapSb.append("HD\n");
        mapSb.append("GM");
        for (int x = 0; x < w; x++)
            mapSb.append('F');
        mapSb.append("JI\n");
        // The divisor grows slowly with size: 24 wide gives 24^0.3 ≈ 2.59, so the 24 columns span
        // about 9.3 noise units, while 100 columns (scale ≈ 3.98) span about 25.
        double scale = Math.pow(Math.max(w, h), 0.3);
        for (int y = 0; y < h; y++) {
            mapSb.append("GI");
            for (int x = 0; x < w; x++) {
                int val = perlinNoise((x+xrand)/scale, (y+yrand)/scale, 7, false);

                // Last chance for a start: if no open cell has appeared by the bottom-right cell,
                // '@' is written there whatever its noise, and continue skips the palm check.
                if (!startDone && y == h-1 && x == w-1) {
                    mapSb.append('@');
                    startDone = true;
                    continue;
                }

                // With 7 octaves perlinNoise returns 0..255; the stricter below-100 case also adds
                // a palm, whose coordinates are 1-based.
                if (val < 115) {
                    mapSb.append('Q');
                    if (val < 100)
                        extraSb.append("palm@").append(x+1).append(",").append(y+1).append("\n");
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
        // Palm lines come first, then a blank line, then the map.
        extraSb.append("\n\n").append(mapSb);
        return extraSb.toString();
    }

    /**
     * Return 2D perlin noise for the given position as a non-negative integer,
     * summed over the given number of octaves.
     */
    public static int perlinNoise(double x, double y, int nbOctave, boolean bicubic) {
        int result = 0;
        int frequence256 = 256;
        // Fixed point with 8 fractional bits: x = 1.5 gives sx = 384, so bX = 128 (halfway across
        // a lattice cell) and sxp = 1 (the cell index).
        int sx = (int)(x * frequence256);
        int sy = (int)(y * frequence256);
        // i counts down from nbOctave to 1 and doubles as this octave's weight shift; with
        // nbOctave 0 the loop is skipped and 0 is returned.
        for (int i = nbOctave; i != 0; i--) {
            int bX = sx & 255;
            int bY = sy & 255;
            int sxp = sx >> 8;
            int syp = sy >> 8;
            // 4 hash values
            int yHash00 = syp * 1376312589;
            int yHash01 = yHash00 + 1376312589;
            int xyHash00 = sxp + yHash00;
            int xyHash10 = xyHash00 + 1;
            int xyHash01 = sxp + yHash01;
            int xyHash11 = xyHash01 + 1;
            int base00 = (xyHash00 << 13) ^ xyHash00;
            int base10 = (xyHash10 << 13) ^ xyHash10;
            int base01 = (xyHash01 << 13) ^ xyHash01;
            int base11 = (xyHash11 << 13) ^ xyHash11;
            // Each corner hash feeds three byte fields: bits 0-7 and 8-15 give the gradient
            // components (-128..127), and bits 16-23 give a per-corner bias.
            int alt1 = base00 * (base00*base00*15731+789221) + 1376312589;
            int alt2 = base10 * (base10*base10*15731+789221) + 1376312589;
            int alt3 = base01 * (base01*base01*15731+789221) + 1376312589;
            int alt4 = base11 * (base11*base11*15731+789221) + 1376312589;
            // vector gradient
            int grad1X = (alt1 & 255) - 128;
            int grad1Y = ((alt1>>8) & 255) - 128;
            int grad2X = (alt2 & 255) - 128;
            int grad2Y = ((alt2>>8) & 255) - 128;
            int grad3X = (alt3 & 255) - 128;
            int grad3Y = ((alt3>>8) & 255) - 128;
            int grad4X = (alt4 & 255) - 128;
            int grad4Y = ((alt4>>8) & 255) - 128;
            // vector inside square
            int sX1 = bX >> 1;
            int sY1 = bY >> 1;
            int sX2 = 128 - sX1;
            int sY2 = sY1;
            int sX3 = sX1;
            int sY3 = 128 - sY1;
            int sX4 = 128 - sX1;
            int sY4 = 128 - sY1;
            // dot product + bias
            alt1 = grad1X * sX1 + grad1Y * sY1 + 16384 + ((alt1 & 16711680) >> 9);
            alt2 = grad2X * sX2 + grad2Y * sY2 + 16384 + ((alt2 & 16711680) >> 9);
            alt3 = grad3X * sX3 + grad3Y * sY3 + 16384 + ((alt3 & 16711680) >> 9);
            alt4 = grad4X * sX4 + grad4Y * sY4 + 16384 + ((alt4 & 16711680) >> 9);
            int val;
            if (bicubic) {
                // bicubic fonction : fade = 3x^2 - 2x^3
                int bX2 = (bX * bX) >> 8;
                int bX3 = (bX2 * bX) >> 8;
                int _3bX2 = 3 * bX2;
                int _2bX3 = 2 * bX3;
                int alt12 = alt1 - (((_3bX2 - _2bX3) * (alt1 - alt2)) >> 8);
                int alt34 = alt3 - (((_3bX2 - _2bX3) * (alt3 - alt4)) >> 8);
                int bY2 = (bY * bY) >> 8;
                int bY3 = (bY2 * bY) >> 8;
                int _3bY2 = 3 * bY2;
                int _2bY3 = 2 * bY3;
                val = alt12 - (((_3bY2 - _2bY3) * (alt12 - alt34)) >> 8);
                // Scaled by 256 to match the bilinear branch, whose weights sum to 256.
                val *= 256;
            } else {
                // bilinear interpolation
                int f24 = (bX * bY) >> 8;
                int f23 = bX - f24;
                int f14 = bY - f24;
                int f13 = 256 - f14 - f23 - f24;
                val = (alt1 * f13) + (alt2 * f23) + (alt3 * f14) + (alt4 * f24);
            }
            // increase precision + add octave
            result += (val << i);
            sx = sx << 1;
            sy = sy << 1;
        }
        // For 7 octaves this is an unsigned shift by 24, leaving the top 8 bits, 0..255, the range
        // against which generate compares 100 and 115.
        return result >>> (16 + nbOctave + 1);
    }
}
