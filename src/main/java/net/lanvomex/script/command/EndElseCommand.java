/*
 * End marker of an else branch, linking back to the BeginElseCommand it closes. Its constructor
 * sets no line number, so it keeps the base value -1, and it reports no keyword key.
 */
package net.lanvomex.script.command;

/**
 * Tag puntatore Else.
 */
public class EndElseCommand extends Command {

    private BeginElseCommand beginElseCommand;

    public EndElseCommand(BeginElseCommand beginElseCommand) {
        this.beginElseCommand = beginElseCommand;
    }

    public BeginElseCommand getBeginElseCommand() {
        return beginElseCommand;
    }

    public void setBeginElseCommand(BeginElseCommand beginElseCommand) {
        this.beginElseCommand = beginElseCommand;
    }

    @Override
    public String toString() {
        return "!endElse";
    }
}
