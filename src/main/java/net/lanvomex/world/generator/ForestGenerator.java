/*
 * Parses a forest(width,height[,seed]) specification and builds a text map: a framed grid where
 * about 5% of cells are '*', 25% are trees 'Q' listed in an "extra:" section with 1-based
 * coordinates, and the rest are blank. It then puts '@' on a blank cell past the midpoint and
 * returns the extras, blank lines, then the map.
 */
package net.lanvomex.world.generator;

import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ForestGenerator implements MapGenerator {
	public ForestGenerator() {

	}

	// forest(width,height,seed): create randomized forested area
	// width and height is in the range [2..100]
	public String getID() {
		return "forest";
	}

	public String[][] getUserVars() {
		String[][] vars = new String[4][3];
		vars[0][0] = "width";	vars[0][1] = "height";	vars[0][2] = "id";
		// Defaults for the three parameters; 42 matches the seed used when create gets only two
		// numbers.
		vars[1][0] = "24";	vars[1][1] = "16";	vars[1][2] = "42";
		vars[2][0] = "width";	vars[2][1] = "height";	vars[2][2] = "id";
		vars[3][0] = "int";	vars[3][1] = "int";	vars[3][2] = "int";
		return vars;
	}

	public String create(final String specification) {
		// forest(width,heigh,seed)
		int w;
		int h;
		// The three-number form is tried first; find() lets the call sit anywhere in the text.
		// Width and height are clamped to 2..100, so 150 becomes 100 and 0 becomes 2.
		Matcher m = Pattern.compile("forest\\s*\\(\\s*(\\d+)\\s*,\\s*(\\d+)\\s*,\\s*(\\d+)\\s*\\)").matcher(specification);
		if (m.find()) {
			w = Integer.parseInt(m.group(1));
			w = Math.min(Math.max(w, 2), 100);
			h = Integer.parseInt(m.group(2));
			h = Math.min(Math.max(h, 2), 100);
			int seed = Integer.parseInt(m.group(3));

			return generate(w, h, seed);
		}
		Matcher m2 = Pattern.compile("forest\\s*\\(\\s*(\\d+)\\s*,\\s*(\\d+)\\s*\\)").matcher(specification);
		if (m2.find()) {
			w = Integer.parseInt(m2.group(1));
			w = Math.min(Math.max(w, 2), 100);
			h = Integer.parseInt(m2.group(2));
			h = Math.min(Math.max(h, 2), 100);
			int seed = 42;
			return generate(w, h, seed);
		}
		// Neither form matched.
		return null;
	}

	private String generate(int w, int h, int seed) {
		Random rand = new Random(seed);
		// Q=Tree
		StringBuilder extraSb = new StringBuilder("extra:\n");
		StringBuilder mapSb = new StringBuilder("map:\n");
		// Every row is two border characters, w cells, then two more, so each is w+4 wide.
		mapSb.append("CH");
		for (int x=0; x < w; ++x) {
			mapSb.append('H');
		}
		mapSb.append("HD\n");
		mapSb.append("GM");
		for (int x=0; x < w; ++x) {
			mapSb.append('F');
		}
		mapSb.append("JI\n");
		for (int y=0; y < h; ++y) {
			mapSb.append("GI");
			for (int x=0; x < w; ++x) {
				// Below 0.05 gives '*', 0.05 to 0.30 a tree, otherwise blank; the same seed always
				// gives the same map.
				double r = rand.nextDouble();
				if (r < 0.05) {
					mapSb.append('*');
				} else if (r < 0.30) {
					// record the tree in the extras
					extraSb.append("tree@" + (x+1) + "," + (y+1)).append('\n');
					mapSb.append('Q');
				} else {
					mapSb.append(' ');
				}
			}
			mapSb.append("GI\n");
		}
		mapSb.append("GL");
		for (int x=0; x < w; ++x) {
			mapSb.append('H');
		}
		mapSb.append("KI\n");
		mapSb.append("BF");
		for (int x=0; x < w; ++x) {
			mapSb.append('F');
		}
		mapSb.append("FE\n");
		// put agent
		// find first free space after the middle of the map
		int freeIx = mapSb.indexOf(" ", mapSb.length() / 2 + 5);
		if (freeIx >= 0) {
			mapSb.setCharAt(freeIx, '@');
		} else {
			mapSb.setCharAt(mapSb.length() / 2 + 5, '@');
		}

		extraSb.append("\n\n").append(mapSb);

		return extraSb.toString();
	}
}
