package net.lanvomex.world;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Point;

import org.junit.Test;

import net.lanvomex.script.command.SeeCommand.Direction;
import net.lanvomex.world.Robot.Paint;

/**
 * The robot acting on a loaded map through World and Robot, as the runners drive them.
 */
public class WorldTest {

	/**
	 * Start (1,4) facing north, beacons at (1,2) and (5,4), a wall at (3,2) and a free cell (7,2)
	 * walled in.
	 */
	private static final String MAP = "map:\nAAAAAAAAA\nA      AA\nA* A  A A\nA      AA\nA@   * AA\nAAAAAAAAA\n";

	private static World world() {
		World world = new World(new Robot(0, 0, Robot.NORTH), MapFileTest.load(MAP));
		world.setRobotToStartPosition();
		return world;
	}

	@Test
	public void movesBumpTurnAndRestore() {
		World w = world();
		assertEquals(1, w.moveRobotForward(5));
		assertEquals(World.CollisionObject.beacon, w.getLastCollisionObject());
		assertTrue(w.getRobot().hasBumped());
		w.rotateRobotRight(90);
		assertEquals(Robot.EAST, w.getRobot().getOrientation());
		assertEquals(5, w.moveRobotForward(9));
		assertEquals(World.CollisionObject.wall, w.getLastCollisionObject());
		assertEquals(3, w.moveRobotBackward(3));
		assertEquals(3, w.getRobot().getX());
		w.rotateRobotLeft(180);
		assertEquals(Robot.WEST, w.getRobot().getOrientation());
		// A compass move sets the heading, then moves forward.
		w.getRobot().setOrientation("south");
		assertEquals(1, w.moveRobotForward(1));
		assertNull(w.getLastCollisionObject());
		assertEquals(new Point(3, 4), new Point(w.getRobot().getX(), w.getRobot().getY()));
		w.restore();
		assertEquals(new Point(1, 4), new Point(w.getRobot().getX(), w.getRobot().getY()));
		assertEquals(Robot.NORTH, w.getRobot().getOrientation());
		assertFalse(w.getRobot().hasBumped());
	}

	@Test
	public void seeAndPaint() {
		World w = world();
		Robot r = w.getRobot();
		TileMap map = w.getMap();
		assertEquals(1, w.rangeClear(Direction.front));
		assertEquals(0, w.rangeClear(Direction.left));
		assertEquals(3, w.rangeClear(Direction.right));
		Point left = r.lookAt(Direction.left);
		assertFalse(map.isClear(left.x, left.y));
		assertFalse(map.containsBeacon(left.x, left.y));
		r.setPosition(1, 3);
		Point front = r.lookAt(Direction.front);
		assertTrue(map.containsBeacon(front.x, front.y));
		// Paint white while driving east three cells, then black on the spot.
		r.setPosition(1, 4);
		r.setOrientation(Robot.EAST);
		map.paint(1, 4, Paint.white);
		w.moveRobotForward(3);
		map.paint(1, 4, r.getX(), r.getY(), Paint.white);
		map.paint(r.getX(), r.getY(), Paint.black);
		r.setOrientation(Robot.WEST);
		assertEquals(3, w.rangeColor(Direction.front, Paint.white));
		assertEquals(0, w.rangeColor(Direction.front, Paint.black));
		assertTrue(map.isPaintedBlack(4, 4) && map.isPaintedWhite(4, 4));
		assertFalse(map.isPainted(4, 4, Paint.off));
		w.restore();
		assertFalse(map.isPaintedWhite(2, 4));
	}

	@Test
	public void gripperGetPutEat() {
		World w = world();
		TileMap map = w.getMap();
		assertEquals(World.GripperGetEval.noBeacon, w.gripperGet());
		w.rotateRobotLeft(90);
		assertEquals(World.GripperGetEval.againstObstacle, w.gripperGet());
		w.getRobot().setPosition(1, 3);
		w.getRobot().setOrientation(Robot.NORTH);
		assertEquals(World.GripperGetEval.success, w.gripperGet());
		assertTrue(map.isClear(1, 2));
		assertEquals(World.GripperGetEval.alreadyBeacon, w.gripperGet());
		// Eating another beacon while carrying one must leave the carried one to put down.
		w.getRobot().setPosition(4, 4);
		w.getRobot().setOrientation(Robot.EAST);
		assertEquals(World.GripperGetEval.success, w.gripperEat());
		w.removePickedBeacon();
		assertFalse(map.containsBeacon(5, 4));
		assertEquals(World.GripperPutEval.success, w.gripperPut());
		assertEquals(0, map.getBeaconIndex(5, 4));
		assertEquals(1, map.getBeacons().size());
		assertEquals(World.GripperPutEval.noBeacon, w.gripperPut());
		w.restore();
		assertEquals(2, map.getBeacons().size());
		assertTrue(map.containsBeacon(1, 2));
	}

	@Test
	public void gotoFindsShortestPathOrNone() {
		TileMapPathfinding pf = new TileMapPathfinding(MapFileTest.load(MAP));
		// The wall at (3,2) forces a detour: 4 moves instead of 2, each after a value.
		assertEquals(2 * 4, pf.getDirections(3, 3, 3, 1, 1, true).size());
		assertEquals(1, pf.getPath(2, 2, 2, 2).size());
		// A beacon cell and a walled-in cell cannot be reached.
		assertNull(pf.getPath(1, 4, 5, 4));
		assertNull(pf.getPath(1, 4, 7, 2));
		assertTrue(pf.getDirections(1, 4, 7, 2).isEmpty());
	}
}
