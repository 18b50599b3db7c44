/*
 * Command to stop painting; its key "StopPainting" is used both by getRldKey and for the localized
 * name.
 */
package net.lanvomex.script.command;

import net.lanvomex.Controller;

public class StopPaint extends Command {

  public StopPaint(int lineNumber) {
    this.lineNumber = lineNumber;
  }

  public String toString() {
    // Uses Controller.getInstance() with no null fallback.
    return Controller.getInstance().getResourceManager().getCommandName("StopPainting");
  }

  public String getRldKey() {
    return "StopPainting";
  }

}
