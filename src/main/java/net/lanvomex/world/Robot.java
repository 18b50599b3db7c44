/*
 * Models a robot on a grid with its tile position, a heading in compass degrees, a paint mode, and
 * flags for carrying a beacon and having bumped. Headings use the constants 0, 90, 180 and 270,
 * and y grows southward, so facing north the tile in front is (x, y-1). The point methods and
 * lookAt find neighbouring tiles from the current heading, and getSeeOrientation turns the heading
 * a quarter for side views. reset restores the starting heading and clears paint, beacon and bump
 * state but leaves the position alone.
 */
package net.lanvomex.world;

import java.awt.Point;

import net.lanvomex.script.command.SeeCommand;
import net.lanvomex.script.command.SeeCommand.Direction;

public class Robot {
	
	public static final int NORTH = 0;
	public static final int EAST = 90;
	public static final int SOUTH = 180;
	public static final int WEST = 270;
	
	public static enum Paint {
		off,
		white,
		black
	}
	
	private int x;
	private int y;
	private int orientation;
	/**
	 * Only the three-argument constructor copies the heading into this field; the no-arg
	 * constructor leaves it 0 (NORTH) and paintMode null.
	 */
	private transient int initOrientation;
	private boolean carriesBeacon;
	private boolean hasBumped;
	private Paint paintMode;
	
	public Robot() {
	}
	
	public Robot(int x, int y, int orientation) {
		this.x = x;
		this.y = y;
		this.orientation = orientation;
		this.paintMode = Paint.off;
		
		this.initOrientation = orientation;
		this.carriesBeacon = false;
		this.hasBumped = false;
	}
	
	public boolean hasBeacon() {
		return carriesBeacon;
	}
	
	public void setHasBeacon(boolean carriesBeacon) {
		this.carriesBeacon = carriesBeacon;
	}
	
	public int getX() {
		return x;
	}
	public void setX(int x) {
		this.x = x;
	}
	public int getY() {
		return y;
	}
	public void setY(int y) {
		this.y = y;
	}
	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}	
	
	public void reset() {
		this.orientation = initOrientation;
		this.paintMode = Paint.off;
		this.carriesBeacon = false;
		this.hasBumped = false;
	}
	
	public int getOrientation() {
		return orientation;
	}
	
	public int getSeeOrientation(Direction direction) {
		int newOr;
		switch(direction) {
		case left:
			// Adding 360 after the first modulo keeps negative results in 0..359: facing NORTH,
			// (0-90)%360 is -90, which becomes 270, WEST.
			newOr = ((orientation - 90) % 360 + 360) % 360;
			break;

		case right:
			// Facing WEST, 270+90 wraps to 0, NORTH.
			newOr = ((orientation + 90) % 360 + 360) % 360;
			break;
					
		default:
			newOr = this.orientation;
			break;
		}
		return newOr;
	}
	
	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}
	public void setOrientation(String compassOrientation) {
		// Only the first character counts, case-insensitively, so "East" and "e" both give EAST;
		// any other letter sets NORTH, and an empty string throws.
		switch(Character.toLowerCase(compassOrientation.charAt(0))) {
		case 'e':
			orientation = EAST;
			break;

		case 's':
			orientation = SOUTH;
			break;

		case 'w':
			orientation = WEST;
			break;
		
		default:
			orientation = NORTH;
			break;
		}
		
	}

	public boolean hasOrientation(String compassOrientation) {
		boolean b;
		switch(Character.toLowerCase(compassOrientation.charAt(0))) {
		case 'e':
			b = orientation == EAST;
			break;

		case 's':
			b = orientation == SOUTH;
			break;

		case 'w':
			b = orientation == WEST;
			break;

		// Letters other than e, s or w are tested against NORTH.
		case 'n':
		default:
			b = orientation == NORTH;
			break;
		
		}
		return b;
	}
	
	public Paint getPaintMode() {
		return paintMode;
	}

	public void setPaintMode(Paint paintMode) {
		this.paintMode = paintMode;
	}
	
	public boolean hasBumped() {
		return hasBumped;
	}

	public void setBumped(boolean hasBumped) {
		this.hasBumped = hasBumped;
	}
		
	public Point lookAt(SeeCommand seeCommand) {
		return lookAt(seeCommand.getDirection());
	}
		
	public Point lookAt(Direction dir) {
		Point p;
		// Anything other than left or right, null included, looks at the tile in front.
		if (dir == Direction.left)
			p = pointLeft();
		else if (dir == Direction.right)
			p = pointRight();
		else
			p = pointInFront();
		
		return p;
	}
	
	public Point pointInFront() {
		int lx = x, ly = y;
		// Headings other than NORTH, EAST and SOUTH fall through to the west step, so an angle
		// such as 45 acts as WEST here and in the other point methods.
		switch(orientation) {
		case NORTH:
			lx += 0;
			ly -= 1;
			break;
		case EAST:
			lx += 1;
			ly += 0;
			break;
		case SOUTH:
			lx += 0;
			ly += 1;
			break;
		default:
			lx -= 1;
			ly += 0;
			break;
		}
		return new Point(lx, ly);
	}
	public Point pointBack() {
		int lx = x, ly = y;
		switch(orientation) {
		case NORTH:
			lx += 0;
			ly += 1;
			break;
		case EAST:
			lx -= 1;
			ly += 0;
			break;
		case SOUTH:
			lx += 0;
			ly -= 1;
			break;
		default:
			lx += 1;
			ly += 0;
			break;
		}
		return new Point(lx, ly);
	}
	/**
	 * Left is the quarter turn counter-clockwise: at (5,5) facing NORTH this gives (4,5), and
	 * facing EAST it gives (5,4).
	 */
	public Point pointLeft() {
		int lx = x, ly = y;
		switch(orientation) {
		case NORTH:
			lx -= 1;
			ly += 0;
			break;
		case EAST:
			lx += 0;
			ly -= 1;
			break;
		case SOUTH:
			lx += 1;
			ly += 0;
			break;
		default:
			lx += 0;
			ly += 1;
			break;
		}
		return new Point(lx, ly);
	}
	public Point pointRight() {
		int lx = x, ly = y;
		switch(orientation) {
		case NORTH:
			lx += 1;
			ly += 0;
			break;
		case EAST:
			lx += 0;
			ly += 1;
			break;
		case SOUTH:
			lx -= 1;
			ly += 0;
			break;
		default:
			lx += 0;
			ly -= 1;
			break;
		}
		return new Point(lx, ly);
	}
	
	@Override
	public String toString() {
		String s = "Robot{loc=(" + x + ", " + y + "), ori=";
		// Any heading that matches none of the first three constants prints as WEST.
		s += orientation == NORTH ? "NORTH" : orientation == EAST ? "EAST" : orientation == SOUTH ? "SOUTH" : "WEST";
		s += ", paint=" + paintMode;
		s += ", beacon=" + carriesBeacon;
		
		s += "}";
		return s;
	}	
	
}
