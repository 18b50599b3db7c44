/*
 * Show-value command with an integer set before evaluation; eval returns that integer and toString
 * prints it inside the command name.
 */
package net.lanvomex.script.command;

import net.lanvomex.Controller;
import net.lanvomex.script.compile.Value;

public class ShowIntCommand extends Command {

  /**
   * Zero until setAmount is called; unlike the move commands, no Variable holds the written
   * argument.
   */
  private int amount;
  
  public ShowIntCommand(int lineNumber) {
    this.lineNumber = lineNumber;
  }
  
  public int getAmount() {
    return amount;
  }

  public void setAmount(int amount) {
    this.amount = amount;
  }

  public int arity() {
    return 1;
  }

  public int getType() {
    return 2;
  }
  
  public int eval(Value... args) {
    // Ignores args and returns the stored amount.
    return amount;
  }

  public String toString() {
    return Controller.getInstance() == null ? "Show(" + amount + ")" :
      Controller.getInstance().getResourceManager().getCommandName("ShowInt") + "(" + amount + ")";
  }
  
  public boolean implicitArgumentAllowed() {
    return true;
  }

  public String getRldKey() {
    return "ShowInt";
  }
  
}
