/*
 * Prints one stdout line for each execution event: the program at its start, the terminal world at
 * its end, and each command as it starts and again, with its argument values, as it ends. It keeps
 * no state, so one instance can serve several runs.
 */
package net.lanvomex.script.hook;

import java.util.List;

import net.lanvomex.script.command.Command;
import net.lanvomex.script.compile.Program;
import net.lanvomex.script.compile.Value;
import net.lanvomex.world.World;

/**
 * Use this listener in the runner to get all hot information out
 * to stdout.
 */

public class VerboseExecutionListener implements ExecutionListener {

    @Override
    public void programStart(Program program, World initialState) {
        System.out.println("programStart, program = " + program);
    }

    @Override
    public void programEnd(Program program, World terminalState) {
        // Only the terminal world is printed here; the program itself appears once, at start.
        System.out.println("programEnd, world = " + terminalState);
    }

    @Override
    public void commandStart(Command cmd, World currentState) {
        System.out.println("cmdStart = " + cmd);
    }

    @Override
    public void commandEnd(Command cmd, List<Value<Integer>> args, World currentState) {
        System.out.println("cmdEnd   = " + cmd + ", " + args);
    }
}
