/*
 * Command to paint white; its display name is localized through the Controller's resource manager
 * when one exists.
 */
package net.lanvomex.script.command;

import net.lanvomex.Controller;

public class PaintWhite extends Command {

  public PaintWhite(int lineNumber) {
    this.lineNumber = lineNumber;
  }

  public String getRldKey() {
    return "PaintWhite";
  }

  public String toString() {
    // Without a Controller, falls back to the literal "paintWhite".
    return Controller.getInstance() == null ? "paintWhite" : 
                                              Controller.getInstance().getResourceManager().getCommandName("PaintWhite");
  }
}
