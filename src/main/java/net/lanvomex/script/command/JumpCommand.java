/*
 * Jump by an amount that is either relative or absolute, plus a flag telling whether the jump
 * counts as a step. The two-argument form derives that flag from the line number; the other
 * constructor takes it explicitly.
 */
package net.lanvomex.script.command;

public class JumpCommand extends Command {

  public static enum Mode {
    relative, absolute  
  }
  /**
   * Interpreted according to mode: an offset when relative, a target when absolute.
   */
  private int jump;
  private Mode mode;
  private boolean steppable;

  public JumpCommand(int lineNumber, int jump, Mode mode) {
    this.lineNumber = lineNumber;
    this.jump = jump;
    this.mode = mode;
    // Only jumps on a real source line are steppable; lineNumber -1, as JumpIfZeroCommand's shared
    // jump uses, gives false, and so does 0.
    steppable = lineNumber > 0;
  }

  public JumpCommand(int lineNumber, int jump, Mode mode, boolean steppable) {
    this.lineNumber = lineNumber;
    this.jump = jump;
    this.mode = mode;
    this.steppable = steppable;
  }

  public int getJump() {
    return jump;
  }

  public void setJump(int jump) {
    this.jump = jump;
  }

  public Mode getMode() {
    return mode;
  }

  public void setMode(Mode mode) {
    this.mode = mode;
  }

  public boolean isRelative() {
    return mode == Mode.relative;
  }

  public boolean isAbsolute() {
    return mode == Mode.absolute;
  }
  
  public boolean isSteppable() {
    return steppable;
  }
  
  public void setSteppable(boolean steppable) {
    this.steppable = steppable;
  }

  public String toString() {
    // Prints, for example, "jumpRel(3)" or "jumpAbs(12)"; a null mode falls to the absolute form.
    return mode == Mode.relative ? ("jumpRel(" + jump + ")") : ("jumpAbs(" + jump + ")");
  }

}
