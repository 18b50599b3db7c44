/*
 * Gripper "eat" action; its display name is looked up in the resource manager under the same key
 * that getRldKey returns.
 */
package net.lanvomex.script.command;

import net.lanvomex.Controller;

public class GripperEatCommand extends Command {

  public GripperEatCommand(int lineNumber) {
    this.lineNumber = lineNumber;
  }

  public String getRldKey() {
    return "GripperEat";
  }

  public String toString() {
    // Calls Controller.getInstance() with no null fallback, unlike PaintBlack.
    return Controller.getInstance().getResourceManager().getCommandName("GripperEat");
  }

}
