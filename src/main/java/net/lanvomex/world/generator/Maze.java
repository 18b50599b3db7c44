package net.lanvomex.world.generator;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Random;

/**
 * A perfect maze of w x h cells carved by an iterative depth-first search. It is drawn on a grid
 * of (2w+1) x (2h+1) characters: walls are txtBlock, passages blanks, the start '@' in the top-left
 * cell and a beacon '*' as the goal in the bottom-right one. The same seed gives the same maze.
 */
class Maze {

    char txtBlock = 'A';
    private final int w;
    private final int h;
    private final Random random;
    /** The drawn grid, [row][column]; true where there is a wall. */
    private final boolean[][] wall;

    Maze(int w, int h, int seed) {
        this.w = w;
        this.h = h;
        this.random = new Random(seed);
        this.wall = new boolean[2 * h + 1][2 * w + 1];
        for (boolean[] row : wall)
            java.util.Arrays.fill(row, true);
    }

    void generateDepthFirstSearch() {
        boolean[][] visited = new boolean[w][h];
        Deque<int[]> stack = new ArrayDeque<>();
        stack.push(new int[] { 0, 0 });
        visited[0][0] = true;
        wall[1][1] = false;
        int[][] steps = { { 0, -1 }, { 1, 0 }, { 0, 1 }, { -1, 0 } };
        while (!stack.isEmpty()) {
            int[] c = stack.peek();
            List<int[]> open = new ArrayList<>();
            for (int[] s : steps) {
                int nx = c[0] + s[0], ny = c[1] + s[1];
                if (nx >= 0 && ny >= 0 && nx < w && ny < h && !visited[nx][ny])
                    open.add(new int[] { nx, ny });
            }
            if (open.isEmpty()) {
                stack.pop();
                continue;
            }
            int[] n = open.get(random.nextInt(open.size()));
            visited[n[0]][n[1]] = true;
            // Opens the wall between the two cells and the new cell itself.
            wall[c[1] + n[1] + 1][c[0] + n[0] + 1] = false;
            wall[2 * n[1] + 1][2 * n[0] + 1] = false;
            stack.push(n);
        }
    }

    private String rows() {
        StringBuilder sb = new StringBuilder();
        for (int y = 0; y < wall.length; y++) {
            for (int x = 0; x < wall[y].length; x++) {
                if (x == 1 && y == 1)
                    sb.append('@');
                else if (x == 2 * w - 1 && y == 2 * h - 1)
                    sb.append('*');
                else
                    sb.append(wall[y][x] ? txtBlock : ' ');
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    /**
     * The maze as map text.
     */
    @Override
    public String toString() {
        return "map:\n" + rows();
    }

    /**
     * Prints the maze as map text.
     */
    void toText() {
        System.out.print(toString());
    }

    /**
     * Prints the maze as an HTML page.
     */
    void toHTML() {
        System.out.println("<html><body><pre>");
        System.out.print(rows().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
        System.out.println("</pre></body></html>");
    }
}
