package net.lanvomex.script.expression;

import net.lanvomex.script.command.Command;

/**
 * An opening bracket in an expression. It stays on the operator stack until its {@link Ket}
 * comes, and never reaches a program.
 */
public class Bra extends Command {

    private String token;

    public Bra(int lineNumber, String token) {
        this.lineNumber = lineNumber;
        this.token = token;
    }

    /**
     * Type 2, so a bracket is accepted only where an operand is expected.
     */
    @Override
    public int getType() {
        return 2;
    }

    @Override
    public int getPrecedence() {
        return 0;
    }

    @Override
    public String toString() {
        return token == null ? "(" : token;
    }
}
