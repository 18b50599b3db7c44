package net.lanvomex.script.expression;

import net.lanvomex.script.command.Command;

/**
 * The literal false, an operand worth 0. It is a plain command, not an operator, because the
 * runners push its value by class name.
 */
public class False extends Command {

    /** The word as written in the script; null for the prototype. */
    private String token;

    public False(int lineNumber, String token) {
        this.lineNumber = lineNumber;
        this.token = token;
    }

    @Override
    public String getRldKey() {
        return "False";
    }

    @Override
    public String toString() {
        return token == null ? "false" : token;
    }
}
