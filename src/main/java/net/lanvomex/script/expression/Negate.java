package net.lanvomex.script.expression;

import net.lanvomex.script.compile.Value;
import net.lanvomex.script.compile.Values;

/**
 * Unary minus. The parser makes one from a "-" that stands where an operand is expected; it
 * binds tighter than any binary operator, so "-2 * 3 + 1" is -5.
 */
public class Negate extends Operator {

    public Negate(int lineNumber, String token) {
        super(lineNumber, token);
    }

    @Override
    public int arity() {
        return 1;
    }

    @Override
    public int getPrecedence() {
        return 6;
    }

    @Override
    public int eval(Value... args) {
        return -Values.asInt(args[0]);
    }

    @Override
    public String toString() {
        return "-";
    }
}
