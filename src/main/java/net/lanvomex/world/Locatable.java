/*
 * Exposes a grid position, with a nested double-coordinate variant.
 */
package net.lanvomex.world;

public interface Locatable {
	public int getX();
	public int getY();
	
	public static interface Double {
		public double getX();
		public double getY();
	}
	
}
