/*
 * Command that yields a random 0 or 1 and prints as its source token followed by "()".
 */
package net.lanvomex.script.command;

public class FlipCoin extends Command {

  private String token;
  
  public FlipCoin(int lineNumber, String token) {
    this.lineNumber = lineNumber;
    this.token = token;
  }

  public int eval() {
    // Math.random() lies in [0,1); rounding maps values below 0.5 to 0 and the rest to 1, e.g.
    // 0.49 gives 0 and 0.5 gives 1.
    return (int)Math.round(Math.random());
  }

  public String toString() {
    return token + "()";
  }

  public String getRldKey() {
    return "RandomBool";
  }
  
  public String toStringCommand(){
	  return "flipCoin";
  }
  
}
