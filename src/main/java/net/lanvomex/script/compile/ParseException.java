package net.lanvomex.script.compile;

/**
 * Exception that gets thrown when the parser reads invalid syntax.
 * 
 */
public class ParseException extends Exception {
	
    /**
     * Number of the line where the exception occurred, indexed from source
     * line 1.
     */
    private int lineNumber;
    /**
     * Stays false unless it is set through the three-argument constructor or setNoIdentifier.
     */
    private boolean noIdentifier = false;

    /**
     * Constructor
     * @param message the exception message
     * @param lineNumber number of the line where the exception occurred,
     * indexed from source line 1
     */
    public ParseException(String message, int lineNumber) {
    	super(message);
        this.lineNumber = lineNumber;
    }

    /**
     * Same as the two-argument constructor, but also sets the noIdentifier flag.
     */
    public ParseException(String message, int lineNumber, boolean noIdentifier) {
    	super(message);
        this.lineNumber = lineNumber;
        this.noIdentifier = noIdentifier;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    /**
     * Lets a caller correct the line after construction; keep it indexed from 1.
     */
    public void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }

    public boolean isNoIdentifier() {
        return noIdentifier;
    }

    public void setNoIdentifier(boolean noIdentifier) {
        this.noIdentifier = noIdentifier;
    }
}
