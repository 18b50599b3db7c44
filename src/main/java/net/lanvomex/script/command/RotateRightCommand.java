package net.lanvomex.script.command;

import net.lanvomex.Controller;

/**
 * Turns the robot to the right by a number of quarter turns; without an argument by one.
 */
public class RotateRightCommand extends Command {

  private int amount;

  /**
   * Touches no Controller, since CommandInfo builds its prototype while the class loads.
   */
  public RotateRightCommand(int lineNumber) {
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
    return "RotateRight";
  }

  /**
   * With no Controller instance this falls back to the fixed name Right.
   */
  public String toString() {
    return Controller.getInstance() == null ? "Right(" + amount + ")" :
      Controller.getInstance().getResourceManager().getCommandName("RotateRight") + "(" + amount + ")";
  }

}
