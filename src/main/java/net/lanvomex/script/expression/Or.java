package net.lanvomex.script.expression;

import net.lanvomex.script.compile.Value;
import net.lanvomex.script.compile.Values;

/**
 * Logical or of two values, written "|" or "or"; it binds more loosely than every other operator.
 */
public class Or extends Operator {

    public Or(int lineNumber, String token) {
        super(lineNumber, token);
    }

    @Override
    public int arity() {
        return 2;
    }

    @Override
    public int getPrecedence() {
        return 1;
    }

    @Override
    public int eval(Value... args) {
        return Values.asInt(Values.asInt(args[0]) != 0 || Values.asInt(args[1]) != 0);
    }

    @Override
    public String getRldKey() {
        return "Or";
    }

    @Override
    public String toString() {
        return getToken() == null ? "|" : getToken();
    }
}
