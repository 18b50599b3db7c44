package net.lanvomex.server;

import java.util.HashMap;
import java.util.Map;

/**
 * This is the object that actually sends the script and the starting robo-map
 */
public class ExecCommand implements Command {
    /**
     * Gson reads and writes these public fields directly.
     */
    public String script;
    public Map<String, String> options;

    /**
     * The no-argument constructor gives Gson empty defaults instead of nulls.
     */
    public ExecCommand() {
        script = "";
        options = new HashMap<String, String>();
    }

    public ExecCommand(String script, Map<String, String> opts) {
        this.script = script;
        // The map is stored, not copied, so the caller's later changes show up here.
        this.options = opts;
    }

    /**
     * Return the type of this command, used by the server to invoke the
     * appropriate handling method.
     *
     * @return {@link Type#EXEC}
     */
    @Override
    public Type getType() {
        return Type.EXEC;
    }

    @Override
    public String toString() {
        return "ExecCommand";
    }
}
