/*
 * Passes when the program's character count from countCharacters is no greater than the limit in
 * the literal's first parameter; negation flips the outcome.
 */
package net.lanvomex.script.validation.semantics;

import net.lanvomex.script.compile.Program;
import net.lanvomex.script.validation.Literal;

public class MaxCharactersSemantics implements ProgramLiteralSemantics {

    @Override
    public boolean match(String name) {
        return name.startsWith("maxCharacters");
    }

    @Override
    public boolean eval(Literal lit, Program program) {
        int limit = lit.param(0);
        boolean success = program.countCharacters() <= limit;
        return lit.isNegated() ^ success;
    }
}
