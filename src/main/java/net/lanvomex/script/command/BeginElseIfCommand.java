/*
 * Marker command for an else-if branch: it links back to the opening BeginIfCommand, can carry a
 * JumpIfZeroCommand for its own condition, and stores the condition's tokens once setTokens is
 * called. Unlike the plain if and else markers it does not override getRldKey, so it reports the
 * base class's null key.
 */
package net.lanvomex.script.command;

import java.util.ArrayList;

import net.lanvomex.script.expression.Token;

public class BeginElseIfCommand extends Command
{

    private BeginIfCommand beginIfCommand;
    private JumpIfZeroCommand jumpIfZeroCommand;
    private boolean elseif;
    private ArrayList<Token> tokens;

    public BeginElseIfCommand(int lineNumber, BeginIfCommand beginIfCommand, JumpIfZeroCommand ite)
    {
        this.lineNumber = lineNumber;
        this.beginIfCommand = beginIfCommand;
        this.jumpIfZeroCommand = ite;
        this.elseif = false;
    }

    /**
     * Leaves the jump command and the tokens null; they can be attached later through the setters.
     */
    public BeginElseIfCommand(int lineNumber, BeginIfCommand beginIfCommand, boolean elseif)
    {
        this.lineNumber = lineNumber;
        this.beginIfCommand = beginIfCommand;
        this.elseif = elseif;
    }

    public BeginIfCommand getBeginIfCommand()
    {
        return beginIfCommand;
    }

    public void setBeginIfCommand(BeginIfCommand beginIfCommand)
    {
        this.beginIfCommand = beginIfCommand;
    }

    public JumpIfZeroCommand getJumpIfZeroCommand()
    {
        return jumpIfZeroCommand;
    }

    public void setJumpIfZeroCommand(JumpIfZeroCommand jumpIfZeroCommand)
    {
        this.jumpIfZeroCommand = jumpIfZeroCommand;
    }

    public boolean isElseif()
    {
        return elseif;
    }

    public void setElseif(boolean elseif)
    {
        this.elseif = elseif;
    }

    public ArrayList<Token> getTokens()
    {
        return tokens;
    }

    public void setTokens(ArrayList<Token> tokens)
    {
        this.tokens = tokens;
    }

    @Override
    public String toString()
    {
        // Prints the line number of the owning if, read from the linked BeginIfCommand.
        return "!beginElseIf <if " + beginIfCommand.getLineNumber() + ">";
    }
}
