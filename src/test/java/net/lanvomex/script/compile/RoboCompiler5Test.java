/*
 * Compiles four example scripts and a handful of faulty ones with RoboCompiler5. For a good
 * script, compile must return a program; for a bad one, it must return null and leave exactly one
 * ParseException. The second constructor argument is always true, the silent mode the runners use.
 * Errors are checked by their exact message text and the line they report, so any change in the
 * wording of a message breaks these assertions. The example constants are public because
 * TranslateTest and TransformTest reuse EXAMPLE2 and EXAMPLE3.
 */
package net.lanvomex.script.compile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import net.lanvomex.TestSupport;

/**
 * Compiling scripts as the runners do (silent), and the errors the compiler reports.
 */
public class RoboCompiler5Test {

    /**
     * Covers a counted repeat and precedence cases such as 3 + 4 * 2 against (3 + 4) * 2, plus the
     * left grouping of 10 - 2 - 3.
     */
    public static final String EXAMPLE1 = "# Example 1: basic moves, repeat and show\n"
            + "repeat(4) {\n    forward(2)\n    right()\n}\n"
            + "show(3 + 4 * 2)\nshow((3 + 4) * 2)\nshow(10 - 2 - 3)\nshow(-2 * 3 + 1)\nshow(7 / 2)";
    /**
     * Both kinds of procedure appear here, with and without a return value. Calling left without
     * brackets must also compile, as must square called inside an expression with a computed
     * argument.
     */
    public static final String EXAMPLE2 = "# Example 2: procedures with parameters and return values\n"
            + "procedure square(n) {\n    return(n * n)\n}\n\n"
            + "procedure walk(steps, turns) {\n    repeat(turns) {\n        forward(steps)\n        left\n    }\n}\n\n"
            + "x = square(3)\nshow(x)\nwalk(2, 3)\nshow(square(x - 7) + 1)";
    /**
     * Mixes both spellings of the logic operators (| and and, & and ~ next to not) and an else-if
     * chain. It also uses break inside repeatWhile and inside an unbounded repeat, and has code
     * after end that must still compile.
     */
    public static final String EXAMPLE3 = "# Example 3: if / else if / else, repeatWhile, break and boolean logic\n"
            + "count = 0\n"
            + "repeatWhile(count < 10) {\n"
            + "    count = count + 1\n"
            + "    if (count == 3 | count == 5) {\n        show(count)\n"
            + "    } else if (count > 7 and not (count == 9)) {\n        show(100 + count)\n"
            + "    } else {\n        # nothing to do\n    }\n"
            + "    if (count >= 9) {\n        break\n    }\n}\n"
            + "show(count)\n"
            + "repeat {\n    if (frontIsClear & ~rightIsWhite) {\n        forward(1)\n    }\n"
            + "    count = count - 1\n    if (count <= 0) { break }\n}\n"
            + "show(count)\nend\nshow(999)";
    /**
     * The zigzag body puts two statements on one line with no separator between them, and fact
     * recurses through its own return value.
     */
    public static final String EXAMPLE4 = "# map: maze(12, 8)\n"
            + "# Example 4: recursion, compass moves, painting, gripper, flipCoin\n"
            + "procedure fact(n) {\n    if (n <= 1) { return(1) }\n    return(n * fact(n - 1))\n}\n\n"
            + "procedure zigzag(k) {\n    repeat(k) { north east(2) }   # two statements on one line\n}\n\n"
            + "paintWhite\nzigzag(2)\nstopPainting\nshow(fact(5))\n"
            + "if (flipCoin) { gripperGet } else { gripperPut }\n"
            + "total = 0\ni = 1\nrepeatWhile(i <= 4) {\n    total = total + i * i\n    i = i + 1\n}\n"
            + "show(total)\nshow(-total / 3)";

    @BeforeClass
    public static void start() {
        TestSupport.controller();
    }

    @Test
    public void exampleScriptsCompile() throws Exception {
        // The compiler's error list is the assertion message, so a failing example shows why it
        // did not compile.
        for (String script : new String[] {EXAMPLE1, EXAMPLE2, EXAMPLE3, EXAMPLE4}) {
            RoboCompiler5 compiler = new RoboCompiler5(script, true);
            assertNotNull(compiler.getErrors().toString(), compiler.compile());
        }
    }

    /** A keyword followed by a digit starts a name, as it does followed by a letter. */
    @Test
    public void keywordAndDigitMakeAName() throws Exception {
        // end1, repeat2 and if3 all begin with keywords; the script only compiles if each is read
        // as one whole name.
        RoboCompiler5 compiler = new RoboCompiler5("end1 = 2\nrepeat2 = end1 + 1\n"
                + "procedure if3 {\n    forward(repeat2)\n}\nif3", true);
        assertNotNull(compiler.getErrors().toString(), compiler.compile());
    }

    /** Compiles a faulty script and returns its only error. */
    private static ParseException error(String script) throws Exception {
        RoboCompiler5 compiler = new RoboCompiler5(script, true);
        // A null program is how compile signals failure; getErrors then holds the reasons.
        assertNull(compiler.compile());
        // Exactly one error is required, so a script that also produces follow-on errors fails
        // here instead of returning a misleading first error.
        assertEquals(1, compiler.getErrors().size());
        return compiler.getErrors().get(0);
    }

    @Test
    public void errorsNameTheirLine() throws Exception {
        ParseException e = error("forward(1)\n\nxy(2)");
        assertEquals("Unknown name xy.", e.getMessage());
        assertEquals(3, e.getLineNumber());

        // An unclosed block is reported at the line that opened it (2, the repeat), not at the end
        // of the script.
        e = error("forward\nrepeat(2) {\n    left\n");
        assertEquals("This block is never closed with \"}\".", e.getMessage());
        assertEquals(2, e.getLineNumber());

        e = error("forward\n\ngoto(3)");
        assertEquals("goto needs 2 argument(s), but got 1.", e.getMessage());
        assertEquals(3, e.getLineNumber());

        // The duplicate is reported on its own line, not the one above it.
        e = error("procedure p(a) {\n}\n\nprocedure p(b) {\n}");
        assertTrue(e.getMessage(), e.getMessage().startsWith("Procedure p is already defined"));
        assertEquals(4, e.getLineNumber());
    }
}
