/*
 * Goto command that prints as its source token plus "()" and maps to the resource key "GoTo".
 */
package net.lanvomex.script.command;

public class GotoCommand extends Command {

  private String token;
  
  public GotoCommand(int lineNumber, String token) {
    this.lineNumber = lineNumber;
    this.token = token;
  }

  /**
   * Returns false, unlike the move and show commands, which return true.
   */
  public boolean implicitArgumentAllowed() {
    return false;
  }
  
  public String toString() {
    return token + "()";
  }

  public String getRldKey() {
    return "GoTo";
  }
  
  public String toStringCommand(){
	  return "goto";
  }

}
