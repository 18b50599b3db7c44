/*
 * Marker command opening an if block: it holds the JumpIfZeroCommand tied to its condition and the
 * condition's tokens, reports the keyword key "If", and prints as a bare tag. Else and else-if
 * markers keep references back to instances of this class.
 */
package net.lanvomex.script.command;

import java.util.ArrayList;

import net.lanvomex.script.expression.Token;

public class BeginIfCommand extends Command
{

    private JumpIfZeroCommand jumpIfZeroCommand;
    private ArrayList<Token> tokens;

    public BeginIfCommand(int lineNumber, JumpIfZeroCommand ite)
    {
        this.lineNumber = lineNumber;
        this.jumpIfZeroCommand = ite;
    }

    public JumpIfZeroCommand getJumpIfZeroCommand()
    {
        return jumpIfZeroCommand;
    }

    public void setJumpIfZeroCommand(JumpIfZeroCommand jumpIfZeroCommand)
    {
        this.jumpIfZeroCommand = jumpIfZeroCommand;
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
    public String getRldKey()
    {
        return "If";
    }

    @Override
    public String toString()
    {
        return "!beginIf";
    }
}
