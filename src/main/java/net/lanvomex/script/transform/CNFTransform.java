package net.lanvomex.script.transform;

import java.util.ArrayList;

import net.lanvomex.script.expression.And;
import net.lanvomex.script.expression.Not;
import net.lanvomex.script.expression.Or;
import net.lanvomex.script.expression.Token;
import net.lanvomex.util.collection.Tree;

/**
 * Abstract syntax tree to ~CNF (conjunctive normal form).
 */
public class CNFTransform {

    /**
     * Shared tokens with position -1, used both to match nodes through isValue and hasChild and as
     * values for newly built nodes.
     */
    public static final And AND = new And(-1, "&");
    public static final Or OR = new Or(-1, "|");
    public static final Not NOT = new Not(-1, "~");

    /**
     * The tree is rewritten in place. Null comes back only when AST gives no tree.
     */
    public static Tree<Token> toCNFTree(String expression) {
        Tree<Token> tree = AST.asTree(expression);
        if(tree != null)
            toCNFTree(tree);
        return tree;
    }

    /** Normalize an AST and place it into conjunctive normal form (vid. DNF). */
    private static Tree<Token> toCNFTree(Tree<Token> tree) {
        // Negations must be pushed down first, because distribution only looks for an OR directly
        // above an AND.
        nnf(tree);
        distributeDoC(tree);
        return tree;
    }

    private static void nnf(Tree<Token> tree) {
        // nnf13 runs last because pushing a negation down can create double negations, for example
        // ~(~a | b) becomes ~~a & ~b. One round can also leave a negation for an earlier step:
        // nnf12 turns ~(a & (b | c)) into ~a | ~(b | c) after nnf11 has run, so the rounds repeat
        // until nothing changes.
        String before;
        do {
            before = tree.toString();
            nnf11(tree);
            nnf12(tree);
            nnf13(tree);
        } while(!before.equals(tree.toString()));
    }

    /** Try to find a subtree like ~(a | b) and replace it with ~a & ~b. */
    private static void nnf11(Tree<Token> tree) {
        if(tree.isLeaf())
            return;
        // OR is treated as binary here; only children 0 and 1 are carried over. Recursing into the
        // new NOT nodes handles nested cases such as ~(a | (b | c)).
        if(tree.isValue(NOT) && tree.hasChild(OR)) {
            Tree<Token> or = tree.firstChild();
            tree.setValue(AND);
            Tree<Token> not0 = new Tree<Token>(NOT, or.child(0));
            Tree<Token> not1 = new Tree<Token>(NOT, or.child(1));
            tree.setChildren(not0, not1);
            nnf11(not0);
            nnf11(not1);
        } else
            for(Tree<Token> child : tree.getChildren())
                nnf11(child);
    }

    /** Try to find a subtree like ~(a & b) and replace it with ~a | ~b. */
    private static void nnf12(Tree<Token> tree) {
        if(tree.isLeaf())
            return;
        // Same shape as nnf11 with AND and OR swapped; only the first two operands are kept.
        if(tree.isValue(NOT) && tree.hasChild(AND)) {
            Tree<Token> and = tree.firstChild();
            tree.setValue(OR);
            Tree<Token> not0 = new Tree<Token>(NOT, and.child(0));
            Tree<Token> not1 = new Tree<Token>(NOT, and.child(1));
            tree.setChildren(not0, not1);
            nnf12(not0);
            nnf12(not1);
        } else
            for(Tree<Token> child : tree.getChildren())
                nnf12(child);
    }

    /** Try to find a subtree like ~~a and replace it with a. */
    private static void nnf13(Tree<Token> tree) {
        if(tree.isLeaf())
            return;
        // The node takes over the value and children of the grandchild. Recursing on the same node
        // handles chains such as ~~~~a.
        if(tree.isValue(NOT) && tree.hasChild(NOT)) {
            Tree<Token> not2 = tree.firstChild();
            Tree<Token> x = not2.firstChild();
            tree.setValue(x.getValue());
            tree.setChildren(x.getChildren());
            nnf13(tree);
        } else
            for(Tree<Token> child : tree.getChildren())
                nnf13(child);
    }

    /** Try to find a subtree like a | (b & c), where a, b, c are arbitrary subtrees, and
     * replace it with (a | b) and (a | c), i.e. distribute the or over the and. */
    private static void distributeDoC(Tree<Token> tree) {
        if(tree.isLeaf())
            return;
        if(tree.isValue(OR) && tree.hasChild(AND)) {
            // OR is binary, so the other operand sits at 1 - bcIx, which is index 0 when the AND
            // is at 1 and the reverse.
            int bcIx = tree.indexOfChild(AND);
            int aIx = 1 - bcIx;
            Tree<Token> bc = tree.child(bcIx);
            Tree<Token> a = tree.child(aIx);
            Tree<Token> b = bc.child(0);
            Tree<Token> c = bc.child(1);
            tree.setValue(AND);
            Tree<Token> or0 = new Tree<Token>(OR, a, b);
            Tree<Token> or1 = new Tree<Token>(OR, a, c);
            tree.setChildren(or0, or1);
            // consecutive distributions on children should be covered by iteration
            // but: consecutive distributions on this node need to be done again on this node
            if(!tree.isRoot())
                distributeDoC(tree.getParent());
        } else
            for(int i = 0; i < tree.getChildren().size(); i++) {
                Tree<Token> child = tree.getChildren().get(i);
                distributeDoC(child);
            }
    }

    private static void print(ArrayList cmds) {
        for(Object o : cmds)
            System.out.println(o);
    }
    
}
