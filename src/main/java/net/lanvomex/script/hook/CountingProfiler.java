package net.lanvomex.script.hook;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import net.lanvomex.script.command.Command;
import net.lanvomex.script.command.CommandInfo;
import net.lanvomex.script.compile.Program;
import net.lanvomex.script.compile.Value;
import net.lanvomex.world.Robot;
import net.lanvomex.world.World;

/**
 * Counts what a run did, for the usage checks of success.json (min/max literals ask
 * get(lcfirst(name))) and for the score script: each executed command under its RLD key with a
 * lower-case first letter (moveForward, gripperGet, ...), the aggregates basicCommands,
 * procedureCalls and calls that the program literals count in the text, and the tiles the robot
 * has been on.
 */
public class CountingProfiler implements ExecutionListener {

    /** Every key asHashMap() holds, zero or not. */
    public static final List<String> KEYS;

    static {
        ArrayList<String> keys = new ArrayList<>();
        for (String keyword : CommandInfo.keywords) {
            keys.add(lcfirst(keyword));
        }
        keys.add("basicCommands");
        keys.add("procedureCalls");
        keys.add("calls");
        KEYS = Collections.unmodifiableList(keys);
    }

    private final HashMap<String, Integer> counts = new HashMap<>();
    private final HashSet<Point> explored = new HashSet<>();
    // robot position when the last command started; commandEnd walks from here
    private int startX, startY;

    @Override
    public void programStart(Program program, World initialState) {
        counts.clear();
        explored.clear();
        Robot robot = initialState.getRobot();
        explored.add(new Point(robot.getX(), robot.getY()));
    }

    @Override
    public void programEnd(Program program, World terminalState) {
    }

    @Override
    public void commandStart(Command cmd, World currentState) {
        if (cmd == null) {
            return;
        }
        if (cmd.getRldKey() != null) {
            count(lcfirst(cmd.getRldKey()));
        }
        // the same predicates as Program.countBasicCommands/countCalls, counted at run time
        boolean basicCommand = CommandInfo.isBasicCommand(cmd);
        boolean procedureCall = CommandInfo.isProcedureCall(cmd);
        if (basicCommand) {
            count("basicCommands");
        }
        if (procedureCall) {
            count("procedureCalls");
        }
        if (basicCommand || procedureCall) {
            count("calls");
        }
        startX = currentState.getRobot().getX();
        startY = currentState.getRobot().getY();
    }

    /**
     * Marks every tile passed on the way from where the command started, as a move covers
     * several tiles. Repeated calls mark the same tiles again, which changes nothing.
     */
    @Override
    public void commandEnd(Command cmd, List<Value<Integer>> args, World currentState) {
        if (cmd == null) {
            return;
        }
        int x = startX, y = startY;
        int toX = currentState.getRobot().getX(), toY = currentState.getRobot().getY();
        explored.add(new Point(x, y));
        while (x != toX || y != toY) {
            x += Integer.signum(toX - x);
            y += Integer.signum(toY - y);
            explored.add(new Point(x, y));
        }
    }

    /**
     * @return how often the key was counted; 0 for a key never counted or unknown
     */
    public int get(String key) {
        Integer n = counts.get(key);
        return n == null ? 0 : n;
    }

    public boolean robotExplored(int x, int y) {
        return explored.contains(new Point(x, y));
    }

    /**
     * A copy of the counts with every key of KEYS present.
     */
    public HashMap<String, Integer> asHashMap() {
        HashMap<String, Integer> map = new HashMap<>();
        for (String key : KEYS) {
            map.put(key, 0);
        }
        map.putAll(counts);
        return map;
    }

    private void count(String key) {
        counts.merge(key, 1, Integer::sum);
    }

    private static String lcfirst(String s) {
        return s.isEmpty() ? s : Character.toLowerCase(s.charAt(0)) + s.substring(1);
    }
}
