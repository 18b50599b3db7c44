/*
 * Tests that each generator in MapGeneratorUtil.AVAILABLE_GENERATORS turns the spec from spec()
 * into map text that is the same on a second call, rectangular, walled on its border, and holds
 * one '@' where the loaded map starts the robot. It also checks that generators reject each
 * other's specs and a map file path, that two generators keep the full row width at a tiny size,
 * and that two mains print a map to a swapped standard out, which is restored afterwards.
 */
package net.lanvomex.world.generator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import net.lanvomex.TestSupport;
import net.lanvomex.world.TileMap;

/**
 * Every generator the "# map:" directive and the generate dialog offer, from its spec to a loaded
 * map.
 */
public class GeneratorTest {

    /**
     * Picks a spec each generator accepts, keyed by its ID; an unlisted ID x gets "x(20,14,5)".
     */
    private static String spec(MapGenerator g) {
        switch (g.getID()) {
            case "area": return "area(14,9)";
            case "text": return "text(Hi)";
            case "mandelbrot": return "mandelbrot()";
            default: return g.getID() + "(20,14,5)";
        }
    }

    @Test
    public void everyGeneratorMakesAClosedMapWithOneStart() {
        for (MapGenerator g : MapGeneratorUtil.AVAILABLE_GENERATORS) {
            String text = g.create(spec(g));
            assertNotNull(g.getID(), text);
            assertEquals(g.getID(), text, g.create(spec(g)));
            // Rows are all text after the first "map:\n"; the +5 skips that marker's five
            // characters.
            List<String> rows = Arrays.asList(text.substring(text.indexOf("map:\n") + 5).split("\n"));
            // Parsing through the app's open-map action lets the border and start checks use the
            // loaded TileMap.
            TileMap map = TestSupport.controller().getOpenMapAction().getTileMap(text);
            // Width comes from the first row, and each later row must match it.
            int w = rows.get(0).length(), h = rows.size();
            for (int y = 0; y < h; y++) {
                assertEquals(g.getID() + " row " + y, w, rows.get(y).length());
                for (int x = 0; x < w; x++)
                    if (x == 0 || y == 0 || x == w - 1 || y == h - 1)
                        assertTrue(g.getID() + " border " + x + "," + y, map.isObstacle(x, y));
            }
            // Joining the rows and counting '@' demands exactly one start in the text.
            assertEquals(g.getID(), 1, String.join("", rows).chars().filter(c -> c == '@').count());
            // Start Y selects the text row and start X the column, so the loaded start must land
            // on that '@'.
            assertEquals(g.getID(), '@', rows.get(map.getRobotStartY()).charAt(map.getRobotStartX()));
        }
    }

    @Test
    public void specsOfOtherGeneratorsGiveNull() {
        for (MapGenerator g : MapGeneratorUtil.AVAILABLE_GENERATORS) {
            // A map file path is not a spec, so every generator must return null for it.
            assertNull(g.getID(), g.create("maps/default.map"));
            for (MapGenerator other : MapGeneratorUtil.AVAILABLE_GENERATORS)
                if (other != g)
                    assertNull(g.getID() + " took " + spec(other), g.create(spec(other)));
        }
    }

    @Test
    public void lastRowKeepsItsWidth() {
        // Without land before the last cell the start goes there and nothing else.
        for (String text : new String[] { IslandsGenerator.generate(2, 2, 6), SimplexGenerator.generate(2, 2, 22) })
            for (String row : text.substring(text.indexOf("map:\n") + 5).split("\n"))
                assertEquals(text, 6, row.length());
    }

    @Test
    public void mainsPrintAMap() {
        // The original stream is kept so that the finally block can restore it, even if a main
        // throws.
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            CaveGenerator.main(new String[0]);
            assertTrue(buf.toString().contains("map:\n"));
            // Clearing here leaves only the maze output for the checks after the finally block.
            buf.reset();
            MazeGenerator.main(new String[] { "4", "3" });
        } finally {
            System.setOut(out);
        }
        String maze = buf.toString();
        assertTrue(maze.contains("@") && maze.contains("*"));
        assertEquals("map:", maze.split("\\R")[0]);
        // Splitting on any line break drops trailing empty strings, leaving the header line plus
        // seven map lines.
        assertEquals(7 + 1, maze.split("\\R").length);
    }
}
