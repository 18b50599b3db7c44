package net.lanvomex.world;

import java.awt.Point;

import net.lanvomex.script.command.SeeCommand.Direction;
import net.lanvomex.world.Robot.Paint;

public class World {
	
	public static enum CollisionObject {
		wall,
		beacon
	}
	
	public static enum GripperGetEval {
		success,		/** success getting the beacon */
		againstObstacle,/** If there was a wall when getting the beacon */
		noBeacon,		/** If there was no beacon when getting one */
		alreadyBeacon	/** If the robot already possesses a beacon */
	}
	
	public static enum GripperPutEval {
		success,		/** Success in putting down the beacon */
		againstObstacle,/** If there was a wall when putting down the beacon */
		noBeacon		/** If there was no beacon when putting down */
	}
	
	// Properties
	private Robot robot;
	private TileMap map;
	
	// Transient
	private transient CollisionObject lastCollisionObject;
	private transient GripperGetEval lastGripperGetEval;
	private transient GripperPutEval lastGripperPutEval;
	
	/**
	 * Map index of the last beacon taken. gripperPut places this index; a failed get leaves it
	 * unchanged.
	 */
	private int pickedBeaconIndex;
	
	/**
	 * Map index of the last beacon eaten, kept apart from the carried one. removePickedBeacon
	 * removes it.
	 */
	private int eatenBeaconIndex;
	
	public World() {
	}
	
	public World(Robot robot, TileMap tileMap) {
		this.robot = robot;
		this.map = tileMap;
	}
	
	public Robot getRobot() {
		return robot;
	}
	public void setRobot(Robot robot) {
		this.robot = robot;
	}
	public TileMap getMap() {
		return map;
	}
	public void setMap(TileMap tileMap) {
		this.map = tileMap;
	}
	
	public int getPickedBeaconIndex() {
		return pickedBeaconIndex;
	}
	
	/**
	 * Acts only if the latest get or eat succeeded, so a later failed get disables it.
	 */
	public void removePickedBeacon() {
		if (lastGripperGetEval == GripperGetEval.success) {
			map.removeBeacon(eatenBeaconIndex);
		}
	}		
		
	/**
	 * Moves the robot forward the amount of tiles specified or until a collision.
	 * @param amount
	 * @return The amount of tiles actually moved, if the robot was not able to run that far.
	 */
	public int moveRobotForward(int amount) {

		int dx = 0;
		int dy = 0;
		
		switch(robot.getOrientation()) {
		case Robot.NORTH:
			dx = 0;
			dy = -1;
			break;
		case Robot.EAST:
			dx = 1;
			dy = 0;
			break;
		case Robot.SOUTH:
			dx = 0;
			dy = 1;
			break;
		default:
			dx = -1;
			dy = 0;
			break;
		}
		
		// A negative amount reverses the step and the loop runs |amount| times. Zero moves
		// nothing, returns 0 and clears the collision.
		int sgn = (int) Math.signum(amount);
		dx = dx * sgn;
		dy = dy * sgn;
		
		int x = robot.getX();
		int y = robot.getY();
		int actualAmount;

		for (actualAmount = 0; actualAmount < Math.abs(amount); actualAmount++)
		{
			// Stops before entering a blocked tile and records whether a beacon or a wall was hit.
			if (map.isClear(x+dx, y+dy) == false) {
				lastCollisionObject = map.containsBeacon(x+dx, y+dy) ? CollisionObject.beacon : CollisionObject.wall;
				break;
			}
			
			x += dx;
			y += dy;
		}
		
		// Only a full run clears the collision; a partial one keeps the object just recorded.
		if (actualAmount == Math.abs(amount))
			lastCollisionObject = null;
		
		robot.setPosition(x, y);
		// Gives back the sign of the request: amount -3 blocked after one tile returns -1.
		actualAmount = actualAmount * sgn;
		// Only ever set here. Clearing is left to setRobotToStartPosition and Robot.reset.
		if (actualAmount != amount)
			robot.setBumped(true);
		
		return actualAmount;
	}
		
	/**
	 * Moves the robot backward the amount of tiles specified or until a collision.
	 * @param amount
	 * @return The amount of tiles actually moved, if the robot was not able to run that far.
	 */
	public int moveRobotBackward(int amount) {
		// moveRobotBackward(3) calls moveRobotForward(-3), which returns -k, and negation gives k
		// tiles moved.
		return -moveRobotForward(-amount);
	}
	
	/**
	 * Turns the robot left.
	 * @param angle
	 */
	public void rotateRobotLeft(int angle) {
		int newAngle = robot.getOrientation();
		newAngle -= angle;
		// Java's % keeps the sign: 0 - 90 gives -90, and adding 360 gives 270. Angles that are not
		// multiples of 90 yield orientations the movement code treats as west.
		newAngle %= 360;
		newAngle = (newAngle + 360) % 360;
		robot.setOrientation(newAngle);
	}
	
	/**
	 * Turns the robot right.
	 * @param angle
	 */
	public void rotateRobotRight(int angle) {
		// Facing 270, right 90 gives 270 + 90 = 360, which wraps to 0.
		rotateRobotLeft(-angle);
	}	
	
	/**
	 * Sets the robot at its position at the start of the simulation
	 */
	public void setRobotToStartPosition() {
		// Orientation, paint and beacon are left to Robot.reset.
		this.robot.setX(this.map.getRobotStartX());
		this.robot.setY(this.map.getRobotStartY());
		this.robot.setBumped(false);
	}
	
	/**
	 * Returns the distance which the robot can see until something is in front of it.
	 * @param direction
	 * @return the number of clear tiles in that direction
	 */
	public int rangeClear(Direction direction) {
		// The check runs before the increment, so r can reach 101.
		final int MAX_RANGE = 100;
		int dx, dy;
		
		switch(this.robot.getSeeOrientation(direction)) {
		case Robot.NORTH:
			dx = 0; dy = -1;
			break;
		case Robot.EAST:
			dx = 1; dy = 0;
			break;
		case Robot.SOUTH:
			dx = 0; dy = 1;
			break;
		default:
			dx = -1; dy = 0;
			break;
		}
		
		// Counting starts at the adjacent tile, so a blocked neighbour gives 0.
		int x = this.robot.getX() + dx;
		int y = this.robot.getY() + dy;
		int r = 0;
		while (this.map.isClear(x, y) && r <= MAX_RANGE) {
			r++;
			x += dx; y += dy;
		}

		return r;
	}	
	
	/**
	 * Returns the distance which the robot sees something of a particular color
	 * @param direction
	 * @param color
	 * @return the number of tiles painted with that color in that direction
	 */
	public int rangeColor(Direction direction, Paint color) {
		final int MAX_RANGE = 100;
		int dx, dy;
		
		switch(this.robot.getSeeOrientation(direction)) {
		case Robot.NORTH:
			dx = 0; dy = -1;
			break;
		case Robot.EAST:
			dx = 1; dy = 0;
			break;
		case Robot.SOUTH:
			dx = 0; dy = 1;
			break;
		default:
			dx = -1; dy = 0;
			break;
		}
		
		int x = this.robot.getX() + dx;
		int y = this.robot.getY() + dy;
		int r = 0;
		// Counts consecutive tiles in the given colour, starting next to the robot.
		while (this.map.isPainted(x, y, color) && r <= MAX_RANGE) {
			r++;
			x += dx; y += dy;
		}

		return r;
	}	
	
	public CollisionObject getLastCollisionObject() {
		return lastCollisionObject;
	}
	
	public GripperGetEval getLastGripperGetEval() {
		return lastGripperGetEval;
	}
	
	public GripperPutEval getLastGripperPutEval() {
		return lastGripperPutEval;
	}
	
	/**
	 * Updates the map item's state of the simulation
	 * @param deltaT
	 */
	public void update(long deltaT) {
		this.map.update(deltaT);
	}
	
	/**
	 * Tries to get a beacon in front. Robot will only succeed if it doesn't already hold any beacon and
	 * there is one in front.
	 * @return Success if a beacon was picked up, noBeacon if there was no beacon in front,
	 * againstObstacle if something else is in front, or alreadyBeacon if the robot already has a beacon.
	 */
	public GripperGetEval gripperGet() {
		
		// Preset so the early return reports alreadyBeacon.
		lastGripperGetEval = GripperGetEval.alreadyBeacon;
		
		// If robot has a beacon
		if (robot.hasBeacon()) 
			return lastGripperGetEval;
		
		// If not, check if there's a beacon in front
		Point p = robot.pointInFront();
		int ix = map.getBeaconIndex(p.x, p.y);
		if (ix >= 0) {
			lastGripperGetEval = GripperGetEval.success;
			pickedBeaconIndex = ix;
			robot.setHasBeacon(true);
			map.pickUpBeacon(ix);
			return lastGripperGetEval;
		}
		
		// No beacon is there, so a tile that is not clear is a wall.
		if (map.isClear(p.x, p.y))
			lastGripperGetEval = GripperGetEval.noBeacon;
		else
			lastGripperGetEval = GripperGetEval.againstObstacle;
			
		return lastGripperGetEval;
	}
	
	/**
	 * Unlike gripperGet, this ignores and leaves the carried-beacon flag and the carried beacon's
	 * index.
	 */
	public GripperGetEval gripperEat() {

		// check if there's a beacon in front
		Point p = robot.pointInFront();
		int ix = map.getBeaconIndex(p.x, p.y);
		if (ix >= 0) {
			lastGripperGetEval = GripperGetEval.success;
			eatenBeaconIndex = ix;
			map.pickUpBeacon(ix);
			return lastGripperGetEval;
		}
		
		if (map.isClear(p.x, p.y))
			lastGripperGetEval = GripperGetEval.noBeacon;
		else
			lastGripperGetEval = GripperGetEval.againstObstacle;
			
		return lastGripperGetEval;
	}
	
	/**
	 * Tries to put down a beacon. Will fail if the robot is not carrying a beacon or if there is
	 * a wall in front of the robot.
	 * @return Success if a beacon was successfully released.
	 * noBeacon if the robot didn't have a beacon,
	 * againstObstacle if release was attempted against a wall
	 */
	public GripperPutEval gripperPut() {
		if (robot.hasBeacon()) {
			Point p = robot.pointInFront();
			// The target must be clear and beacon-free; failing either reports againstObstacle.
			if (map.isClear(p.x, p.y) && !map.containsBeacon(p.x, p.y)) {
				lastGripperPutEval = GripperPutEval.success;
				robot.setHasBeacon(false);
				map.putDownBeacon(pickedBeaconIndex, p.x, p.y);
				return lastGripperPutEval;
			}
			lastGripperPutEval = GripperPutEval.againstObstacle;
			return lastGripperPutEval;
		}
		lastGripperPutEval = GripperPutEval.noBeacon;
		return lastGripperPutEval;
	}	
	
	/**
	 * Restores the world items to imported state if already exist.
	 */
	public void restore() {
		// Does nothing until both map and robot are set. The map is restored before the robot
		// takes the map's start position.
		if (map != null && robot != null) {
			map.restore();			
			robot.reset();
			setRobotToStartPosition();
		}
	}
	
	@Override
	public String toString() {
		return "World{robot=" + robot + ", map=\n" + map + "\n}";
	}
}
