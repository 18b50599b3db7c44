package net.lanvomex.script.command;

/**
 * Stores the value on top of the value stack under a name: in the parameter of that name when
 * the running procedure has one, else in the global heap.
 */
public class AssignmentCommand extends Command {

    private String varname;

    public AssignmentCommand(int lineNumber, String varname) {
        this.lineNumber = lineNumber;
        this.varname = varname;
    }

    public String getVarname() {
        return varname;
    }

    @Override
    public String toString() {
        return varname + " :=";
    }
}
