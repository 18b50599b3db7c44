/*
 * Closing marker of a repeat-while block, storing its line number and a reference to the matching
 * begin command so the two ends of the loop can find each other.
 */
package net.lanvomex.script.command;

public class EndRepeatWhileCommand extends Command {

  private BeginRepeatWhileCommand beginRepeatWhileCommand;
  
  public EndRepeatWhileCommand(int lineNumber, BeginRepeatWhileCommand brwc) {
    this.lineNumber = lineNumber;
    beginRepeatWhileCommand = brwc;
  }

  public BeginRepeatWhileCommand getBeginRepeatWhileCommand() {
    return beginRepeatWhileCommand;
  }

  public void setBeginRepeatWhileCommand(BeginRepeatWhileCommand beginRepeatWhileCommand) {
    this.beginRepeatWhileCommand = beginRepeatWhileCommand;
  }
  
}
