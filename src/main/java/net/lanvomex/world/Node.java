package net.lanvomex.world;

/**
 * An immutable grid point, equal to any other Node at the same (x, y). Path finding and the map
 * generators share it.
 */
public class Node implements Locatable {
	private final int x;
	private final int y;

	public Node(int x, int y) {
		this.x = x;
		this.y = y;
	}

	@Override
	public int getX() {
		return x;
	}

	@Override
	public int getY() {
		return y;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Node && ((Node) o).x == x && ((Node) o).y == y;
	}

	@Override
	public int hashCode() {
		return 31 * x + y;
	}

	@Override
	public String toString() {
		return "(" + x + ", " + y + ")";
	}
}
