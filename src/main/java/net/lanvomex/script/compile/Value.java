package net.lanvomex.script.compile;

import net.lanvomex.script.command.Command;

/**
 * A command that holds a constant value, in the form of a
 * {@link net.lanvomex.script.command.Command}.
 */
public class Value<T> extends Command {

    private T primitive;

    /**
     * Constructor
     *
     * @param v value that should be represented by this value object
     */
    public Value(T v) {
        this.primitive = v;
    }

    /**
     * Constructor
     *
     * @param lineNumber the line number
     * @param v value that should be represented by this value object
     */
    public Value(int lineNumber, T v) {
        this.primitive = v;
        // lineNumber is the field inherited from Command.
        this.lineNumber = lineNumber;
    }

    /**
     * Copy constructor
     *
     * @param v to copy
     */
    public Value(Value<T> v) {
        // The copy shares the same primitive object; it does not copy the primitive.
        this.primitive = v.primitive;
        this.lineNumber = v.lineNumber;
    }

    /**
     * Returns the type of the contained value
     *
     * @return  the class
     */
    public Class type() {
        // Reports the runtime class of the stored value, for example Integer for Value<Integer>.
        return primitive.getClass();
    }

    /**
     * Returns the contained primitive
     *
     * @return the primitive
     */
    public T getPrimitive() {
        return primitive;
    }

    /**
     * Sets the contained primitive
     *
     * @param v the value
     */
    public void setPrimitive(T v) {
        this.primitive = v;
    }

    /**
     * Returns a copy of this value
     *
     * @return the copy
     */
    public Value<T> copy() {
        return new Value<T>(this);
    }

    @Override
    public String toString() {
        return primitive.toString();
    }

    @Override
         public boolean equals(Object o) {
             if (this == o) return true;
             if (!(o instanceof Value)) return false;

             Value value1 = (Value) o;

             // Types are compared before values. lineNumber is ignored, so the same constant on
             // different lines is equal.
             if (primitive != null && value1.primitive != null && !type().equals(value1.type())) return false;
             if (primitive != null ? !primitive.equals(value1.primitive) : value1.primitive != null) return false;

             return true;
         }

         @Override
         public int hashCode() {
             // A null primitive hashes to 0, which agrees with the null handling in equals.
             return primitive != null ? primitive.hashCode() : 0;
         }
}
