package net.lanvomex.script.command;

import net.lanvomex.Controller;

/**
 * Turns the robot to the left by a number of quarter turns; without an argument by one.
 */
public class RotateLeftCommand extends Command {

  private int amount;

  /**
   * Touches no Controller, since CommandInfo builds its prototype while the class loads.
   */
  public RotateLeftCommand(int lineNumber) {
    this.lineNumber = lineNumber;
  }

  public void setAmount(int amount) {
    this.amount = amount;
  }

  public int getType() {
    return 2;
  }

  public boolean implicitArgumentAllowed() {
    return true;
  }

  public String getRldKey() {
    return "RotateLeft";
  }

  /**
   * With no Controller instance this falls back to the fixed name Left.
   */
  public String toString() {
    return Controller.getInstance() == null ? "Left(" + amount + ")" :
      Controller.getInstance().getResourceManager().getCommandName("RotateLeft") + "(" + amount + ")";
  }

}
