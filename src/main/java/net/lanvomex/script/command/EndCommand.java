/*
 * Generic block terminator with keyword key "End" that prints as "end".
 */
package net.lanvomex.script.command;

public class EndCommand extends Command {

    public EndCommand(int lineNumber) {
        this.lineNumber = lineNumber;
    }

    @Override
    public String toString() {
        return "end";
    }

    @Override
    public String getRldKey() {
        return "End";
    }
}
