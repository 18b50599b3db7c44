package net.lanvomex.script.expression;

import net.lanvomex.script.compile.Value;
import net.lanvomex.script.compile.Values;

/**
 * A comparison of two integers; the token is one of "==", "~=" (not equal), "<", "<=", ">" and
 * ">=". The result is 1 or 0.
 */
public class Compare extends Operator {

    public Compare(int lineNumber, String token) {
        super(lineNumber, token);
    }

    @Override
    public int arity() {
        return 2;
    }

    @Override
    public int getPrecedence() {
        return 3;
    }

    @Override
    public int eval(Value... args) {
        int a = Values.asInt(args[0]);
        int b = Values.asInt(args[1]);
        switch (getToken()) {
            case "==":
                return Values.asInt(a == b);
            case "~=":
                return Values.asInt(a != b);
            case "<":
                return Values.asInt(a < b);
            case "<=":
                return Values.asInt(a <= b);
            case ">":
                return Values.asInt(a > b);
            default:
                return Values.asInt(a >= b);
        }
    }

    /**
     * Unlike the other operators, the comparison itself counts too: "<" never equals "==".
     */
    @Override
    public boolean equals(Object o) {
        return super.equals(o) && getToken().equals(((Compare) o).getToken());
    }

    @Override
    public int hashCode() {
        return getToken().hashCode();
    }

    @Override
    public String toString() {
        return getToken();
    }
}
