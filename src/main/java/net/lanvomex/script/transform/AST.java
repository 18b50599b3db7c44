/*
 * Parses an expression string into a token tree by compiling it with the script compiler and
 * rebuilding a tree from the compiled command list. The text is wrapped as the single argument of
 * a ROOT(...) call and compiled under the English locale, which is restored afterwards. Comments
 * and expression markers are stripped, the list is folded into a tree with a stack, and the
 * wrapping call node is dropped again.
 */
package net.lanvomex.script.transform;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import net.lanvomex.Controller;
import net.lanvomex.script.command.Command;
import net.lanvomex.script.command.Comment;
import net.lanvomex.script.command.CustomCallCommand;
import net.lanvomex.script.command.ExpressionMarker;
import net.lanvomex.script.compile.Program;
import net.lanvomex.script.compile.RoboCompiler5;
import net.lanvomex.script.expression.Operator;
import net.lanvomex.script.expression.Token;
import net.lanvomex.util.ListStrings;
import net.lanvomex.util.collection.Tree;

/**
 * Helper to transform an expression string in an AST (abstract syntax tree).
 */
public class AST {
    /** Put a string into an AST. */
    public static Tree<Token> asTree(String expression) {
        // Special case: we want either undefined or english custom calls.
        String orgRLD = Controller.getInstance().getResourceManager().getRLDLocale().getLanguage();
        // Declared outside the try block so the compiler's errors and the program stay usable
        // after the locale has been restored.
        RoboCompiler5 compiler5;
        Program program;
        try {
            // The finally block puts the original locale back even when compiling throws.
            Controller.getInstance().getResourceManager().setRLD("en");
            // As the outer call, ROOT is the last token of the postfix list, so the stack folds
            // down to one tree with ROOT at its root.
            compiler5 = new RoboCompiler5("ROOT(" + expression + ")", false);
            program = compiler5.compileLevel1Program();
        } finally {
            Controller.getInstance().getResourceManager().setRLD(orgRLD);
        }
        // A null program means compilation failed; the compiler's errors are joined with newlines
        // into the exception message.
        if(program == null)
            throw new IllegalArgumentException(ListStrings.toString(compiler5.getErrors(), "", "", "\n"));
        ArrayList<Command> commands = program.getCommands(Program.MAIN_PROC);
        // remove comments and ExpressionMarker
        Iterator<Command> iter = commands.iterator();
        while(iter.hasNext()) {
            Command cmd = iter.next();
            // These would otherwise be pushed as extra leaves and break the operand counts.
            if(cmd instanceof Comment || cmd instanceof ExpressionMarker)
                iter.remove();
        }
        Tree<Token> tree = asTree(commands);
        // Drops the ROOT wrapper; its first child is the parsed expression.
        tree = tree.firstChild();
        return tree;
    }

    /**
     * Reads the tokens in postfix order: each Operator or CustomCallCommand pops as many subtrees
     * as its arity, and any other token becomes a leaf. For example, a b & pushes leaves a and b,
     * then & pops b and a and gets the children [a, b].
     */
    public static Tree<Token> asTree(List<? extends Token> tokens) {
        Stack<Tree<Token>> stack = new Stack<Tree<Token>>();
        for(Token tok : tokens) {
            if(tok instanceof Operator) {
                Operator op = (Operator) tok;
                int nargs = op.arity();
                ArrayList<Tree<Token>> children = new ArrayList<Tree<Token>>();
                // Inserting each popped subtree at index 0 restores left-to-right operand order.
                for(int j = nargs - 1; j >= 0; j--)
                    children.add(0, stack.pop());
                Tree<Token> top = new Tree<Token>();
                top.addChildren(children);
                top.setValue(tok);
                stack.push(top);
            } else if(tok instanceof CustomCallCommand) {
                CustomCallCommand cc = (CustomCallCommand) tok;
                int nargs = cc.arity();
                ArrayList<Tree<Token>> children = new ArrayList<Tree<Token>>();
                for(int j = nargs - 1; j >= 0; j--)
                    children.add(0, stack.pop());
                Tree<Token> top = new Tree<Token>();
                top.addChildren(children);
                top.setValue(tok);
                stack.push(top);
            } else {
                Tree<Token> top = new Tree<Token>();
                top.setValue(tok);
                stack.push(top);
            }
        }
        // Only the top tree is returned; an empty token list makes pop throw EmptyStackException.
        return stack.pop();
    }
}
