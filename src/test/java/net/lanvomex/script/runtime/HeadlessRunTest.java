/*
 * Runs scripts through LanvoMex.execute on the demo map with English keywords and checks the
 * returned ExecResult, the CountingProfiler counts and the robot in the controller's world. Each
 * run can take a profiler and, in one test, a VerboseExecutionListener. Options are a plain string
 * map: the helper sets the map and language, and each test can add or override keys. Both a
 * compile error and a runtime problem come back as messages in the result.
 */
package net.lanvomex.script.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;

import org.junit.Test;

import net.lanvomex.LanvoMex;
import net.lanvomex.TestSupport;
import net.lanvomex.script.hook.CountingProfiler;
import net.lanvomex.script.hook.VerboseExecutionListener;
import net.lanvomex.server.ExecResult;
import net.lanvomex.world.Robot;

/**
 * Headless runs through LanvoMex.execute, as the server and API callers make them.
 */
public class HeadlessRunTest {

    /**
     * Arguments are key, value pairs read two at a time; a pair can overwrite the map or language
     * default.
     */
    private static HashMap<String, String> options(String... keyValues) {
        HashMap<String, String> options = new HashMap<>();
        options.put("map", "maps/demo/demo.map");
        options.put("language", "en");
        for (int i = 0; i < keyValues.length; i += 2) {
            options.put(keyValues[i], keyValues[i + 1]);
        }
        return options;
    }

    @Test
    public void executeWithOptionsAndListeners() {
        TestSupport.controller();
        CountingProfiler profiler = new CountingProfiler();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // The verbose listener prints to System.out, so output is captured here and the original
        // stream is put back in finally.
        System.setOut(new PrintStream(out, true));
        ExecResult result;
        try {
            result = LanvoMex.execute("right\nforward(2)\ngripperGet\ngripperGet\nforward(9)",
                    options(), profiler, new VerboseExecutionListener());
        } finally {
            System.setOut(stdout);
        }
        assertTrue(result.isSuccess());
        assertEquals(2, profiler.get("moveForward"));
        assertEquals(2, profiler.get("gripperGet"));
        assertEquals(0, profiler.get("paintWhite"));
        // robotExplored tells whether the robot visited a cell: (3, 2) lies on its path and (2, 1)
        // does not.
        assertTrue(profiler.robotExplored(3, 2));
        assertFalse(profiler.robotExplored(2, 1));
        Robot robot = TestSupport.controller().getWorld().getRobot();
        assertEquals(8, robot.getX());
        // The beacon from the first gripperGet is still held at the end of the run.
        assertTrue(robot.hasBeacon());
        // the second gripperGet finds the gripper full: a runtime message with its line
        assertEquals(1, result.getMessages().length);
        assertEquals("robo.message.GripperGetAlreadyBeacon", result.getMessages()[0].getMessage());
        // Lines count from 1, so the second gripperGet, on the fourth script line, reports 4.
        assertEquals(4, result.getMessages()[0].getLine());
        String printed = out.toString();
        assertTrue(printed, printed.startsWith("programStart"));
        assertTrue(printed, printed.contains("programEnd"));
    }

    @Test
    public void startOptionsAndCommandLimit() {
        TestSupport.controller();
        CountingProfiler profiler = new CountingProfiler();
        // With maxCommandsToExecute at 50, the endless repeat still returns, and the run counts as
        // a success.
        ExecResult result = LanvoMex.execute("repeat {\n forward(1)\n}",
                options("robotStartX", "4", "robotStartY", "2", "robotStartOrientation", "w",
                        "maxCommandsToExecute", "50"), profiler);
        assertTrue(result.isSuccess());
        Robot robot = TestSupport.controller().getWorld().getRobot();
        // west from (4,2) until the wall at x=1
        assertEquals(2, robot.getX());
        // The start orientation "w" reads back as 270 degrees.
        assertEquals(270, robot.getOrientation());
        assertTrue(profiler.get("moveForward") > 0 && profiler.get("moveForward") < 50);
    }

    @Test
    public void gotoFindsItsWay() {
        TestSupport.controller();
        CountingProfiler profiler = new CountingProfiler();
        assertTrue(LanvoMex.execute("goto(4, 2)\ngripperGet", options(), profiler).isSuccess());
        Robot robot = TestSupport.controller().getWorld().getRobot();
        assertEquals(4, robot.getX());
        assertTrue(robot.hasBeacon());
        // goto(4, 2) on the demo map shows up in the profiler as two moveEast commands.
        assertEquals(2, profiler.get("moveEast"));
    }

    @Test
    public void compileErrorComesBackAsMessage() {
        TestSupport.controller();
        // The missing closing bracket is a compile error; it comes back as a message of type
        // "error" and the result is not a success.
        ExecResult result = LanvoMex.execute("forward(1\n", options());
        assertFalse(result.isSuccess());
        assertTrue(result.getMessages().length > 0);
        assertEquals("error", result.getMessages()[0].getType());
    }
}
