/*
 * Break statement that keeps a reference to a begin command, typed only as the base Command class,
 * and reports the keyword key "Break".
 */
package net.lanvomex.script.command;

/**
 * Break Command.
 */
public class BreakCommand extends Command {

    private Command beginCommand;

    public BreakCommand(int lineNumber, Command beginCommand) {
        this.lineNumber = lineNumber;
        this.beginCommand = beginCommand;
    }

    public Command getBeginCommand() {
        return beginCommand;
    }

    public void setBeginCommand(Command beginCommand) {
        this.beginCommand = beginCommand;
    }

    @Override
    public String getRldKey() {
        return "Break";
    }
}
