/*
 * Static factory helpers that build typed Variable objects, wrapping the given number or flag
 * through the Values helpers; the unnamed forms set the value after default construction.
 */
package net.lanvomex.script.compile;

public class Variables {

    public static Variable<Integer> iVar(int i) {
        Variable<Integer> var = new Variable<Integer>();
        var.setValue(Values.i(i));
        return var;
    }

    public static Variable<Integer> iVar(String name, int i) {
        return new Variable<Integer>(name, Values.i(i));
    }

    /**
     * Takes an int rather than a boolean, unlike the named bVar, and passes it unchanged to
     * Values.b.
     */
    public static Variable<Boolean> bVar(int b) {
        Variable<Boolean> var = new Variable<Boolean>();
        var.setValue(Values.b(b));
        return var;
    }
    public static Variable<Boolean> bVar(String name, boolean b) {
        return new Variable<Boolean>(name, Values.b(b));
    }
}
