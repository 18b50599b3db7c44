package net.lanvomex.script.expression;

import net.lanvomex.script.command.Command;

/**
 * The literal true, an operand worth 1. It is a plain command, not an operator, because the
 * runners push its value by class name.
 */
public class True extends Command {

    /** The word as written in the script; null for the prototype. */
    private String token;

    public True(int lineNumber, String token) {
        this.lineNumber = lineNumber;
        this.token = token;
    }

    @Override
    public String getRldKey() {
        return "True";
    }

    @Override
    public String toString() {
        return token == null ? "true" : token;
    }
}
