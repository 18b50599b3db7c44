/*
 * Marker command that opens a procedure definition, carrying the Program.Signature of the
 * procedure being defined; it reports the keyword key "Procedure" and prints the signature after a
 * "!procdef:" tag.
 */
package net.lanvomex.script.command;

import net.lanvomex.script.compile.Program;

public class BeginProcDefCommand extends Command {

    private Program.Signature signature;

    public BeginProcDefCommand(int lineNumber, Program.Signature signature) {
        this.lineNumber = lineNumber;
        this.signature = signature;
    }

    public Program.Signature getSignature() {
        return signature;
    }

    public void setSignature(Program.Signature signature) {
        this.signature = signature;
    }

    @Override
    public String getRldKey() {
        return "Procedure";
    }

    @Override
    public String toString() {
        return "!procdef: " + signature;
    }
}
