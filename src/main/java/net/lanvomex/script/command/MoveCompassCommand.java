/*
 * Move toward a compass direction; it keeps the written argument and the direction, plus two
 * values set later from outside: the resolved distance and a clockwise rotation. Its resource key
 * joins "Move" with the direction's name capitalized, and toString prefers the source token,
 * falling back to that key. eval returns only the stored distance, so setActualAmount must come
 * first. Nothing in this class reads actualRotateClockwise.
 */
package net.lanvomex.script.command;

import net.lanvomex.Controller;
import net.lanvomex.script.compile.Value;
import net.lanvomex.script.compile.Variable;

public class MoveCompassCommand extends Command {

  public static enum Direction {
    north,
    south,
    east,
    west
  };
  
  private Variable<Integer> amount;
  private Direction direction;
  /**
   * Text as written in the script; when null, toString uses the resource key instead.
   */
  private String token;
  private int actualAmount;
  private int actualRotateClockwise;

  public MoveCompassCommand(int lineNumber, String token, Direction dir, Variable<Integer> amount) {
    this.lineNumber = lineNumber;
    this.token = token;
    this.direction = dir;
    this.amount = amount;
  }

  public Direction getDirection() {
    return direction;
  }

  public void setDirection(Direction direction) {
    this.direction = direction;
  }

  public int arity() {
    return 1;
  }

  public int getType() {
    return 2;
  }
  
  public int eval(Value... args) {
    return actualAmount;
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

  public int getActualRotateClockwise() {
    return actualRotateClockwise;
  }

  public void setActualRotateClockwise(int actualRotateClockwise) {
    this.actualRotateClockwise = actualRotateClockwise;
  }

  public String resourceBundleKey() {
    // For example, south becomes "South", giving "MoveSouth"; toStringCommand builds the same
    // string.
    return "Move" + capitalizeFirst(direction.toString());
  }

  public String getRldKey() {
    return resourceBundleKey();
  }

  public String toString() {
    String name = token;
    if (token == null) {
      // Uses the raw key, for example "MoveWest", which is translated only when a Controller
      // exists.
      name = resourceBundleKey();
      Controller instance = Controller.getInstance();
      if (instance != null)
        name = Controller.getInstance().getResourceManager().getCommandName(name);
    }
    return name + "(" + amount + ")";
  }
  
  private String capitalizeFirst(String s) {
    StringBuffer sb = new StringBuffer(s);
    // Needs a non-empty string; every Direction constant name has at least one character.
    sb.setCharAt(0, Character.toUpperCase(s.charAt(0)));
    return sb.toString();
  }
  
  public String toStringCommand(){
	  return "Move"+ capitalizeFirst(direction.toString());
  }
  
  public boolean implicitArgumentAllowed() {
    return true;
  }

}
