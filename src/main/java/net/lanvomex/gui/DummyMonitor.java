/*
 * Implements each IMonitor method shown here as a no-op: void methods do nothing, boolean getters
 * return false, numeric methods return 0 and object getters return null. No state is kept, so
 * setters never affect the matching getters and the order of calls makes no difference. Code that
 * takes an IMonitor can run against this class without any display.
 */
package net.lanvomex.gui;

import java.awt.image.BufferedImage;

import net.lanvomex.script.hook.ExecutionListener;
import net.lanvomex.world.TileMap;
import net.lanvomex.world.World;

public class DummyMonitor extends IMonitor {
    @Override
    public BufferedImage createSnapShot() {
        // Callers get null instead of an image, so any code using the snapshot must allow for it.
        return null;
    }

    /**
     * The listener is dropped, so it is never told about anything.
     */
    @Override
    public void addExecutionListener(ExecutionListener executionListener) {
    }

    @Override
    public void zoomIn() {

    }

    @Override
    public void zoomOut() {

    }

    @Override
    public int virtualPixelsRendered() {
        return 0;
    }

    @Override
    public boolean isShowGrid() {
        return false;
    }

    /**
     * Setters store nothing: after setShowGrid(true), isShowGrid() still returns false.
     */
    @Override
    public void setShowGrid(boolean b) {

    }

    @Override
    public void setShowRadar(boolean b) {

    }

    @Override
    public void setShowStats(boolean b) {

    }

    @Override
    public boolean isTrackRobot() {
        return false;
    }

    @Override
    public void setTrackRobot(boolean b) {

    }

    @Override
    public TileMap getMap() {
        // No map is kept; setMap is ignored and this stays null.
        return null;
    }

    @Override
    public void setMap(TileMap map) {

    }

    @Override
    public double getTimeDilatation() {
        // Returns 0 whatever value setTimeDilatation was given.
        return 0;
    }

    @Override
    public void setTimeDilatation(double timeDilatation) {

    }

    @Override
    public long moveRobotForward(int desiredAmount, int actualAmount) {
        // Each movement, rotation, sensing, painting, coin and gripper call below returns 0 and
        // changes nothing, whatever arguments are passed.
        return 0;
    }

    @Override
    public long moveRobotForward(long delay, int desiredAmount, int actualAmount) {
        return 0;
    }

    @Override
    public long moveRobotBackward(int desiredAmount, int actualAmount) {
        return 0;
    }

    public void resetCurrentPainting() {

    }

    @Override
    public long rotateRobotLeft(int deg) {
        return 0;
    }

    @Override
    public long rotateRobotRight(int deg) {
        return 0;
    }

    @Override
    public long robotSeeLeft() {
        return 0;
    }

    @Override
    public long robotSeeRight() {
        return 0;
    }

    @Override
    public long robotPaint() {
        return 0;
    }

    @Override
    public long robotPaintOff() {
        return 0;
    }

    @Override
    public long robotSwitchPaint() {
        return 0;
    }

    @Override
    public long robotFlipCoin() {
        return 0;
    }

    /**
     * The evaluation object is ignored.
     */
    @Override
    public long robotGripperGet(World.GripperGetEval eval) {
        return 0;
    }

    @Override
    public long robotGripperPut(World.GripperPutEval eval) {
        return 0;
    }


    @Override
    public void handlePickedItem() {
    }

    @Override
    public void handleEatenItem() {
    }

    @Override
    public void toggleGrid() {
    }

    @Override
    public void toggleTrackRobot() {
    }

    @Override
    public boolean isAntiAliasing() {
        return false;
    }

    @Override
    public void setAntiAliasing(boolean antiAliasing) {
    }

    @Override
    public void toggleAntiAliasing() {
    }

    @Override
    public void setSize() {
    }

    /**
     * Neither start, pause, resume, stop nor update changes anything, so there is no running or
     * paused state to query.
     */
    @Override
    public void start() {
    }

    @Override
    public void start(long delay) {
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void stop() {
    }

    @Override
    public void update(long deltaT) {
    }

    @Override
    public int getMouseTileX() {
        // Reports tile 0 for both mouse coordinates, wherever the mouse is.
        return 0;
    }

    @Override
    public int getMouseTileY() {
        return 0;
    }
}
