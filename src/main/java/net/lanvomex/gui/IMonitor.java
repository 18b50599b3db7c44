/*
 * Abstract Swing panel that declares what the application expects from a world view. This includes
 * zoom and display toggles, the current TileMap, a time-dilatation factor, robot motion, sensing,
 * paint and gripper actions returning long values, and start, pause, resume and stop of execution.
 * It also covers snapshots, execution listeners and the tile under the mouse. Subclasses supply
 * all behaviour; the only method with a body here is updateRobotImages.
 */
package net.lanvomex.gui;

import java.awt.image.BufferedImage;

import javax.swing.JPanel;

import net.lanvomex.script.hook.ExecutionListener;
import net.lanvomex.world.TileMap;
import net.lanvomex.world.World;

public abstract class IMonitor extends JPanel {

  public abstract void zoomIn();

  public abstract void zoomOut();

  public abstract int virtualPixelsRendered();

  public abstract boolean isShowGrid();

  public abstract void setShowGrid(boolean showGrid);

  public abstract void setShowRadar(boolean showRadar);

  public abstract void setShowStats(boolean showStats);

  public abstract boolean isTrackRobot();

  public abstract void setTrackRobot(boolean trackRobot);

  public abstract TileMap getMap();

  public abstract void setMap(TileMap map);

  public abstract double getTimeDilatation();

  public abstract void setTimeDilatation(double timeDilatation);

  /**
   * Moving robot after a turn that takes rotateTimeout.
   */
  public abstract long moveRobotForward(long rotateTimeout, int desired, int actual);

  /**
   * Same as the overload above but without a rotateTimeout.
   */
  public abstract long moveRobotForward(int desired, int actual);

  public abstract long moveRobotBackward(int desired, int actual);

  public abstract long rotateRobotLeft(int degrees);

  public abstract long rotateRobotRight(int degrees);

  public abstract long robotSeeLeft();

  public abstract long robotSeeRight();

  public abstract long robotPaint();

  public abstract long robotPaintOff();

  public abstract long robotSwitchPaint();

  public abstract long robotFlipCoin();

  /**
   * The gripper actions receive World callbacks that evaluate the get or put.
   */
  public abstract long robotGripperGet(World.GripperGetEval gripperGetEval);

  public abstract long robotGripperPut(World.GripperPutEval gripperPutEval);

  public abstract void handlePickedItem();

  public abstract void handleEatenItem();

  public abstract void toggleGrid();

  public abstract void toggleTrackRobot();

  public abstract boolean isAntiAliasing();

  public abstract void setAntiAliasing(boolean antiAliasing);

  public abstract void toggleAntiAliasing();

  public abstract void setSize();

  public abstract void start();

  public abstract void start(long delay);

  public abstract void pause();

  public abstract void resume();

  public abstract void stop();

  /**
   * Receives a time value in milliseconds, as the parameter name states.
   */
  public abstract void update(long millis);

  /**
   * Has an empty body rather than being abstract, so subclasses override it only when they have
   * images to refresh.
   */
  public void updateRobotImages() {
  }

  /**
   * Returns the view as a BufferedImage.
   */
  public abstract BufferedImage createSnapShot();

  public abstract void resetCurrentPainting();

  public abstract void addExecutionListener(ExecutionListener listener);

  /**
   * The mouse tile getters report tile coordinates as int values, not pixel positions.
   */
  public abstract int getMouseTileX();

  public abstract int getMouseTileY();

}
