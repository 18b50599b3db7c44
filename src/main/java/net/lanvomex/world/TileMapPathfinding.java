/*
 * Finds a route between two tiles of a TileMap with an A* search and turns it into a list of
 * one-tile compass move commands. The pathfinder is built once, with a Euclidean heuristic and a
 * flags object that treats any tile the map reports as not clear as blocked. getDirections calls
 * getPath and then compares each pair of consecutive path points to choose the move.
 */
package net.lanvomex.world;

import static net.lanvomex.script.compile.Variables.iVar;

import java.util.ArrayList;
import java.util.List;

import net.lanvomex.script.command.Command;
import net.lanvomex.script.command.MoveCompassCommand;
import net.lanvomex.script.command.MoveCompassCommand.Direction;
import net.lanvomex.script.compile.Value;
import net.lanvomex.world.pathfinding.Pathfinding;
import net.lanvomex.world.pathfinding.Pathfinding.Algorithm;
import net.lanvomex.world.pathfinding.Pathfinding.Flags;
import net.lanvomex.world.pathfinding.Pathfinding.Heuristic;

public class TileMapPathfinding {

	private TileMap tileMap;
	private Pathfinding shortPath;
	
	public TileMapPathfinding(TileMap tileMap) {
		this.tileMap = tileMap;
		this.shortPath = new Pathfinding(Algorithm.ASTAR, new TileMapFlags());
		this.shortPath.setEight(false);
		this.shortPath.setHeuristic(Heuristic.EUCLIDEAN);
	}
	
	public List<Locatable> getPath(int fromX, int fromY, int toX, int toY) {
		Node startNode = new Node(fromX, fromY);
		Node endNode = new Node(toX, toY);
		return this.shortPath.findPath(startNode, endNode);
	}
	
	public List<Command> getDirections(int fromX, int fromY, int toX, int toY) {
		return getDirections(fromX, fromY, toX, toY, -1, false);
	}	
	
	public List<Command> getDirections(int fromX, int fromY, int toX, int toY, int linenumber, boolean insertValues) {
		List<Locatable> path = getPath(fromX, fromY, toX, toY);
		List<Command> directions = new ArrayList<Command>();

		// No path, or an empty one, gives an empty command list rather than null.
		if (path == null || path.isEmpty()) {
			return directions;
		}
		
		Locatable current = path.get(0);
		for (int i = 1; i < path.size(); i++) {
			// With insertValues set, a Value of 1 comes before each step's move, even for a step
			// that adds no move.
			if (insertValues) directions.add(new Value(Integer.valueOf(1)));
			Locatable next = path.get(i);
			// Each step yields one move of length 1: the path (2,3),(2,2),(3,2) becomes north,
			// then east. The x test comes first, and a point equal to the previous one adds no
			// move.
			if (next.getX() < current.getX()) {
				directions.add(new MoveCompassCommand(linenumber, null, Direction.west, iVar(null, 1)));
			} else if (next.getX() > current.getX()) {
				directions.add(new MoveCompassCommand(linenumber, null, Direction.east, iVar(null, 1)));
			} else if (next.getY() < current.getY()) {
				directions.add(new MoveCompassCommand(linenumber, null, Direction.north, iVar(null, 1)));
			} else if (next.getY() > current.getY()) {
				directions.add(new MoveCompassCommand(linenumber, null, Direction.south, iVar(null, 1)));
			}
			
			current = next;
		}
		
		return directions;
	}

	/**
	 * This is how we interface between our TileMap object and the Pathfinding algorithm
	 */
	private class TileMapFlags implements Flags {
		@Override
		public boolean blocked(Locatable loc, Locatable parent) {
			// Only the location is checked; the parent tile is ignored.
			return !tileMap.isClear(loc.getX(), loc.getY());
		}
	}
	
}
