package net.lanvomex.util.logic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Named values (flags and options, e.g. from the command line) plus rules that derive flags from
 * others, e.g. headless when server. Several rules for one name are OR-ed; rules are evaluated
 * when asked, so it does not matter whether they are added before or after the values.
 */
public class Logic {
    private final HashMap<String, Object> values = new HashMap<>();
    private final HashMap<String, List<Expression>> rules = new HashMap<>();
    // names being evaluated now; a rule cycle then reads as false instead of recursing forever
    private final HashSet<String> evaluating = new HashSet<>();

    public void add(String name, Expression expression) {
        rules.computeIfAbsent(name, k -> new ArrayList<>()).add(expression);
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    /**
     * An explicit Boolean gives itself, any other explicit value true; otherwise true when a rule
     * for the name holds. Unknown names are false.
     */
    public synchronized boolean is(String name) {
        Object value = values.get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value != null) {
            return true;
        }
        List<Expression> expressions = rules.get(name);
        if (expressions == null || !evaluating.add(name)) {
            return false;
        }
        try {
            for (Expression expression : expressions) {
                if (expression.eval(this)) {
                    return true;
                }
            }
            return false;
        } finally {
            evaluating.remove(name);
        }
    }

    /**
     * The explicit value, else the flag as a Boolean: never null, because callers unbox it.
     */
    public Object get(String name) {
        Object value = values.get(name);
        return value != null ? value : Boolean.valueOf(is(name));
    }

    public Object get(String name, Object defaultValue) {
        Object value = values.get(name);
        return value != null ? value : defaultValue;
    }
}
