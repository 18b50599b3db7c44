/*
 * Marker command for the start of an else branch, holding a back-reference to the BeginIfCommand
 * it belongs to and a flag for the else-if form. Its keyword key is "Else", and its text form
 * shows the owning if's line number when that link is set.
 */
package net.lanvomex.script.command;

public class BeginElseCommand extends Command {

    private BeginIfCommand beginIfCommand;
    private boolean elseif;

    public BeginElseCommand(int lineNumber, BeginIfCommand beginIfCommand) {
        this.lineNumber = lineNumber;
        this.beginIfCommand = beginIfCommand;
        this.elseif = false;
    }

    public BeginElseCommand(int lineNumber, BeginIfCommand beginIfCommand, boolean elseif) {
        this.lineNumber = lineNumber;
        this.beginIfCommand = beginIfCommand;
        this.elseif = elseif;
    }

    public BeginIfCommand getBeginIfCommand() {
        return beginIfCommand;
    }

    public void setBeginIfCommand(BeginIfCommand beginIfCommand) {
        this.beginIfCommand = beginIfCommand;
    }

    public boolean isElseif() {
        return elseif;
    }

    public void setElseif(boolean elseif) {
        this.elseif = elseif;
    }

    @Override
    public String getRldKey() {
        return "Else";
    }

    @Override
    public String toString() {
        // Falls back to the bare tag when no if is linked, as with the prototype in CommandInfo
        // that is built with a null if.
        return (beginIfCommand != null) ? "!beginElse"
                + " <if "
                + beginIfCommand.getLineNumber()
                + ">" : "!beginElse";
    }
}
