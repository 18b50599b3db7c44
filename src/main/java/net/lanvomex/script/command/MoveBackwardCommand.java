/*
 * Backward move whose argument is held as an unevaluated Variable; the resolved distance is stored
 * separately in actualAmount. eval hands back only that stored value, so setActualAmount must be
 * called before eval. toString prints a fixed "Bwd" label when no Controller exists and otherwise
 * the localized command name.
 */
package net.lanvomex.script.command;

import net.lanvomex.Controller;
import net.lanvomex.script.compile.Value;
import net.lanvomex.script.compile.Variable;

public class MoveBackwardCommand extends Command {

  /**
   * Argument as written in the script; toString prints it.
   */
  private Variable<Integer> amount;
  /**
   * Resolved distance, zero until setActualAmount is called.
   */
  private int actualAmount;

  public MoveBackwardCommand(int lineNumber, Variable<Integer> amount) {
    this.lineNumber = lineNumber;
    this.amount = amount;
  }
  
  public Variable<Integer> getAmount() {
    return amount;
  }

  public void setAmount(Variable<Integer> amount) {
    this.amount = amount;
  }

  public int getActualAmount() {
    return actualAmount;
  }

  public void setActualAmount(int actualAmount) {
    this.actualAmount = actualAmount;
  }

  public int arity() {
    return 1;
  }

  public int getType() {
    return 2;
  }
  
  public int eval(Value... args) {
    // Ignores args entirely and returns whatever was last stored through setActualAmount.
    return actualAmount;
  }

  public String getRldKey() {
    return "MoveBackward";
  }

  public String toString() {
    // The null check lets printing work without a running Controller.
    return Controller.getInstance() == null ? "Bwd(" + amount + ")" :
      Controller.getInstance().getResourceManager().getCommandName("MoveBackward") + "(" + amount + ")";
  }
  
  public boolean implicitArgumentAllowed() {
    return true;
  }

}
