/*
 * Builds maze maps. create accepts "maze(w,h[,seed])", clamps each size to 2..100 and defaults the
 * seed to 42. generate then has Maze carve the maze by depth-first search and returns its text
 * form. main runs the same steps from the command line.
 */
package net.lanvomex.world.generator;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MazeGenerator implements MapGenerator {

    public MazeGenerator() {}

    @Override
    public String getID() {
        return "maze";
    }

    @Override
    public String[][] getUserVars() {
        return new String[][] {
            { "width", "height", "id" },
            { "24",    "16",     "42" }, /* default values */
            { "width", "height", "id" }, /* descriptions */
            { "int",   "int",    "int" }, /* variable types */
        };
    }

    @Override
    public String create(String s) {
        Pattern p = Pattern.compile("maze\\s*\\(\\s*(\\d+)\\s*,\\s*(\\d+)\\s*,\\s*(\\d+)\\s*\\)");
        Matcher m = p.matcher(s);
        int w, h, seed;
        if (m.find()) {
            w = Math.min(Math.max(Integer.parseInt(m.group(1)), 2), 100);
            h = Math.min(Math.max(Integer.parseInt(m.group(2)), 2), 100);
            seed = Integer.parseInt(m.group(3));
            return generate(w, h, seed);
        }
        // Seedless form, tried only after the three-number form failed to match.
        p = Pattern.compile("maze\\s*\\(\\s*(\\d+)\\s*,\\s*(\\d+)\\s*\\)");
        m = p.matcher(s);
        if (m.find()) {
            w = Math.min(Math.max(Integer.parseInt(m.group(1)), 2), 100);
            h = Math.min(Math.max(Integer.parseInt(m.group(2)), 2), 100);
            seed = 42;
            return generate(w, h, seed);
        }
        return null;
    }

    public static String generate(int w, int h, int seed) {
        char txtBlock = 'A';
        Maze maze = new Maze(w, h, seed);
        maze.txtBlock = txtBlock;
        maze.generateDepthFirstSearch();
        return maze.toString();
    }

    // size 10 with txtBlock 'A' for default small maze,
    // or arguments: w h [symbol | html]
    public static void main(String[] args) {
        int width = 10;
        int height = 10;
        char txtBlock = 'A';
        boolean doHTML = false;

        // Sizes are read only when both are given, and unlike in create they are not clamped;
        // non-numeric input makes parseInt throw.
        if (args.length >= 2) {
            width = Integer.parseInt(args[0]);
            height = Integer.parseInt(args[1]);
        }

        // A third argument of "html" selects HTML output; any other word contributes only its
        // first character as the block symbol.
        if (args.length >= 3) {
            if (args[2].equals("html"))
                doHTML = true;
            else
                txtBlock = args[2].charAt(0);
        }

        // The seed is fixed at 42, so repeated runs with the same arguments print the same maze.
        Maze maze = new Maze(width, height, 42);
        maze.txtBlock = txtBlock;
        maze.generateDepthFirstSearch();

        if (!doHTML) {
            maze.toText();
        } else {
            maze.toHTML();
        }
    }
}
