/*
 * Tests whether a program's heap variable, named by the suffix after "variableEquals_", equals the
 * literal's first parameter. hasHeapVar is checked first, so a missing variable yields false
 * before negation.
 */
package net.lanvomex.script.validation.semantics;

import net.lanvomex.script.compile.Program;
import net.lanvomex.script.validation.Literal;

public class HeapVariableEqualsSemantics implements ProgramLiteralSemantics {
    /**
     * Written by match and used by the next eval call on this instance.
     */
    private String varName;

    @Override
    public boolean match(String name) {
        if (name.startsWith("variableEquals_")) {
            varName = name.substring("variableEquals_".length());
            return true;
        }
        return false;
    }

    @Override
    public boolean eval(Literal lit, Program program) {
        return lit.isNegated() ^
                (program.hasHeapVar(varName) && program.getHeapVar(varName) == lit.param(0));
    }

}
