/*
 * Tests the world view Monitor against the World it shows: after a script run, during step-by-step
 * moves timed by the dilatation, under the view menu toggles, and through the screen dump. setUp
 * builds a Monitor on the event thread and writes it into the Controller's private monitor field
 * by reflection. It also loads the default map, where the robot starts at (2,6) facing 0. tearDown
 * returns to the start, unlocks the editor and puts the DummyMonitor back. The tests read the
 * shown robot through Monitor's shownX, shownY and shownAngle fields and play animations forward
 * with update(ms) rather than waiting on a timer.
 */
package net.lanvomex.gui;

import static net.lanvomex.TestSupport.onEdt;
import static net.lanvomex.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;
import javax.swing.Action;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import net.lanvomex.Controller;
import net.lanvomex.LanvoMex;
import net.lanvomex.TestSupport;
import net.lanvomex.script.hook.CountingProfiler;
import net.lanvomex.script.runtime.RunMessage;
import net.lanvomex.world.Robot;
import net.lanvomex.world.World;

/**
 * The world view in the headless program: the Controller's DummyMonitor is swapped for a real
 * Monitor (as the desktop program builds it) for each test and put back afterwards.
 */
public class MonitorTest {

    private Controller controller;
    /**
     * The Controller's original monitor, which tearDown writes back.
     */
    private IMonitor dummy;
    private Monitor monitor;
    private World world;

    @Before
    public void setUp() throws Exception {
        controller = TestSupport.controller();
        world = controller.getWorld();
        // This must be read before the swap, or tearDown would put the test's own Monitor back.
        dummy = controller.getMonitor();
        onEdt(() -> {
            monitor = new Monitor(world, controller.getResourceManager().getSkin());
            setMonitor(monitor);
            return null;
        });
        LanvoMex.setMap("maps/default.map");
    }

    @After
    public void tearDown() throws Exception {
        onEdt(() -> {
            // The run is stopped before the DummyMonitor returns, so no run keeps driving the test
            // Monitor.
            controller.getToStartAction().actionPerformed(new ActionEvent(this, 0, null));
            // a headless stop leaves the editor locked; other tests type into it
            controller.getScriptPanel().unlock();
            setMonitor(dummy);
            return null;
        });
    }

    /**
     * Replaces the value of the Controller's private monitor field by reflection.
     */
    private void setMonitor(IMonitor m) throws Exception {
        Field f = Controller.class.getDeclaredField("monitor");
        f.setAccessible(true);
        f.set(controller, m);
    }

    /**
     * Passes only when the view shows the robot where the World has it, with position and angle
     * each within 1e-9.
     */
    private void assertShowsWorldRobot() {
        Robot robot = world.getRobot();
        assertEquals(robot.getX(), monitor.shownX, 1e-9);
        assertEquals(robot.getY(), monitor.shownY, 1e-9);
        assertEquals(robot.getOrientation(), monitor.shownAngle, 1e-9);
    }

    @Test
    public void scriptRunLeavesTheShownRobotWhereTheWorldHasIt() throws Exception {
        // From (2,6) facing 0 the script goes two tiles up to (2,4), turns to 90, paints, and goes
        // one tile east; it ends at (3,4) facing 90, and waitFor blocks until the VM reports
        // stopped.
        onEdt(() -> controller.getExecuteAction().execute("forward(2)\nright\npaintWhite\nforward(1)", new CountingProfiler()));
        waitFor(() -> controller.getVirtualMachine().isStopped());
        onEdt(() -> {
            Robot robot = world.getRobot();
            assertEquals(3, robot.getX());
            assertEquals(4, robot.getY());
            assertEquals(90, robot.getOrientation());
            // a finished run leaves its last animation playing (no monitor.stop); the
            // Controller's timer, idle in headless mode, would play it to the end
            monitor.update(10000);
            assertShowsWorldRobot();
            return null;
        });
    }

    @Test
    public void actionsTakeTheirTimeDividedByTheDilatation() throws Exception {
        onEdt(() -> {
            // With a 500 ms start delay and dilatation 2, the 90-degree turn comes back as 150 ms,
            // which is 300 divided by 2.
            monitor.start(500);
            monitor.setTimeDilatation(2);
            // The World turns first and the Monitor then animates toward it, so the world already
            // holds 90 while the view still shows 0.
            world.rotateRobotRight(90);
            assertEquals(150, monitor.rotateRobotRight(90));
            // the start delay holds the view, and so does a pause
            monitor.update(500);
            assertEquals(0, monitor.shownAngle, 1e-9);
            // 75 ms is half of 150, so the view stands halfway through the turn, at 45 degrees.
            monitor.update(75);
            assertEquals(45, monitor.shownAngle, 1e-9);
            monitor.pause();
            // Even 1000 ms of updates during the pause leave the angle at 45.
            monitor.update(1000);
            assertEquals(45, monitor.shownAngle, 1e-9);
            monitor.resume();
            monitor.update(75);
            assertShowsWorldRobot();

            // east from (2,6) up to the beacon: nine tiles, then a bump that also takes time
            int actual = world.moveRobotForward(40);
            assertEquals(9, actual);
            long wait = monitor.moveRobotForward(40, actual);
            // Nine tiles plus the bump make ten steps of 400 ms, halved by the dilatation to 2000
            // ms.
            assertEquals((9 + 1) * 400 / 2, wait);
            monitor.update(wait / 2);
            // After half the time, the view lies strictly between the start x 2 and the end x 11.
            assertTrue(monitor.shownX > 2 && monitor.shownX < 11);
            monitor.update(wait / 2);
            assertShowsWorldRobot();

            // a compass move: the turn runs first, the move is queued after it
            world.rotateRobotRight(180);
            long turn = monitor.rotateRobotRight(180);
            actual = world.moveRobotForward(3);
            // Passing the turn's time queues the move after it: 300 ms for 180 degrees plus 600 ms
            // for three tiles, 900 ms in all.
            wait = monitor.moveRobotForward(turn, 3, actual);
            assertEquals(300 + 600, wait);
            monitor.update(turn);
            // After only the turn's time has passed, the view has not yet left x 11.
            assertEquals(11, monitor.shownX, 1e-9);
            monitor.update(wait - turn);
            assertShowsWorldRobot();
            return null;
        });
    }

    /** Counts pixels that differ between a and b in the given rectangle. */
    private static int diff(BufferedImage a, BufferedImage b, int x0, int y0, int w, int h) {
        // Both images must cover the rectangle, since getRGB throws outside an image; a result of
        // 0 means the area is equal.
        int n = 0;
        for (int y = y0; y < y0 + h; y++) {
            for (int x = x0; x < x0 + w; x++) {
                n += a.getRGB(x, y) != b.getRGB(x, y) ? 1 : 0;
            }
        }
        return n;
    }

    private void toggle(String actionClassName) throws Exception {
        SwingDriver.click(actionClassName);
    }

    @Test
    public void viewMenuTogglesChangeTheView() throws Exception {
        int width = monitor.getPreferredSize().width;
        toggle("ZoomInAction");
        int zoomed = monitor.getPreferredSize().width;
        toggle("ZoomOutAction");
        // Zoom in widens the preferred size by 1.25, within one pixel for rounding, and zoom out
        // returns exactly to the first width.
        assertEquals(width * 1.25, zoomed, 1);
        assertEquals(width, monitor.getPreferredSize().width);

        // Each toggle is clicked back right after its snapshot, so every comparison is made
        // against this original view.
        BufferedImage before = onEdt(() -> monitor.createSnapShot());
        int w = before.getWidth();
        toggle("ToggleRadarAction");
        BufferedImage noRadar = onEdt(() -> monitor.createSnapShot());
        // a monitor built now starts from the Controller's flags, as in eco mode
        BufferedImage fresh = onEdt(() -> new Monitor(world, controller.getResourceManager().getSkin()).createSnapShot());
        toggle("ToggleRadarAction");
        // Pixels in a 50 by 30 area near the top right corner change without the radar, and the
        // fresh monitor draws that area the same as the toggled one.
        assertTrue(diff(before, noRadar, w - 60, 10, 50, 30) > 0);
        assertEquals(0, diff(fresh, noRadar, w - 60, 10, 50, 30));

        toggle("ToggleGridAction");
        assertFalse(monitor.isShowGrid());
        BufferedImage noGrid = onEdt(() -> monitor.createSnapShot());
        toggle("ToggleGridAction");
        assertTrue(monitor.isShowGrid());
        // Hiding the grid changes pixels in a 300 by 300 area starting 200 pixels down.
        assertTrue(diff(before, noGrid, 0, 200, 300, 300) > 0);

        toggle("ToggleStatsAction");
        BufferedImage stats = onEdt(() -> monitor.createSnapShot());
        toggle("ToggleStatsAction");
        // Showing the stats changes pixels in a 100 by 40 area near the top left corner.
        assertTrue(diff(before, stats, 8, 8, 100, 40) > 0);

        toggle("ToggleTrackRobotAction");
        assertFalse(monitor.isTrackRobot());
        toggle("ToggleTrackRobotAction");
        assertTrue(monitor.isTrackRobot());
        // Turning tracking off and on again leaves the whole view equal to the first snapshot.
        assertEquals(0, diff(before, onEdt(() -> monitor.createSnapShot()), 0, 0, w, before.getHeight()));
    }

    @Test
    public void screenDumpWritesTheViewAsJpg() throws Exception {
        Action dump = SwingDriver.action("ScreenDumpAction");
        onEdt(() -> {
            dump.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, ""));
            return null;
        });
        // The dump reports the path of the written file as the last run panel message.
        RunMessage[] messages = controller.getRunPanel().getMessages();
        RunMessage last = messages[messages.length - 1];
        File file = new File(last.getMessage());
        try {
            assertEquals("message", last.getType());
            assertTrue(file.getName().endsWith(".jpg"));
            BufferedImage read = ImageIO.read(file);
            assertNotNull(read);
            // The image has the view's preferred width, so it captures the view at its current
            // zoom.
            assertEquals(monitor.getPreferredSize().width, read.getWidth());
        } finally {
            // The file is deleted in finally, so no image is left behind even when an assertion
            // fails.
            file.delete();
        }
    }
}
