/*
 * Return command that records whether its return of zero was implicit; the flag does not change
 * its resource key or the "return" it prints.
 */
package net.lanvomex.script.command;

public class ReturnCommand extends Command {

  /**
   * Set through the constructor and readable by isImplicitReturnZero.
   */
  private boolean implicitReturnZero;
  
  public ReturnCommand(int lineNumber, boolean implicitReturnZero) {
    this.lineNumber = lineNumber;
    this.implicitReturnZero = implicitReturnZero;
  }

  public boolean isImplicitReturnZero() {
    return implicitReturnZero;
  }

  public void setImplicitReturnZero(boolean implicitReturnZero) {
    this.implicitReturnZero = implicitReturnZero;
  }

  public String getRldKey() {
    return "Return";
  }

  public String toString() {
    return "return";
  }

}
