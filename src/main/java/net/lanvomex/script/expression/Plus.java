/*
 * Adds two int operands for the expression runners; its precedence 4, shared with Minus, sits
 * below Times and Divide, so 1 + 2 * 3 gives 7.
 */
package net.lanvomex.script.expression;

import net.lanvomex.script.compile.Value;
import net.lanvomex.script.compile.Values;

/**
 * Integer addition; an overflow wraps around as in Java.
 */
public class Plus extends Operator {

    public Plus(int lineNumber, String token) {
        super(lineNumber, token);
    }

    @Override
    public int arity() {
        return 2;
    }

    @Override
    public int getPrecedence() {
        return 4;
    }

    @Override
    public int eval(Value... args) {
        // args[0] is the operand pushed first, though order cannot change a sum.
        return Values.asInt(args[0]) + Values.asInt(args[1]);
    }

    @Override
    public String getRldKey() {
        return "Plus";
    }

    @Override
    public String toString() {
        return "+";
    }
}
