package net.lanvomex.script.expression;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.Test;

import net.lanvomex.TestSupport;
import net.lanvomex.script.runtime.RoboScriptRunner;

/**
 * Expressions compiled and run by the headless runner: precedence, associativity and the
 * value of argument-less built-ins inside an expression.
 */
public class ExpressionTest {

    @BeforeClass
    public static void start() {
        TestSupport.controller();
    }

    /** Runs the script without touching the world and returns the runner to read its heap. */
    private static RoboScriptRunner run(String script) {
        HashMap<String, String> options = new HashMap<String, String>();
        options.put("extraterrestrial", "true");
        RoboScriptRunner runner = new RoboScriptRunner();
        runner.execute(script, options, null);
        return runner;
    }

    @Test
    public void arithmeticGroupsFromTheLeftAndNegationBindsTightest() {
        RoboScriptRunner r = run("a = 10 - 2 - 3\nb = -2 * 3 + 1\nc = 12 / (2 * 3)\nd = 48 / 4 / 2\n"
                + "e = 10 - (2 - 3)\nf = 3 + 4 * 2\ng = 7 / 0");
        assertEquals(Integer.valueOf(5), r.getValue("a"));
        assertEquals(Integer.valueOf(-5), r.getValue("b"));
        assertEquals(Integer.valueOf(2), r.getValue("c"));
        assertEquals(Integer.valueOf(6), r.getValue("d"));
        assertEquals(Integer.valueOf(11), r.getValue("e"));
        assertEquals(Integer.valueOf(11), r.getValue("f"));
        assertEquals(Integer.valueOf(0), r.getValue("g"));
    }

    @Test
    public void logicBindsLooserThanComparison() {
        // (not a) == b, not not (a == b); (z & b) | 1, not z & (b | 1); (a == a) & a, not a == (a & a)
        RoboScriptRunner r = run("a = 2\nb = 1\nz = 0\nx = not a == b\ny = z & b | 1\nw = a == a & a\nv = ~a == b or false");
        assertEquals(Integer.valueOf(0), r.getValue("x"));
        assertEquals(Integer.valueOf(1), r.getValue("y"));
        assertEquals(Integer.valueOf(1), r.getValue("w"));
        assertEquals(Integer.valueOf(0), r.getValue("v"));
    }

    @Test
    public void implicitArgumentStaysWithItsCall() {
        // show() shows 1 and gives 1; the 1 must not slip in front of the 5.
        assertEquals(Integer.valueOf(4), run("x = 5 - show()").getValue("x"));
    }
}
