/*
 * Runs the jobs that work on a compiled script or on validation text. These are LanvoMex.export
 * through every template file, toRIL, CNFTransform and ValidationCompiler for validation
 * expressions, and RoboScriptFormatterRegex. Most checks search the output for fixed fragments, so
 * changes to spacing or naming in these generators break them.
 */
package net.lanvomex.script.transform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

import net.lanvomex.LanvoMex;
import net.lanvomex.ResourceManager;
import net.lanvomex.TestSupport;
import net.lanvomex.script.compile.RoboCompiler5;
import net.lanvomex.script.compile.RoboCompiler5Test;
import net.lanvomex.script.validation.ValidationCompiler;

/**
 * The jobs built on a compiled script: export through a template, RIL, CNF of validation
 * expressions and re-formatting.
 */
public class TransformTest {

    @BeforeClass
    public static void start() {
        TestSupport.controller();
    }

    @Test
    public void exportKeepsTheMeaningOfBrackets() throws Exception {
        // Every file in the templates folder under APP_DIR is tried; an empty or missing folder
        // fails at once.
        File[] templates = new File(ResourceManager.APP_DIR, "export/templates").listFiles();
        assertTrue("no export templates", templates != null && templates.length > 0);
        String script = "a = 10 - (2 - 3)\nb = 12 / (2 * 3)\nc = 10 - 2 - 3\nd = (3 + 4) * 2 - 1\nshow(-(1 + 2))\n"
                + "e = five() + 1\nprocedure five {\n  return(5)\n}";
        for (File template : templates) {
            String code = LanvoMex.export(script, template);
            // Bracketed subtractions and divisions must keep their brackets in every template.
            // five is exported under the name proc0, and the negated sum as "- (1 + 2)".
            for (String expr : new String[] {"10 - (2 - 3)", "12 / (2 * 3)", "10 - 2 - 3", "(3 + 4) * 2 - 1", "- (1 + 2)", "proc0() + 1"}) {
                assertTrue(template.getName() + " lost " + expr + ":\n" + code, code.contains(expr));
            }
        }
    }

    @Test
    public void rilOfProcedureRepeatAndIf() throws Exception {
        String ril = new LanvoMexIntermediateLanguage().toRIL(
                new RoboCompiler5(RoboCompiler5Test.EXAMPLE2 + "\nif (x > 3) { left }", true).compile());
        // In RIL, variables are named varN and procedures procN_M, where the number after the
        // underscore matches the parameter count: square takes one (var1) and walk takes two
        // (var2, var3). x is var0.
        assertTrue(ril, ril.contains("proc proc0_1 var1\n[\nvar var1\nvar var1\nmul\n]\nret\n"));
        assertTrue(ril, ril.contains("proc proc1_2 var2 var3\n"));
        // The condition of walk's repeat ends in lt, followed by a jmpz.
        assertTrue(ril, ril.contains("\nlt\n]\njmpz "));
        assertTrue(ril, ril.contains("\ncall proc1_2 2\n"));
        // The appended if compares var0 (x) with 3 using gt, then a jmpz follows.
        assertTrue(ril, ril.contains("[\nvar var0\nint 3\ngt\n]\njmpz "));
    }

    @Test
    public void validationExpressionToCnf() {
        // Trees print as operator[children]. The negated or becomes an and of two negations, which
        // is then joined to rightIsWhite.
        assertEquals("&[&[~[frontIsClear()], ~[leftIsBlack()]], rightIsWhite()]",
                CNFTransform.toCNFTree("~(frontIsClear | leftIsBlack) & rightIsWhite").toString());
        // Both sides of the or are ands: distributing twice needs the climb back to the parent.
        assertEquals("&[&[|[frontIsClear(), leftIsBlack()], |[frontIsClear(), rightIsBlack()]], "
                + "&[|[leftIsWhite(), leftIsBlack()], |[leftIsWhite(), rightIsBlack()]]]",
                CNFTransform.toCNFTree("(frontIsClear & leftIsWhite) | (leftIsBlack & rightIsBlack)").toString());
        // A check that does not parse is refused, not taken as a stage without constraint.
        assertThrows(IllegalArgumentException.class, () -> ValidationCompiler.toCNFArray("robot(8,2) and"));
        // Pushing the outer negation into the and leaves a negated or, which is pushed down too.
        assertEquals("&[|[~[frontIsClear()], ~[leftIsBlack()]], |[~[frontIsClear()], ~[rightIsWhite()]]]",
                CNFTransform.toCNFTree("~(frontIsClear & (leftIsBlack | rightIsWhite))").toString());
    }

    @Test
    public void formatterFixesIndentationOnly() throws Exception {
        String messy = "# square\nrepeat(4) {\nforward(2)   # step\n      if (frontIsClear) {\n left\n}   else {\nright\n    }\n\n}\nshow(1)";
        String formatted = new RoboScriptFormatterRegex(true).format(messy, false);
        // Only leading indentation changes, four spaces per level; spacing inside a line, comments
        // and blank lines are kept.
        assertEquals("# square\nrepeat(4) {\n    forward(2)   # step\n    if (frontIsClear) {\n        left\n"
                + "    }   else {\n        right\n    }\n\n}\nshow(1)", formatted);
        // The two compiled programs are compared by toString, so formatting must not change what
        // the script does.
        assertEquals(new RoboCompiler5(messy, true).compile().toString(),
                new RoboCompiler5(formatted, true).compile().toString());
    }
}
