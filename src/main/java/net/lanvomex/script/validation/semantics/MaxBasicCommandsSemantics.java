/*
 * Counts the program's commands that CommandInfo classes as basic, and passes when that count does
 * not exceed the literal's first parameter.
 */
package net.lanvomex.script.validation.semantics;

import net.lanvomex.script.command.Command;
import net.lanvomex.script.command.CommandInfo;
import net.lanvomex.script.compile.Program;
import net.lanvomex.script.validation.Literal;

public class MaxBasicCommandsSemantics implements ProgramLiteralSemantics {

    @Override
    public boolean match(String name) {
        return name.startsWith("maxBasicCommands");
    }

    @Override
    public boolean eval(Literal lit, Program program) {
        int count = 0;
        for (Command command: program.getCommands()) {
            if (CommandInfo.isBasicCommand(command)) {
                count++;
            }
        }

        // The comparison binds before ^, so this is negated ^ (count <= limit); a count of 5
        // against a limit of 5 passes.
        return lit.isNegated() ^ count <= lit.param(0);
    }
}
