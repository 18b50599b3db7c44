package net.lanvomex.script.expression;

import net.lanvomex.script.command.Command;
import net.lanvomex.script.compile.Value;

/**
 * An operator of an expression. The runners pop arity() values, args[0] being the one pushed
 * first, and push the int result of eval (booleans as 1 and 0).
 */
public abstract class Operator extends Command {

    /** The operator as written in the script; null for prototypes. */
    private String token;

    protected Operator(int lineNumber, String token) {
        this.lineNumber = lineNumber;
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public abstract int arity();

    public abstract int eval(Value... args);

    /**
     * Unary operators are type 2, as the parser takes prefix operators there and the exporter
     * prints them as "op arg"; binary ones are type 4.
     */
    @Override
    public int getType() {
        return arity() == 1 ? 2 : 4;
    }

    /**
     * Operators equal by class alone, so the CNF transform can match the parser's nodes
     * against its own shared And, Or and Not, whatever line or spelling they came from.
     */
    @Override
    public boolean equals(Object o) {
        return equalClass(this, o);
    }

    @Override
    public int hashCode() {
        return getClass().hashCode();
    }
}
