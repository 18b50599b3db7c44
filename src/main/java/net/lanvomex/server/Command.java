package net.lanvomex.server;

/**
 * Base interface for commands that can be executed.
 */
public interface Command {

    /**
     * The getType method is used to determine how to process the content.
     */
    public enum Type {EXEC, DEFAULT, QUIT};
    /**
     * The value is the only place where commands and results say how they should be handled.
     */
    public Type getType();
}
