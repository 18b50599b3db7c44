/*
 * Command to paint black; its display name is localized through the Controller's resource manager
 * when one exists.
 */
package net.lanvomex.script.command;

import net.lanvomex.Controller;

public class PaintBlack extends Command {

  public PaintBlack(int lineNumber) {
    this.lineNumber = lineNumber;
  }
  
  public String getRldKey() {
    return "PaintBlack";
  }

  public String toString() {
    // Without a Controller, falls back to the literal "paintBlack".
    return Controller.getInstance() == null ? "paintBlack" : 
                                              Controller.getInstance().getResourceManager().getCommandName("PaintBlack");
  }

}
