package net.lanvomex.script.validation;

import java.util.Arrays;

/**
 * One atom of a CNF check from success.json, e.g. robot(5,3) or its negation: the name, whether
 * it is negated and its integer arguments. Equal literals are evaluated once per validation, so
 * equals and hashCode cover all three parts.
 */
public class Literal {
    private final String object;
    private final boolean negated;
    private final int[] params;

    public Literal(String object, boolean negated, int[] params) {
        this.object = object;
        this.negated = negated;
        this.params = params == null ? new int[0] : params;
    }

    public String getObject() {
        return object;
    }

    public boolean isNegated() {
        return negated;
    }

    public int[] getParameters() {
        return params;
    }

    /**
     * An argument left out (e.g. robot written without a radius) reads as 0.
     */
    public int param(int i) {
        return i >= 0 && i < params.length ? params[i] : 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Literal)) return false;
        Literal literal = (Literal) o;
        return negated == literal.negated
                && (object != null ? object.equals(literal.object) : literal.object == null)
                && Arrays.equals(params, literal.params);
    }

    @Override
    public int hashCode() {
        int result = object != null ? object.hashCode() : 0;
        result = 31 * result + (negated ? 1 : 0);
        result = 31 * result + Arrays.hashCode(params);
        return result;
    }
}
