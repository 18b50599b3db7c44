package net.lanvomex.script.hook;

import java.util.List;

import net.lanvomex.script.command.Command;
import net.lanvomex.script.compile.Program;
import net.lanvomex.script.compile.Value;
import net.lanvomex.world.World;

/**
 * Is told by a runner (VisualVM, RoboScriptRunner) what the program does, one event at a time.
 * Listeners run in the order they were handed to the runner.
 *
 * The GUI VM may call commandEnd with a null command and null arguments (before the first command
 * and while it waits in interactive mode) and may repeat commandEnd for one command, so
 * implementations must bear both; counting belongs in commandStart.
 */
public interface ExecutionListener {

    void programStart(Program program, World initialState);

    void programEnd(Program program, World terminalState);

    void commandStart(Command cmd, World currentState);

    /**
     * @param args the values the command popped, in push order (empty when it took none)
     */
    void commandEnd(Command cmd, List<Value<Integer>> args, World currentState);
}
