/*
 * Gripper "put" action; its display name comes from the resource manager under the key
 * "GripperPut", which getRldKey also returns.
 */
package net.lanvomex.script.command;

import net.lanvomex.Controller;

public class GripperPutCommand extends Command {

  public GripperPutCommand(int lineNumber) {
    this.lineNumber = lineNumber;
  }

  public String getRldKey() {
    return "GripperPut";
  }

  public String toString() {
    return Controller.getInstance().getResourceManager().getCommandName("GripperPut");
  }

}
