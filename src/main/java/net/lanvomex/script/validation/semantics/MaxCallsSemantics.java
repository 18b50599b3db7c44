/*
 * Passes when the program's call count from countCalls is at most the literal's first parameter,
 * and inverts the result when the literal is negated.
 */
package net.lanvomex.script.validation.semantics;

import net.lanvomex.script.compile.Program;
import net.lanvomex.script.validation.Literal;

public class MaxCallsSemantics implements ProgramLiteralSemantics {

    @Override
    public boolean match(String name) {
        return name.startsWith("maxCalls");
    }

    @Override
    public boolean eval(Literal lit, Program program) {
        int count = program.countCalls();
        return lit.isNegated() ^ count <= lit.param(0);
    }
}
