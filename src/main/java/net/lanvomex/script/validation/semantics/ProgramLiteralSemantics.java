/*
 * Specialises the literal contract so that eval judges a literal against a compiled Program.
 */
package net.lanvomex.script.validation.semantics;

import net.lanvomex.script.compile.Program;
import net.lanvomex.script.validation.Literal;

public interface ProgramLiteralSemantics
    extends LiteralSemantics<Program> {

    @Override
    public boolean match(String name);

    @Override
    public boolean eval(Literal lit, Program program);
}
