/*
 * Drives the GUI virtual machine through the Controller's execute, pause, stop, step and
 * back-to-start actions on the event dispatch thread. Each test then waits with waitFor until the
 * VM reports stopped or paused before it reads the robot. setUp loads the demo map and saves the
 * editor text; tearDown unlocks the editor and puts that text back. The Trace listener records the
 * RLD key of every command it sees start. One test builds its own VisualVM and advances it with
 * doUpdate. Robot and VM state are read through onEdt.
 */
package net.lanvomex.script.runtime;

import static net.lanvomex.TestSupport.onEdt;
import static net.lanvomex.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JComponent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import net.lanvomex.Controller;
import net.lanvomex.LanvoMex;
import net.lanvomex.TestSupport;
import net.lanvomex.script.command.Command;
import net.lanvomex.script.compile.Program;
import net.lanvomex.script.compile.RoboCompiler5;
import net.lanvomex.script.compile.Value;
import net.lanvomex.script.hook.CountingProfiler;
import net.lanvomex.script.hook.ExecutionListener;
import net.lanvomex.script.hook.SoundEffects;
import net.lanvomex.sound.SoundTheme;
import net.lanvomex.world.Robot;
import net.lanvomex.world.World;

/**
 * The GUI VM driven through the Controller's actions, as the Run panel buttons do, in headless
 * mode (no animation waits; the VM advances on the Controller's timer).
 */
public class VisualVMTest {

    /**
     * The controller from TestSupport, fetched again before each test.
     */
    private Controller controller;

    /** Remembers every command a listener is told about. */
    private static class Trace implements ExecutionListener {
        final List<String> started = new ArrayList<>();
        /**
         * Set by programEnd and never cleared.
         */
        boolean ended;

        public void programStart(Program program, World initialState) {
        }

        public void programEnd(Program program, World terminalState) {
            ended = true;
        }

        public void commandStart(Command cmd, World currentState) {
            // Commands with a null RLD key are skipped, so the list holds only keyed commands, in
            // start order.
            if (cmd.getRldKey() != null) {
                started.add(cmd.getRldKey());
            }
        }

        public void commandEnd(Command cmd, List<Value<Integer>> args, World currentState) {
        }
    }

    private String text;

    @Before
    public void setUp() throws Exception {
        controller = TestSupport.controller();
        // Every test starts on the demo map; the x values asserted below depend on its layout. The
        // robot starts at x 2.
        LanvoMex.setMap("maps/demo/demo.map");
        // The editor text is saved before a test replaces it, so tearDown can restore it.
        text = onEdt(() -> controller.getScriptPanel().getText());
    }

    /** A headless stop leaves the editor locked; later tests edit in it. */
    @After
    public void tearDown() throws Exception {
        onEdt(() -> {
            controller.getScriptPanel().unlock();
            controller.getScriptPanel().setText(text);
            return null;
        });
    }

    private int robotX() throws Exception {
        return onEdt(() -> controller.getWorld().getRobot().getX());
    }

    @Test
    public void executeRunsToTheEndAndListenersSeeEveryCommand() throws Exception {
        CountingProfiler profiler = new CountingProfiler();
        Trace trace = new Trace();
        // The profiler and trace are passed as listeners; the run continues after execute returns,
        // hence the wait.
        onEdt(() -> controller.getExecuteAction().execute("right\nforward(2)\ngripperGet\nforward(4)", profiler, trace));
        waitFor(() -> controller.getVirtualMachine().isStopped());
        assertEquals(8, robotX());
        assertTrue(onEdt(() -> controller.getWorld().getRobot().hasBeacon()));
        // The trace holds capitalised RLD keys, unlike the lower-case names the profiler counts.
        assertEquals(List.of("RotateRight", "MoveForward", "GripperGet", "MoveForward"), trace.started);
        assertEquals(2, profiler.get("moveForward"));
        assertTrue(trace.ended);
    }

    /** Each move stops the motor loop it started, before the program's end stops everything. */
    @Test
    public void soundEffectsStopTheMotorOfEveryMove() throws Exception {
        List<String> looping = new ArrayList<>();
        // A theme that only records looping sounds and removes them again on stop. Its methods are
        // synchronized so that concurrent play and stop calls do not corrupt the list.
        SoundTheme theme = new SoundTheme() {
            @Override
            public synchronized void play(String name, boolean loop) {
                if (loop) {
                    looping.add(name);
                }
            }

            @Override
            public synchronized void stop(String name) {
                // remove drops one occurrence, so each looping play needs its own stop to empty
                // the list.
                looping.remove(name);
            }
        };
        onEdt(() -> controller.getExecuteAction().execute("right\nforward(1)\nbackward(1)\nsouth(1)", new SoundEffects(theme)));
        waitFor(() -> controller.getVirtualMachine().isStopped());
        assertEquals(List.of(), looping);
    }

    @Test
    public void namesDifferingInCaseAreOneVariable() throws Exception {
        // x and X are the same variable, so y gets 2, the last value assigned.
        onEdt(() -> controller.getExecuteAction().execute("x = 1\nX = 2\ny = x"));
        waitFor(() -> controller.getVirtualMachine().isStopped());
        assertEquals(2, onEdt(() -> controller.getVirtualMachine().getHeapVar("y").getPrimitive()).intValue());
    }

    @Test
    public void pauseStopAndBackToStart() throws Exception {
        Trace trace = new Trace();
        onEdt(() -> {
            // Execute and pause go in one event-thread task, so nothing else runs on that thread
            // between them.
            controller.getExecuteAction().execute("right\nrepeat {\n forward(1)\n backward(1)\n}", trace);
            controller.getPauseAction().actionPerformed(new ActionEvent(this, 1, null));
            return null;
        });
        assertTrue(onEdt(() -> controller.getVirtualMachine().isPaused()));
        int seen = trace.started.size();
        // After 1.5 seconds the number of started commands must not have grown; a paused VM starts
        // no commands.
        Thread.sleep(1500);
        assertEquals(seen, onEdt(() -> trace.started.size()).intValue());
        onEdt(() -> {
            // Stop ends the run and tells the listeners the program ended, as trace.ended shows.
            controller.getStopAction().actionPerformed(new ActionEvent(this, 1, null));
            return null;
        });
        assertTrue(onEdt(() -> controller.getVirtualMachine().isStopped()));
        assertTrue(trace.ended);
        onEdt(() -> {
            // Back to start returns the robot to its starting cell, so the x read below is 2, not
            // where the loop left it.
            controller.getToStartAction().actionPerformed(new ActionEvent(this, 1, null));
            return null;
        });
        assertEquals(2, robotX());
    }

    @Test
    public void breakpointPausesAndExecuteResumes() throws Exception {
        HashMap<String, String> options = new HashMap<>();
        options.put("robotStartOrientation", "e");
        JComponent gutter = controller.getScriptPanel().getLineNumberPanel();
        // a click at the top of the gutter toggles the breakpoint of line 1
        Callable<Object> toggle = () -> {
            gutter.dispatchEvent(new MouseEvent(gutter, MouseEvent.MOUSE_PRESSED, 0, 0, 1, 0, 1, false));
            return null;
        };
        onEdt(toggle);
        try {
            onEdt(() -> controller.getExecuteAction().execute("forward(1)\nforward(1)", options));
            waitFor(() -> controller.getVirtualMachine().isPaused());
            assertEquals(2, robotX());
        } finally {
            onEdt(toggle);
        }
        // Execute on a paused VM resumes the paused run: both forward(1) commands run from x 2,
        // and the robot ends at 4.
        onEdt(() -> controller.getExecuteAction().execute("", options));
        waitFor(() -> controller.getVirtualMachine().isStopped());
        assertEquals(4, robotX());
    }

    @Test
    public void startAgainAfterAStopInsideAProcedure() throws Exception {
        Program program = new RoboCompiler5("procedure p {\n    right\n    right\n}\np", true).compile();
        int orientation = onEdt(() -> {
            // A VisualVM built straight from the compiled program, stepped by hand, apart from the
            // controller's own VM.
            VisualVM vm = new VisualVM(program);
            Robot robot = controller.getWorld().getRobot();
            robot.setOrientation("n");
            vm.startProgram();
            // headless, each doUpdate runs one command; stop after the first turn inside p
            while (robot.getOrientation() == 0) {
                vm.doUpdate(1);
            }
            vm.stopExe();
            robot.setOrientation("n");
            // After the stop inside p, a new start must run p from its beginning: two rights from
            // north give 180.
            vm.startProgram();
            // Capped at 100 updates so a run that never terminates fails the assertion instead of
            // hanging the test.
            for (int i = 0; i < 100 && vm.getTermination() == null; i++) {
                vm.doUpdate(1);
            }
            return robot.getOrientation();
        });
        assertEquals(180, orientation);
    }

    @Test
    public void stepStartsTheProgramInStepMode() throws Exception {
        VisualVM.Mode mode = onEdt(() -> {
            // The step action runs whatever the editor holds, so the text is placed there first.
            controller.getScriptPanel().setText("right\nforward(3)");
            controller.getStepAction().actionPerformed(new ActionEvent(this, 1, null));
            return controller.getVirtualMachine().getCurrentMode();
        });
        assertEquals(VisualVM.Mode.step, mode);
        // headless drops the animation waits, so one step runs on until the program ends
        waitFor(() -> controller.getVirtualMachine().isStopped());
        // the beacon at x=5 stops the robot at 4
        assertEquals(4, robotX());
    }
}
