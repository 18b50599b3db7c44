package net.lanvomex.server;

/**
 * Base interface for objects that need to be sent back
 * after a command has been executed.
 */
public interface Result extends Command {
}
