/*
 * Passes when the program defines at least one user procedure, judged by countUserProcedures, with
 * negation flipping the answer.
 */
package net.lanvomex.script.validation.semantics;

import net.lanvomex.script.compile.Program;
import net.lanvomex.script.validation.Literal;

public class ProceduresSemantics implements ProgramLiteralSemantics {

    @Override
    public boolean match(String name) {
        return "Procedure".equals(name);
    }

    @Override
    public boolean eval(Literal lit, Program program) {
        return lit.isNegated() ^ program.countUserProcedures() > 0;
    }
}
