/*
 * Compiles the text of a boolean condition into a CNF array of Literal objects. CNFTransform
 * parses the text into a tree that is already in conjunctive normal form. doConjunction splits
 * that tree at AND nodes into clauses, doDisjunction splits each clause at OR nodes, and doLiteral
 * turns each leaf into a Literal holding its name, negation flag and integer arguments. Clauses
 * and literals keep their left-to-right order from the tree.
 */
package net.lanvomex.script.validation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.lanvomex.script.command.Command;
import net.lanvomex.script.command.CommandInfo;
import net.lanvomex.script.command.CustomCallCommand;
import net.lanvomex.script.compile.Value;
import net.lanvomex.script.expression.Token;
import net.lanvomex.script.transform.CNFTransform;
import net.lanvomex.util.collection.Tree;

public class ValidationCompiler {

    /**
     * Blank text gives null. An exception from CNFTransform is thrown on as an
     * IllegalArgumentException, because a null stage would pass every program or world.
     * Exceptions thrown by doLiteral happen outside the try and reach the caller. An expression
     * shaped A and (B or not C) becomes [[A], [B, not C]].
     */
    public static Literal[][] toCNFArray(String expression) {
        if (expression == null || expression.trim().isEmpty()) {
            return null;
        }
        Tree<Token> tree;
        try {
            tree = CNFTransform.toCNFTree(expression);
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid expression '" + expression + "'.", e);
        }
        ArrayList<ArrayList<Literal>> result = new ArrayList<>();
        doConjunction(tree, result);
        // Each clause list becomes an array in the same order, giving one row per clause; rows can
        // differ in length.
        Literal[][] cnf = new Literal[result.size()][];
        for (int i = 0; i < result.size(); i++) {
            ArrayList<Literal> disjList = result.get(i);
            Literal[] disjArray = new Literal[disjList.size()];
            cnf[i] = disjList.toArray(disjArray);
        }
        return cnf;
    }

    /**
     * Deletes, through the iterator, every element equal to elementToRemove and returns the same
     * list object, now changed in place.
     */
    protected static <T> List<T> removeAll(List<T> list, T elementToRemove) {
        Iterator<T> it = list.iterator();
        while (it.hasNext()) {
            if (it.next().equals(elementToRemove)) {
                it.remove();
            }
        }
        return list;
    }

    protected static void doConjunction(Tree<Token> cnfTree, ArrayList<ArrayList<Literal>> result) {
        // Both children of an AND node are recursed into, so nested conjunctions flatten: (A and
        // B) and C gives three clauses.
        if (cnfTree.isValue(CNFTransform.AND)) {
            doConjunction(cnfTree.child(0), result);
            doConjunction(cnfTree.child(1), result);
        } else {
            ArrayList<Literal> disjuntion = new ArrayList<>();
            doDisjunction(cnfTree, disjuntion);
            result.add(disjuntion);
        }
    }

    protected static void doDisjunction(Tree<Token> cnfTree, ArrayList<Literal> disjuntion) {
        // Within one clause, nested ORs flatten the same way, and any other node is handed to
        // doLiteral as a single literal.
        if (cnfTree.isValue(CNFTransform.OR)) {
            doDisjunction(cnfTree.child(0), disjuntion);
            doDisjunction(cnfTree.child(1), disjuntion);
        } else {
            disjuntion.add(doLiteral(cnfTree));
        }
    }

    protected static Literal doLiteral(Tree<Token> cnfTree) {
        boolean negated = false;
        // Only one NOT is peeled off; the node under it must itself be the literal term.
        if (cnfTree.isValue(CNFTransform.NOT)) {
            negated = true;
            cnfTree = cnfTree.firstChild();
        }
        Token value = cnfTree.getValue();
        String object;
        int arity;
        if (value instanceof CustomCallCommand) {
            CustomCallCommand cc = (CustomCallCommand) value;
            arity = cc.arity();
            object = cc.getIdentifier();
        } else if (value instanceof Command && CommandInfo.isKeyword(((Command) value).getRldKey())) {
            object = ((Command) value).getRldKey();
            // A negative arity from CommandInfo is raised to 0, which gives an empty argument
            // array.
            arity = Math.max(CommandInfo.arity(object), 0);
        } else {
            throw new IllegalArgumentException("Unexpected term '" + value.toString() + "'.");
        }
        int[] params = new int[arity];
        ArrayList<Tree<Token>> children = cnfTree.getChildren();
        // Arguments fill params by position; slots past the last child stay 0, and a child that is
        // not a Value throws.
        for (int i = 0; i < children.size(); i++) {
            Token val = children.get(i).getValue();
            if (val instanceof Value) {
                params[i] = (Integer) ((Value) val).getPrimitive();
            } else {
                throw new IllegalArgumentException("Not a simple integer argument in '" + object + "': " + val);
            }
        }
        return new Literal(object, negated, params);
    }
}
