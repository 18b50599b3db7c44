/*
 * Marker command that opens a counted repeat loop, holding the repetition count as an integer
 * Variable, a commandIndex, and a link to the matching EndRepeatCommand that is set after
 * construction.
 */
package net.lanvomex.script.command;

import net.lanvomex.script.compile.Variable;

/**
 * BeginRepeat Command.
 */
public class BeginRepeatCommand extends Command {

    private Variable<Integer> times;
    private int commandIndex;
    private EndRepeatCommand endRepeatCommand;

    public BeginRepeatCommand(int lineNumber, int commandIndex, Variable<Integer> times) {
        this.lineNumber = lineNumber;
        this.commandIndex = commandIndex;
        this.times = times;
    }

    public Variable<Integer> getTimes() {
        return times;
    }

    /**
     * Integer.MAX_VALUE in the count is read as an endless loop, and a null count is never
     * forever; e.g. a count of 3 gives false, while a count of Integer.MAX_VALUE gives true.
     */
    public boolean isForever() {
        return times != null && times.getValue().getPrimitive() == Integer.MAX_VALUE;
    }

    public void setTimes(Variable<Integer> times) {
        this.times = times;
    }

    public int getCommandIndex() {
        return commandIndex;
    }

    public void setCommandIndex(int commandIndex) {
        this.commandIndex = commandIndex;
    }

    public EndRepeatCommand getEndRepeatCommand() {
        return endRepeatCommand;
    }

    public void setEndRepeatCommand(EndRepeatCommand endRepeatCommand) {
        this.endRepeatCommand = endRepeatCommand;
    }

    @Override
    public String getRldKey() {
        return "Repeat";
    }

    @Override
    public String toString() {
        return "@beginRepeat(" + times + ")"
                + " loc:" + commandIndex;
    }


}
