package net.lanvomex.script.runtime;

/**
 * One message of a compile or run: a compile error, or something the robot reports while
 * running (a resource key in headless runs). The server sends it as it is, so its fields are its
 * JSON form: message, type ("error" or "message") and line (0 or less: no line).
 */
public class RunMessage {
    private String message;
    private String type;
    private int line;

    public RunMessage(String message, boolean isError, int line) {
        this.message = message;
        this.type = isError ? "error" : "message";
        this.line = line;
    }

    public String getMessage() {
        return message;
    }

    public String getType() {
        return type;
    }

    public int getLine() {
        return line;
    }

    @Override
    public String toString() {
        // RunPanel copies its messages as these lines.
        return ("error".equals(type) ? "error " : "") + (line > 0 ? "line " + line + ": " : "") + message;
    }
}
