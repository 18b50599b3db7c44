package net.lanvomex.util.logic;

/**
 * Builds rule bodies for Logic.
 */
public final class ExpressionUtil {

    private ExpressionUtil() {
    }

    /**
     * True when the named value holds in the Logic asked.
     */
    public static Expression val(final String name) {
        return logic -> logic.is(name);
    }
}
