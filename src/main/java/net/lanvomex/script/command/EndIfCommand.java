/*
 * End marker for an if block, linked back to its begin-if command or to the conditional jump that
 * opened it; toString prints the begin-if's line number, so that link must be set before printing.
 */
package net.lanvomex.script.command;

public class EndIfCommand extends Command {

  private JumpIfZeroCommand jumpIfZeroCommand;
  private BeginIfCommand beginIfCommand;
  
  /**
   * Leaves beginIfCommand null until setBeginIfCommand is called; lineNumber is not assigned here.
   */
  public EndIfCommand(JumpIfZeroCommand iteCommand) {
    jumpIfZeroCommand = iteCommand;
  }

  public EndIfCommand(BeginIfCommand beginIfCommand) {
    this.beginIfCommand = beginIfCommand;
  }

  public JumpIfZeroCommand getJumpIfZeroCommand() {
    return jumpIfZeroCommand;
  }

  public void setJumpIfZeroCommand(JumpIfZeroCommand jumpIfZeroCommand) {
    this.jumpIfZeroCommand = jumpIfZeroCommand;
  }

  public BeginIfCommand getBeginIfCommand() {
    return beginIfCommand;
  }

  public void setBeginIfCommand(BeginIfCommand beginIfCommand) {
    this.beginIfCommand = beginIfCommand;
  }

  public String toString() {
    // Reads the line number through beginIfCommand, so calling this while only the jump link is
    // set dereferences null.
    return "!endIf <if " + beginIfCommand.getLineNumber() + ">";
  }


}
