package net.lanvomex.script.compile;

/**
 * Exception that gets thrown when the parser reach end of the source code
 * unexpectedly.
 * 
 */
public class EndOfSourceException extends Exception {

	/** Creates a new instance of an EndOfSourceException */
    public EndOfSourceException() {
    }

    /**
     * Constructor
     * @param message the exception message
     */
    public EndOfSourceException(String message) {
        // The message is passed on unchanged; the no-argument constructor leaves it null.
        super(message);
    }
}
