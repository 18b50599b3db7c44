/*
 * Call to a procedure defined in the script, holding its name, its argument variables, the
 * signature of the calling context, and a Program.Signature built from the name alone.
 */
package net.lanvomex.script.command;

import java.util.ArrayList;

import net.lanvomex.script.compile.Program;
import net.lanvomex.script.compile.Variable;

/**
 * Command to call procedures that are defined in this Program.
 */
public class CustomCallCommand extends Command {

    private String identifier;
    private ArrayList<Variable> arguments;
    private Program.Signature signature;
    private Program.Signature context;

    public CustomCallCommand(Program.Signature context, String identifier, ArrayList<Variable> args, int lineNumber) {
        this.context = context;
        this.lineNumber = lineNumber;
        this.identifier = identifier;
        this.arguments = args;
        // The signature starts from the identifier only; setSignature can replace it.
        this.signature = new Program.Signature(identifier);
    }

    /**
     * Type 2 when arguments are present and the base type 1 otherwise, e.g. three arguments give
     * 2, while a null or empty list gives 1.
     */
    @Override
    public int getType() {
        return (arity() > 0) ? 2 : 1;
    }

    public String getIdentifier() {
        return identifier;
    }

    public ArrayList<Variable> getArguments() {
        return arguments;
    }

    public int arity() {
        // A null argument list counts as zero arguments.
        return arguments == null ? 0 : arguments.size();
    }

    public void setArguments(ArrayList<Variable> arguments) {
        this.arguments = arguments;
    }

    public Program.Signature getSignature() {
        return signature;
    }

    public void setSignature(Program.Signature signature) {
        this.signature = signature;
    }

    @Override
    public String toString() {
        return identifier + (arity() == 0 ? "" : arguments);
    }
}
