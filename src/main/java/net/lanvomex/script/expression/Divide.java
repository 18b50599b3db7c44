package net.lanvomex.script.expression;

import net.lanvomex.script.compile.Value;
import net.lanvomex.script.compile.Values;

/**
 * Integer division, truncating toward zero. Dividing by 0 gives 0, so a script cannot stop the
 * runner's thread with an ArithmeticException.
 */
public class Divide extends Operator {

    public Divide(int lineNumber, String token) {
        super(lineNumber, token);
    }

    @Override
    public int arity() {
        return 2;
    }

    @Override
    public int getPrecedence() {
        return 5;
    }

    @Override
    public int eval(Value... args) {
        int divisor = Values.asInt(args[1]);
        return divisor == 0 ? 0 : Values.asInt(args[0]) / divisor;
    }

    @Override
    public String toString() {
        return "/";
    }
}
