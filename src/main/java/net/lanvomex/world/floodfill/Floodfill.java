package net.lanvomex.world.floodfill;

import java.util.ArrayList;
import java.util.List;

import net.lanvomex.world.Locatable;

/**
 * Holds the types a flood fill works with: the cells a fill reached and the flags that say which
 * cells it may not enter. No code in the program runs a fill yet.
 */
public class Floodfill {

	/**
	 * Tells whether the fill may not enter loc coming from parent, as in Pathfinding.
	 */
	public static interface Flags {
		public boolean blocked(Locatable loc, Locatable parent);
	}

	/**
	 * The cells a fill reached, in the order it reached them.
	 */
	public static class FillResult {
		private final List<Locatable> filled = new ArrayList<>();

		public List<Locatable> getFilled() {
			return filled;
		}
	}
}
