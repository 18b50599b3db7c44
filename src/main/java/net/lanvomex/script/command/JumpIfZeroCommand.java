/*
 * Conditional branch that pops one value from the evaluation stack and chooses which jump to
 * perform. When Values.asBoolean reports true, it returns a shared relative jump of 1; otherwise
 * it returns the whenFalse jump given at construction.
 */
package net.lanvomex.script.command;

import java.util.Stack;

import net.lanvomex.script.compile.Value;
import net.lanvomex.script.compile.Values;

public class JumpIfZeroCommand extends Command {

  /**
   * Shared by every instance; line -1 makes it non-steppable through JumpCommand's two-argument
   * constructor.
   */
  private static final JumpCommand WHEN_TRUE = new JumpCommand(-1,1, JumpCommand.Mode.relative); 
  
  private JumpCommand whenFalse;
  
  public JumpIfZeroCommand(JumpCommand whenFalse) {
    this.whenFalse = whenFalse;
  }

  public JumpCommand getWhenFalse() {
    return whenFalse;
  }

  public JumpCommand getJumpCommand(Stack<Value<Integer>> valueStack) {
    // Consumes the top of the stack in either outcome; an empty java.util.Stack throws
    // EmptyStackException here.
    if (Values.asBoolean(valueStack.pop().getPrimitive().intValue())) {
      return WHEN_TRUE;
    }
    else {
      return whenFalse;
    }
  }
  
  public void setWhenFalse(JumpCommand whenFalse) {
    this.whenFalse = whenFalse;
  }

  public String toString() {
    return "!= 0 ?  " + whenFalse;
  }

  
}
