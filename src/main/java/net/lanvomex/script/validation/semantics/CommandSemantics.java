/*
 * Answers whether a compiled program contains a given kind of command. match accepts the operator
 * names, "ElseIf" and any name CommandInfo treats as a keyword. eval turns the literal's name into
 * a query command and asks the program whether it contains it.
 */
package net.lanvomex.script.validation.semantics;

import net.lanvomex.script.command.BeginElseIfCommand;
import net.lanvomex.script.command.Command;
import net.lanvomex.script.command.CommandInfo;
import net.lanvomex.script.compile.Program;
import net.lanvomex.script.validation.Literal;

public class CommandSemantics implements ProgramLiteralSemantics {

    @Override
    public boolean match(String name) {
        return "OpAnd".equals(name) || "OpOr".equals(name) || "OpNot".equals(name)
                || "ElseIf".equals(name) || CommandInfo.isKeyword(name);
    }

    @Override
    public boolean eval(Literal lit, Program program) {
        // With no program the result is false, whether or not the literal is negated.
        if (program == null) {
            return false;
        }

        String cmdString = lit.getObject();
        Command queryCmd;

        switch (cmdString) {
        // The names with the "Op" prefix look up the prototypes stored under the bare operator
        // name.
        case "OpAnd":
            queryCmd = CommandInfo.prototypes.get("And");
            break;
        case "OpOr":
            queryCmd = CommandInfo.prototypes.get("Or");
            break;
        case "OpNot":
            queryCmd = CommandInfo.prototypes.get("Not");
            break;
        case "ElseIf":
            queryCmd = new BeginElseIfCommand(-1, null, true);
            break;
        default:
            queryCmd = CommandInfo.prototypes.get(cmdString);
        }

        return lit.isNegated() ^ program.contains(queryCmd);
    }

}
