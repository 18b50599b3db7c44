package net.lanvomex.script.command;

/**
 * A "#" comment of the script, kept in the level 1 program so that exports can copy it. The
 * later compile level drops it before the program runs.
 */
public class Comment extends Command {

    /** The comment as written, from the "#" up to the end of the line. */
    private String text;

    public Comment(int lineNumber, String text) {
        this.lineNumber = lineNumber;
        this.text = text;
    }

    /**
     * The text after the "#", so an export can put its own comment marker in front.
     */
    public String getContent() {
        return text.startsWith("#") ? text.substring(1) : text;
    }

    @Override
    public String toString() {
        return text;
    }
}
