/*
 * Closing marker of a repeat block, holding its own line number, a command index and the
 * begin-repeat command it pairs with. All three come from the constructor and can be replaced
 * later through the setters.
 */
package net.lanvomex.script.command;

public class EndRepeatCommand extends Command {

  /**
   * Position of this command in the command sequence, printed by toString as "loc".
   */
  private int commandIndex;
  private BeginRepeatCommand beginRepeatCommand;
  
  public EndRepeatCommand(int lineNumber, int commandIndex, BeginRepeatCommand beginRepeatCommand) {
    this.lineNumber = lineNumber;
    this.commandIndex = commandIndex;
    this.beginRepeatCommand = beginRepeatCommand;
  }

  public BeginRepeatCommand getBeginRepeatCommand() {
    return beginRepeatCommand;
  }

  public void setBeginRepeatCommand(BeginRepeatCommand beginRepeatCommand) {
    this.beginRepeatCommand = beginRepeatCommand;
  }

  public int getCommandIndex() {
    return commandIndex;
  }

  public void setCommandIndex(int commandIndex) {
    this.commandIndex = commandIndex;
  }

  public String toString() {
    // Appends the paired begin command's own toString, so that command's output is nested after
    // the arrow.
    return "@endRepeat loc : " + commandIndex + "-->" + beginRepeatCommand;
  }
}
