package net.lanvomex.script.expression;

import net.lanvomex.script.command.Command;

/**
 * A closing bracket in an expression: it flushes the operators back to the matching {@link Bra}
 * and is then removed together with it.
 */
public class Ket extends Command {

    private String token;

    public Ket(int lineNumber, String token) {
        this.lineNumber = lineNumber;
        this.token = token;
    }

    @Override
    public int getType() {
        return 6;
    }

    @Override
    public int getPrecedence() {
        return 0;
    }

    @Override
    public String toString() {
        return token == null ? ")" : token;
    }
}
