/*
 * Tests whether a program assigns a variable whose name is the part of the literal name after the
 * "definesVar_" prefix.
 */
package net.lanvomex.script.validation.semantics;

import net.lanvomex.script.command.AssignmentCommand;
import net.lanvomex.script.command.Command;
import net.lanvomex.script.compile.Program;
import net.lanvomex.script.validation.Literal;

public class DefinesVariableSemantics implements ProgramLiteralSemantics {
    /**
     * Set by match and read by eval, so eval must follow a successful match for the same literal
     * on this instance.
     */
    private String varName;

    @Override
    public boolean match(String name) {
        if (name.startsWith("definesVar_")) {
            varName = name.substring("definesVar_".length());
            return true;
        }
        return false;
    }

    @Override
    public boolean eval(Literal lit, Program program) {
        boolean found = false;
        for (Command cmd : program.getCommands()) {
            if (!(cmd instanceof AssignmentCommand)) {
                continue;
            }
            String assigned = ((AssignmentCommand) cmd).getVarname();
            // The comparison ignores case, so "definesVar_x" also finds an assignment to X.
            if (assigned.equalsIgnoreCase(varName)) {
                found = true;
                break;
            }
        }
        return lit.isNegated() ^ found;
    }
}
