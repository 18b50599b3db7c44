package net.lanvomex.script.expression;

import net.lanvomex.script.compile.Value;
import net.lanvomex.script.compile.Values;

/**
 * Logical and of two values, written "&" or "and"; any value other than 0 counts as true.
 */
public class And extends Operator {

    public And(int lineNumber, String token) {
        super(lineNumber, token);
    }

    @Override
    public int arity() {
        return 2;
    }

    @Override
    public int getPrecedence() {
        return 2;
    }

    @Override
    public int eval(Value... args) {
        return Values.asInt(Values.asInt(args[0]) != 0 && Values.asInt(args[1]) != 0);
    }

    @Override
    public String getRldKey() {
        return "And";
    }

    @Override
    public String toString() {
        return getToken() == null ? "&" : getToken();
    }
}
