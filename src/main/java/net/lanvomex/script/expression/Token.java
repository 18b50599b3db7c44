package net.lanvomex.script.expression;

/**
 * A piece of an expression as the compiler's shunting-yard parser sees it. Every command is a
 * token; operators, brackets and literals say how they take part in an expression.
 */
public interface Token {

    /**
     * How tightly the token binds; a larger number binds tighter. Or is 1, And 2, comparisons 3,
     * + and - 4, * and / 5, the prefix operators 6, brackets 0, any other command -1.
     */
    int getPrecedence();

    /**
     * The parser's token kind: 1 operand, 2 function-like or prefix token (only where an operand
     * is expected), 4 binary operator, 6 closing bracket. 0 is kept for the parser's own
     * pre-compiled operands; 3 and 5 are not produced.
     */
    int getType();
}
