package net.lanvomex.util.logic;

/**
 * The body of a Logic rule. It is evaluated each time its head is asked for, so it sees values
 * set after the rule was added.
 */
public interface Expression {

    boolean eval(Logic logic);
}
