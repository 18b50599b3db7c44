/*
 * Renders a compiled Program as newline-separated text in a stack-style intermediate language.
 * Each signature gets a header line, then one line per command chosen by its type, then "procend".
 * Procedure and variable names are replaced by numeric ids from two maps that are reset on each
 * toRIL call, so the ids hold within one output. Signatures whose names start with "!" produce
 * nothing.
 */
package net.lanvomex.script.transform;

import java.util.ArrayList;
import java.util.List;

import net.lanvomex.script.command.AssignmentCommand;
import net.lanvomex.script.command.Command;
import net.lanvomex.script.command.Comment;
import net.lanvomex.script.command.CustomCallCommand;
import net.lanvomex.script.command.EndCommand;
import net.lanvomex.script.command.ExpressionMarker;
import net.lanvomex.script.command.FlipCoin;
import net.lanvomex.script.command.GripperEatCommand;
import net.lanvomex.script.command.GripperGetCommand;
import net.lanvomex.script.command.GripperPutCommand;
import net.lanvomex.script.command.JumpCommand;
import net.lanvomex.script.command.JumpIfZeroCommand;
import net.lanvomex.script.command.MoveBackwardCommand;
import net.lanvomex.script.command.MoveCompassCommand;
import net.lanvomex.script.command.MoveForwardCommand;
import net.lanvomex.script.command.PaintBlack;
import net.lanvomex.script.command.PaintWhite;
import net.lanvomex.script.command.ReturnCommand;
import net.lanvomex.script.command.RotateLeftCommand;
import net.lanvomex.script.command.RotateRightCommand;
import net.lanvomex.script.command.SeeCommand;
import net.lanvomex.script.command.ShowIntCommand;
import net.lanvomex.script.command.StopPaint;
import net.lanvomex.script.compile.Program;
import net.lanvomex.script.compile.Value;
import net.lanvomex.script.compile.Values;
import net.lanvomex.script.compile.Variable;
import net.lanvomex.script.expression.And;
import net.lanvomex.script.expression.Compare;
import net.lanvomex.script.expression.Divide;
import net.lanvomex.script.expression.False;
import net.lanvomex.script.expression.Minus;
import net.lanvomex.script.expression.Negate;
import net.lanvomex.script.expression.Not;
import net.lanvomex.script.expression.Operator;
import net.lanvomex.script.expression.Or;
import net.lanvomex.script.expression.Plus;
import net.lanvomex.script.expression.Times;
import net.lanvomex.script.expression.Token;
import net.lanvomex.script.expression.True;
import net.lanvomex.util.ListStrings;
import net.lanvomex.util.collection.DualMap;

/**
 * RIL: LanvoMex Intermediate Language.
 */
public class LanvoMexIntermediateLanguage {
    /**
     * Id source for lowercased procedure names, used by procName.
     */
    DualMap<String> procNameIds = new DualMap<String>();
    /**
     * Id source for lowercased variable names, used by procVar.
     */
    DualMap<String> procVarIds = new DualMap<String>();

    /**
     * A null program yields an empty string.
     */
    public String toRIL(Program program) {
        if(program == null)
            return "";
        procNameIds = new DualMap<String>();
        procVarIds = new DualMap<String>();
        List out = new ArrayList();
        for(Program.Signature sig : program.getSignatures()) {
            final String procNameOrg = sig.getName();
            // main gets a bare header; every other procedure lists its parameters as procVar names
            // after the "proc <name> " prefix, and trim strips the surrounding whitespace.
            if(procNameOrg.equals("main"))
                out.add("proc main");
            else if(procNameOrg.startsWith("!"))
                continue;
            else
                out.add(
                    ListStrings.toString(new ListStrings.Transformer<Variable>() {
                        public String transform(Variable var) {
                            return procVar(var);
                        }
                    }, sig.getParams(), "proc " + procName(sig) + " ", "", " ").trim());
            // Comments and calls to "!" procedures add no line, and neither does a Compare whose
            // token is not among the six handled.
            for(int cix = 0; cix < program.getCommands(sig).size(); cix++) {
                Command cmd = program.getCommand(sig, cix);
                // Set as a side effect inside the condition chain, so basic commands are matched
                // after the markers and comments and before the other types.
                String basicCall = null;
                if(cmd instanceof ExpressionMarker.BeginExpressionMarker)
                    out.add("[");
                else if(cmd instanceof ExpressionMarker.EndExpressionMarker)
                    out.add("]");
                else if(cmd instanceof Comment) {}
                else if((basicCall = basicCommandCall(cmd)) != null)
                    out.add(basicCall);
                else if(cmd instanceof EndCommand)
                    out.add("end");
                else if(cmd instanceof ReturnCommand)
                    out.add("ret");
                else if(cmd instanceof Value)
                    out.add("int " + Values.asIntValue((Value) cmd));
                else if(cmd instanceof True)
                    out.add("int 1");
                else if(cmd instanceof False)
                    out.add("int 0");
                else if(cmd instanceof Variable)
                    out.add("var " + procVar((Variable) cmd));
                else if(cmd instanceof Operator) {
                    if(cmd instanceof And)
                        out.add("and");
                    else if(cmd instanceof Or)
                        out.add("or");
                    else if(cmd instanceof Not)
                        out.add("not");
                    else if(cmd instanceof Negate)
                        out.add("neg");
                    else if(cmd instanceof Plus)
                        out.add("add");
                    else if(cmd instanceof Minus)
                        out.add("sub");
                    else if(cmd instanceof Times)
                        out.add("mul");
                    else if(cmd instanceof Divide)
                        out.add("div");
                    else if(cmd instanceof Compare) {
                        // Tokens are tested independently; at most one of them can match.
                        String token = ((Compare) cmd).getToken();
                        if("<".equals(token)) out.add("lt");
                        if("<=".equals(token)) out.add("leq");
                        if(">".equals(token)) out.add("gt");
                        if(">=".equals(token)) out.add("geq");
                        if("==".equals(token)) out.add("eq");
                        if("~=".equals(token)) out.add("neq");
                    }
                } else if(cmd instanceof JumpCommand) {
                    JumpCommand jumpCommand = (JumpCommand) cmd;
                    // Absolute jumps emit jmpa and relative ones jmpr, each followed by the
                    // command's jump value.
                    if(jumpCommand.isAbsolute())
                        out.add("jmpa " + jumpCommand.getJump());
                    else
                        out.add("jmpr " + jumpCommand.getJump());
                } else if(cmd instanceof JumpIfZeroCommand)
                    out.add("jmpz " + ((JumpIfZeroCommand) cmd).getWhenFalse().getJump());
                else if(cmd instanceof CustomCallCommand) {
                    // Looks up the same command as cmd, at index cix.
                    CustomCallCommand cc = (CustomCallCommand) program.getCommand(sig, cix);
                    // special commands (starting with "!") are skipped
                    if(!cc.getIdentifier().startsWith("!")) {
                        // The arity on the call line comes from the resolved signature, and
                        // procName uses that signature's name and parameter count.
                        Program.Signature ccSig = program.getSignature(cc.getIdentifier(), cc.arity(), true);
                        int arity = ccSig.arity();
                        // For example, a call to a procedure with id 2 and one parameter gives
                        // "call proc2_1 1".
                        out.add("call " + procName(ccSig) + " " + arity);
                    }
                } else if(cmd instanceof AssignmentCommand) {
                    final String varname = ((AssignmentCommand) cmd).getVarname();
                    // Builds a Variable from the name so the assignment target gets the same id as
                    // reads of that variable.
                    out.add("asn " + procVar(new Variable(varname)));
                } else
                    // no way to express this in RIL
                    out.add("jmpr 1");
            }
            // Closes every procedure emitted, main included.
            out.add("procend");
        }
        return ListStrings.toString(out, "", "", "\n");
    }

    protected String procName(Program.Signature sig) {
        // Lowercasing makes names that differ only in case share an id; the parameter count suffix
        // separates same-named signatures with different arity, e.g. id 3 with two parameters
        // gives proc3_2.
        return "proc" + procNameIds.getId(sig.getName().toLowerCase()) + "_" + sig.getParams().size();
    }

    protected String procVar(Variable var) {
        // An unnamed variable is written as its value's string, a named one as "var" plus its
        // case-insensitive id.
        return var.getName() == null ? var.getValue().toString() : "var" + procVarIds.getId(var.getName().toLowerCase());
    }

    /**
     * Returns null for non-commands and for commands not in this table, letting toRIL try the
     * remaining types.
     */
    protected String basicCommandCall(Token tok) {
        if(!(tok instanceof Command))
            return null;
        String result = null;
        Command cmd = (Command) tok;
        if(cmd instanceof MoveForwardCommand)
            result = "f";
        else if(cmd instanceof MoveBackwardCommand)
            result = "b";
        else if(cmd instanceof MoveCompassCommand)
            result = ((MoveCompassCommand) cmd).getDirection().toString().substring(0, 1);
        else if(cmd instanceof RotateLeftCommand)
            result = "l";
        else if(cmd instanceof RotateRightCommand)
            result = "r";
        else if(cmd instanceof SeeCommand) {
            final SeeCommand sc = (SeeCommand) cmd;
            // Returns directly because the line carries the direction and the subject as operands.
            return("see " + sc.getDirection() + " " + sc.getSubject());
        } else if(cmd instanceof PaintWhite)
            result = "pw";
        else if(cmd instanceof PaintBlack)
            result = "pb";
        else if(cmd instanceof StopPaint)
            result = "sp";
        else if(cmd instanceof GripperGetCommand)
            result = "gg";
        else if(cmd instanceof GripperPutCommand)
            result = "gp";
        else if(cmd instanceof GripperEatCommand)
            result = "ge";
        else if(cmd instanceof FlipCoin)
            result = "fc";
        else if(cmd instanceof ShowIntCommand)
            result = "shi";
        // Null when no basic command matched.
        return result;
    }

}
