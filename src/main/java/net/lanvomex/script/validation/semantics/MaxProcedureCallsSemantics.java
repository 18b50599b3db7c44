/*
 * Counts commands that CommandInfo identifies as procedure calls, and passes when that count stays
 * at or below the literal's first parameter.
 */
package net.lanvomex.script.validation.semantics;

import net.lanvomex.script.command.Command;
import net.lanvomex.script.command.CommandInfo;
import net.lanvomex.script.compile.Program;
import net.lanvomex.script.validation.Literal;

public class MaxProcedureCallsSemantics implements ProgramLiteralSemantics {

    @Override
    public boolean match(String name) {
        return name.startsWith("maxProcedureCalls");
    }

    @Override
    public boolean eval(Literal lit, Program program) {
        int count = 0;
        for (Command command: program.getCommands()) {
            if (CommandInfo.isProcedureCall(command)) {
                count++;
            }
        }

        // With a limit of 0, a single procedure call makes the check fail unless the literal is
        // negated.
        return lit.isNegated() ^ count <= lit.param(0);
    }
}
