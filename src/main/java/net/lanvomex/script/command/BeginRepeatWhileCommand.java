/*
 * Marker command opening a repeat-while loop: it keeps the JumpIfZeroCommand for the loop
 * condition, the condition's tokens, and a link to the matching EndRepeatWhileCommand, and reports
 * the keyword key "RepeatWhile".
 */
package net.lanvomex.script.command;

import java.util.ArrayList;

import net.lanvomex.script.expression.Token;

/**
 * Tag puntatore Begin Repeat While Command.
 */
public class BeginRepeatWhileCommand extends Command {

    private JumpIfZeroCommand jumpIfZeroCommand;
    private EndRepeatWhileCommand erwc;
    private ArrayList<Token> tokens;

    /**
     * The end marker and the tokens start null and are filled in through their setters.
     */
    public BeginRepeatWhileCommand(int lineNumber, JumpIfZeroCommand jumpIfZeroCommand) {
        this.lineNumber = lineNumber;
        this.jumpIfZeroCommand = jumpIfZeroCommand;
    }

    public JumpIfZeroCommand getJumpIfZeroCommand() {
        return jumpIfZeroCommand;
    }

    public void setJumpIfZeroCommand(JumpIfZeroCommand jumpIfZeroCommand) {
        this.jumpIfZeroCommand = jumpIfZeroCommand;
    }

    public EndRepeatWhileCommand getEndRepeatWhileCommand() {
        return erwc;
    }

    /**
     * Sets the same end marker that getEndRepeatWhileCommand returns; the names differ, but the
     * field is shared.
     */
    public void setErwc(EndRepeatWhileCommand erwc) {
        this.erwc = erwc;
    }

    public ArrayList<Token> getTokens() {
        return tokens;
    }

    public void setTokens(ArrayList<Token> tokens) {
        this.tokens = tokens;
    }

    @Override
    public String getRldKey() {
        return "RepeatWhile";
    }
}
