package net.lanvomex.script.compile;

/**
 * Static helpers that make and read {@link Value}s. Every value made here is of the class Value
 * itself, since the runners dispatch on the class name. All values of the language are ints;
 * booleans are 1 and 0, and any value other than 0 counts as true.
 */
public final class Values {

    public static Value<Integer> i(int i) {
        return new Value<Integer>(i);
    }

    public static Value<Integer> i(boolean b) {
        return new Value<Integer>(asInt(b));
    }

    /**
     * The integer literal of a script. A number too big for an int is clamped, because an
     * exception here would escape the compiler's error reporting.
     */
    public static Value<Integer> i(int lineNumber, String literal) {
        int i;
        try {
            i = Integer.parseInt(literal);
        } catch (NumberFormatException e) {
            i = literal.startsWith("-") ? Integer.MIN_VALUE : Integer.MAX_VALUE;
        }
        return new Value<Integer>(lineNumber, i);
    }

    public static Value<Boolean> b(int i) {
        return new Value<Boolean>(i != 0);
    }

    public static Value<Boolean> b(boolean b) {
        return new Value<Boolean>(b);
    }

    public static boolean asBoolean(int i) {
        return i != 0;
    }

    public static int asInt(boolean b) {
        return b ? 1 : 0;
    }

    /**
     * A missing value, or one not set yet (a parameter before its call), reads as 0.
     */
    public static int asInt(Value v) {
        Object p = v == null ? null : v.getPrimitive();
        if (p instanceof Boolean) {
            return asInt(((Boolean) p).booleanValue());
        }
        return p == null ? 0 : ((Number) p).intValue();
    }

    /**
     * A new int value with the line of v; null gives 0.
     */
    public static Value<Integer> asIntValue(Value v) {
        return v == null ? i(0) : new Value<Integer>(v.getLineNumber(), asInt(v));
    }

    /**
     * The trimmed text as an int, or def when it is null or no number.
     */
    public static int parseInt(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }
}
