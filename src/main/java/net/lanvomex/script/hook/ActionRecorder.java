package net.lanvomex.script.hook;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.lanvomex.script.command.Command;
import net.lanvomex.script.command.CommandInfo;
import net.lanvomex.script.compile.Program;
import net.lanvomex.script.compile.Value;
import net.lanvomex.script.runtime.RoboScriptRunner;
import net.lanvomex.server.ExecResult;
import net.lanvomex.server.Recording;
import net.lanvomex.world.Robot;
import net.lanvomex.world.World;

/**
 * Records a run as key frames, one per executed basic command, so that a web client can replay
 * it on the map the server sent. A frame holds:
 * <ul>
 * <li>sprite: the robot picture after the step, "robot" + N/E/S/W + "B" when it carries a
 * beacon, e.g. "robotE" or "robotNB";</li>
 * <li>action: the command's RLD key followed by the values it took, e.g. {"MoveForward", "2"};</li>
 * <li>src: the tile the step started on, y * map width + x;</li>
 * <li>score: the value the challenge's score script (score.irobo) gives to the counts of the
 * profiler so far, or -1 without a score script.</li>
 * </ul>
 * The score script sees each key of CountingProfiler.KEYS as a variable and must assign a
 * variable named score. It must follow the profiler among the listeners, so the counts include
 * the step.
 */
public class ActionRecorder implements ExecutionListener {
    private final CountingProfiler countingProfiler;
    private RoboScriptRunner scoreRunner;
    private Recording recording = new Recording();
    private Command pending;
    private int srcX, srcY;

    public ActionRecorder(CountingProfiler countingProfiler, String scoreScript) {
        this.countingProfiler = countingProfiler;
        if (scoreScript != null) {
            // Compiled here, before the learner's script: compiling resets shared compiler state.
            // extraterrestrial leaves the world alone, the limit keeps a bad script from hanging.
            HashMap<String, String> options = new HashMap<>();
            options.put("extraterrestrial", "true");
            options.put("maxCommandsToExecute", "10000");
            scoreRunner = new RoboScriptRunner();
            ExecResult prepared = scoreRunner.prepare(scoreScript, options, CountingProfiler.KEYS);
            if (!prepared.isSuccess()) {
                scoreRunner = null;
            }
        }
    }

    public Recording getRecording() {
        return recording;
    }

    @Override
    public void programStart(Program program, World initialState) {
        recording = new Recording();
        pending = null;
    }

    @Override
    public void programEnd(Program program, World terminalState) {
    }

    @Override
    public void commandStart(Command cmd, World currentState) {
        pending = cmd;
        srcX = currentState.getRobot().getX();
        srcY = currentState.getRobot().getY();
    }

    /**
     * Records the step once, even if the runner reports its end again.
     */
    @Override
    public void commandEnd(Command cmd, List<Value<Integer>> args, World currentState) {
        if (cmd == null || cmd != pending) {
            return;
        }
        pending = null;
        if (!CommandInfo.isBasicCommand(cmd)) {
            return;
        }
        ArrayList<String> action = new ArrayList<>();
        action.add(cmd.getRldKey());
        if (args != null) {
            for (Value<Integer> arg : args) {
                action.add(String.valueOf(arg.getPrimitive()));
            }
        }
        int src = srcY * currentState.getMap().getWidth() + srcX;
        recording.append(new Recording.KeyFrame(sprite(currentState.getRobot()),
                action.toArray(new String[0]), src, score()));
    }

    private static String sprite(Robot robot) {
        String compass = "NESW";
        int quarter = Math.floorMod(robot.getOrientation() / 90, 4);
        return "robot" + compass.charAt(quarter) + (robot.hasBeacon() ? "B" : "");
    }

    private int score() {
        if (scoreRunner == null) {
            return -1;
        }
        scoreRunner.executePrepared(countingProfiler.asHashMap());
        Integer score = scoreRunner.getValue("score");
        return score == null ? -1 : score;
    }
}
