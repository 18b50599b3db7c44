/*
 * Gripper "get" action; its display name comes from the resource manager under the key
 * "GripperGet", which getRldKey also returns.
 */
package net.lanvomex.script.command;

import net.lanvomex.Controller;

public class GripperGetCommand extends Command {

  public GripperGetCommand(int lineNumber) {
    this.lineNumber = lineNumber;
  }

  public String getRldKey() {
    return "GripperGet";
  }

  public String toString() {
    return Controller.getInstance().getResourceManager().getCommandName("GripperGet");
  }
}
