package net.lanvomex.world.pathfinding;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import net.lanvomex.world.Locatable;
import net.lanvomex.world.Node;

/**
 * Shortest paths on a grid by A* over the 4 (or 8) neighbours of a cell. Which cells may be
 * entered is asked of the Flags; the start itself is never asked.
 */
public class Pathfinding implements AlgorithmDefinition {

	/**
	 * The search to run; A* is the one the program uses.
	 */
	public static enum Algorithm {
		ASTAR
	}

	/**
	 * Estimates the remaining cost from a distance dx, dy.
	 */
	public static enum Heuristic {
		MANHATTAN, EUCLIDEAN;

		public double estimate(int dx, int dy) {
			return this == MANHATTAN ? Math.abs(dx) + Math.abs(dy) : Math.sqrt((double) dx * dx + (double) dy * dy);
		}
	}

	/**
	 * Tells whether the search may not enter loc coming from parent.
	 */
	public static interface Flags {
		public boolean blocked(Locatable loc, Locatable parent);
	}

	/** Neighbour order N, E, S, W, then NE, SE, SW, NW, so equal paths are always found alike. */
	private static final int[][] STEPS = { { 0, -1 }, { 1, 0 }, { 0, 1 }, { -1, 0 }, { 1, -1 }, { 1, 1 }, { -1, 1 }, { -1, -1 } };
	private static final int MAX_EXPANSIONS = 1000000;

	private boolean eight = false;
	private Flags flags;
	private Heuristic heuristic = Heuristic.MANHATTAN;
	private double diagonal = Math.sqrt(2);

	public Pathfinding(Algorithm algorithm, Flags flags) {
		this.flags = flags;
	}

	@Override
	public void setEight(boolean eight) {
		this.eight = eight;
	}

	@Override
	public void setFlags(Flags flags) {
		this.flags = flags;
	}

	@Override
	public void setHeuristic(Heuristic heuristic) {
		this.heuristic = heuristic;
	}

	@Override
	public void setDiagonal(double weight) {
		this.diagonal = weight;
	}

	/** A search node: its cell, cost so far, estimate, and the node it was reached from. */
	private static class Entry {
		final Node node;
		final double g, h;
		final long order;
		final Entry parent;

		Entry(Node node, double g, double h, long order, Entry parent) {
			this.node = node;
			this.g = g;
			this.h = h;
			this.order = order;
			this.parent = parent;
		}
	}

	/**
	 * @return the path from start to goal, both included; [from] when they are the same cell; null
	 *         when the goal cannot be reached
	 */
	@Override
	public List<Locatable> findPath(Locatable from, Locatable to) {
		Node goal = new Node(to.getX(), to.getY());
		// Ties go to the smaller estimate, then to the earlier node.
		PriorityQueue<Entry> open = new PriorityQueue<>((a, b) -> a.g + a.h != b.g + b.h ? Double.compare(a.g + a.h, b.g + b.h)
				: a.h != b.h ? Double.compare(a.h, b.h) : Long.compare(a.order, b.order));
		Map<Node, Double> best = new HashMap<>();
		Set<Node> closed = new HashSet<>();
		long order = 0;
		Node start = new Node(from.getX(), from.getY());
		open.add(new Entry(start, 0, estimate(start, goal), order++, null));
		best.put(start, 0.0);
		int expansions = 0;
		while (!open.isEmpty() && expansions++ < MAX_EXPANSIONS) {
			Entry e = open.poll();
			if (!closed.add(e.node)) {
				continue;
			}
			if (e.node.equals(goal)) {
				List<Locatable> path = new ArrayList<>();
				for (Entry p = e; p != null; p = p.parent) {
					path.add(p.node);
				}
				Collections.reverse(path);
				return path;
			}
			for (int i = 0; i < (eight ? 8 : 4); i++) {
				Node n = new Node(e.node.getX() + STEPS[i][0], e.node.getY() + STEPS[i][1]);
				if (closed.contains(n) || flags.blocked(n, e.node)) {
					continue;
				}
				// No cutting corners: both cells beside a diagonal step must be free.
				if (i >= 4 && (flags.blocked(new Node(n.getX(), e.node.getY()), e.node)
						|| flags.blocked(new Node(e.node.getX(), n.getY()), e.node))) {
					continue;
				}
				double g = e.g + (i >= 4 ? diagonal : 1);
				Double known = best.get(n);
				if (known == null || g < known) {
					best.put(n, g);
					open.add(new Entry(n, g, estimate(n, goal), order++, e));
				}
			}
		}
		return null;
	}

	private double estimate(Node n, Node goal) {
		return heuristic.estimate(goal.getX() - n.getX(), goal.getY() - n.getY());
	}
}
