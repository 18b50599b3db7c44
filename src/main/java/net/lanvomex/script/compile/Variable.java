package net.lanvomex.script.compile;

import net.lanvomex.script.command.Command;

/**
 * A named value in a program: a procedure parameter, a read of a heap variable, or a counter the
 * compiler makes for a repeat. A Variable without a name is a literal that carries its value.
 * It is a command (an operand), not a {@link Value}, so that the runners and transforms can tell
 * a variable read from a literal.
 */
public class Variable<T> extends Command {

    /**
     * Numbers the generated names. The "!" cannot start a name in a script, so a generated name
     * never meets a user's one.
     */
    private static int varCount = 0;

    private String name;
    private Value<T> value;

    /**
     * A variable with a fresh generated name, "!v0", "!v1" and so on. Compiler counters are
     * assigned and read by name, so two of them must never share one.
     */
    public Variable() {
        this("!v" + (varCount++));
    }

    public Variable(String name) {
        this(name, null);
    }

    public Variable(String name, Value<T> value) {
        this(-1, name, value);
    }

    public Variable(int lineNumber, String name, Value<T> value) {
        this.lineNumber = lineNumber;
        this.name = name;
        this.value = value;
    }

    /**
     * Starts the generated names at "!v0" again; the compiler calls it once per compile.
     */
    public static void resetVarNames() {
        varCount = 0;
    }

    public String getName() {
        return name;
    }

    public Value<T> getValue() {
        return value;
    }

    public void setValue(Value<T> value) {
        this.value = value;
    }

    /**
     * A new variable with the same line and name and a copy of the value. The runners set the
     * arguments of each call on copies, so recursive calls do not share their values.
     */
    public Variable<T> copy() {
        return new Variable<T>(lineNumber, name, value == null ? null : value.copy());
    }

    /**
     * Names are compared ignoring case, as the language does for every name.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Variable)) {
            return false;
        }
        String other = ((Variable) o).name;
        return name == null ? other == null : name.equalsIgnoreCase(other);
    }

    @Override
    public int hashCode() {
        return name == null ? 0 : name.toLowerCase().hashCode();
    }

    /**
     * The name, or the value of a literal; e.g. "walk(n, m)" or "forward(3)" in the printed forms.
     */
    @Override
    public String toString() {
        return name == null ? String.valueOf(value) : name;
    }

    /**
     * Name and current value, e.g. "n=3", for the call stack view.
     */
    public String toConcreteString() {
        return name == null ? String.valueOf(value) : name + "=" + value;
    }
}
