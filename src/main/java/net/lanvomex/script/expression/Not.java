package net.lanvomex.script.expression;

import net.lanvomex.script.compile.Value;
import net.lanvomex.script.compile.Values;

/**
 * Logical negation, written "~" or "not": 1 for 0, else 0. A prefix operator that binds
 * tightest, so "not a == b" means "(not a) == b".
 */
public class Not extends Operator {

    public Not(int lineNumber, String token) {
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
        return Values.asInt(Values.asInt(args[0]) == 0);
    }

    @Override
    public String getRldKey() {
        return "Not";
    }

    @Override
    public String toString() {
        return getToken() == null ? "~" : getToken();
    }
}
