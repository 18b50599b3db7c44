package net.lanvomex.script.expression;

import java.util.List;
import java.util.Stack;

/**
 * The operator stack of the compiler's shunting-yard parser. Operators wait here until an
 * operator that binds no tighter, or a closing bracket, sends them to the postfix output.
 */
public class OperatorStack {

    private Stack<Token> stack = new Stack<Token>();

    public void push(Token t) {
        stack.push(t);
    }

    public Token pop() {
        return stack.pop();
    }

    /**
     * Moves to out every stacked token above the nearest bracket that binds at least as tightly
     * as t (so equal binary operators group from the left), or all of them when t is a
     * {@link Ket}; then pushes t.
     */
    public void pushSpew(List out, Token t) {
        while (!stack.isEmpty() && !(stack.peek() instanceof Bra)
                && (t instanceof Ket || stack.peek().getPrecedence() >= t.getPrecedence())) {
            out.add(stack.pop());
        }
        stack.push(t);
    }

    /**
     * Drops a closing bracket on top and the opening bracket just below it.
     */
    public void removeOpenClosePair() {
        if (stack.size() < 2 || !(stack.peek() instanceof Ket) || !(stack.get(stack.size() - 2) instanceof Bra)) {
            throw new IllegalStateException("No bracket pair on top of " + stack);
        }
        stack.pop();
        stack.pop();
    }
}
