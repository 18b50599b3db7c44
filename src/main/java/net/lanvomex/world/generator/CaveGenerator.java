/*
 * Generates a cave-like character map from a seeded random fill smoothed by one cellular-automaton
 * pass. create parses cave(width,height[,seed]), and generate fills a fresh instance, smooths it,
 * renders it with toString and then edits the string to insert '*' cells and one '@'. The same
 * Random drives the fill and the edits, so a given size and seed always give the same string. The
 * map array is indexed [column][row] and holds 0 for open and 1 for wall.
 */
package net.lanvomex.world.generator;

import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CaveGenerator implements MapGenerator{

    private int[][] map; /*the value of the int represents the Tile*/
    private int w, h ; /*w is width h is height */
    /**
     * Wall chance that randomFillMap passes to randomPercent.
     */
    private int wallPercent;
    /**
     * generate replaces this with a Random seeded from the specification.
     */
    private Random rand = new Random();
    
    @Override
    public String getID() {
        return "cave";
    }

    @Override
    public String[][] getUserVars() {
        return new String[][]{
            new String[]{"width", "height", "id"},
            new String[]{"24", "16", "42"},
            new String[]{"width", "height", "id"},
            new String[]{"int", "int", "int"}
        };
    }

    /**
     * Leaves map unallocated; randomFillMap creates it, so blankMap or makeCaverns must not run
     * before it.
     */
    public CaveGenerator() {
        w = 40;
        h = 21;
        wallPercent = 40;
    }

    public CaveGenerator(int mapWidth, int mapHeight, int percentWalls) {
        w = mapWidth;
        h = mapHeight;
        wallPercent = percentWalls;
        map = new int[w][h];
    }

    @Override
    public String create(String specification) {
        
        //seeds result in always the same map
        Matcher seededMatcher = Pattern.compile("cave\\s*\\(\\s*(\\d+)\\s*,\\s*(\\d+)\\s*,\\s*(\\d+)\\s*\\)").matcher(specification);
        if(seededMatcher.find()){
            // Width and height are clamped to 2..100. The seed is read as the long that generate
            // takes; one beyond long range makes parseLong throw.
            int w = Math.min(Math.max(Integer.parseInt(seededMatcher.group(1)), 2), 100);
            int h = Math.min(Math.max(Integer.parseInt(seededMatcher.group(2)), 2), 100);
            long seed = Long.parseLong(seededMatcher.group(3));
            
            return generate(w,h,seed);
        }
        
        //without a seed the default seed 42 is used
        Matcher plainMatcher = Pattern.compile("cave\\s*\\(\\s*(\\d+)\\s*,\\s*(\\d+)\\s*\\)").matcher(specification);
        if(plainMatcher.find()){
           int w = Math.min(Math.max(Integer.parseInt(plainMatcher.group(1)), 2), 100);
            int h = Math.min(Math.max(Integer.parseInt(plainMatcher.group(2)), 2), 100);
            int seed = 42;
            
            return generate(w,h,seed);
        }
        
        return null;
    }
    
    public static String generate(int w, int h, long seed){
        
        CaveGenerator cg = new CaveGenerator(w, h, 40);
        cg.rand = new Random(seed);
        cg.randomFillMap();
        cg.makeCaverns();
        
        
        String cave = cg.toString();
        //insert doors
        StringBuilder map = new StringBuilder(cave);
        // Rows 2..h+1 of the rendered string are the body rows, and each line is w+4 characters
        // plus a newline, hence the stride w+5. The map: prefix is added only at the end so these
        // offsets stay right.
        for(int y=2; y<h+2; y++){
            if(cg.rand.nextBoolean()){
                //left side
                int offset = y*(w+5);
                // First blank at or after the row start; if the row has none, the search runs on
                // into later rows.
                offset = map.indexOf(" ", offset);
                if(offset>=0)
                    map.setCharAt(offset, '*');
            }
            else{
                //right side
                int offset = y*(w+5)+(w/2 + 2); //one line down and horizontal middle
                int i = map.indexOf("S",offset); //find the next wall symbol;
                if(map.charAt(offset) != 'S'){ //only change the fild if the cursur space isn't already a wall (worst case: the middle fild of the map gets a door)
                    if(i >= 0){
                        // The character just before the next 'S' becomes '*'.
                        map.setCharAt(i-1, '*');
                    }
                }
            }

        }

        int freeIx = map.indexOf(" ", (w+5)*(h+4)/2);
        if(freeIx >= 0){
            map.setCharAt(freeIx, '@');
        }
        else{
            freeIx = (w+5)*(h+4)/2;
            map.setCharAt(freeIx, '@');
        }              
         
        
        return "map:\n"+map.toString();
    }

    /**
     * Prints the 24 by 16 map for seed 42.
     */
    public static void main(String[] args) {
        System.out.print(generate(24, 16, 42));
    }
    
    /**
     * A single row-major pass that writes back into map, so cells already updated in this pass
     * count as neighbours for the cells after them.
     */
    public void makeCaverns() {
        int column = 0;
        for (int row = 0; row <= h - 1; row++) {
            for (column = 0; column <= w - 1; column++) {
                map[column][row] = placeWallLogic(column, row);
            }
        }
    }

    /**
     * A wall stays with 4 or more wall neighbours and an open cell becomes wall with 5 or more;
     * every other case yields open, including walls with 2 or 3.
     */
    public int placeWallLogic(int x, int y) {
        int numWalls = getAdjacentWalls(x, y, 1, 1);

        if (map[x][y] == 1) {
            if (numWalls >= 4) {
                return 1;
            } else if (numWalls < 2) {
                return 0;
            }
        } else {
            if (numWalls >= 5) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Counts walls in the (2*scopeX+1) by (2*scopeY+1) box around x,y, skipping the centre; with
     * scope 1,1 that is the 8 neighbours.
     */
    public int getAdjacentWalls(int x, int y, int scopeX, int scopeY) {
        int startX = x - scopeX;
        int startY = y - scopeY;
        int endX = x + scopeX;
        int endY = y + scopeY;

        int iX = startX;
        int iY = startY;

        int wallCounter = 0;
        for (iY = startY; iY <= endY; iY++) {
            for (iX = startX; iX <= endX; iX++) {
                if (!(iX == x && iY == y)) {
                    if (isWall(iX, iY)) {
                        wallCounter += 1;
                    }
                }
            }
        }
        return wallCounter;
    }

    boolean isWall(int x, int y) {
        // Consider out-of-bound a wall
        if (isOutOfBounds(x, y)) {
            return true;
        }

        if (map[x][y] == 1) {
            return true;
        }

        if (map[x][y] == 0) {
            return false;
        }

        // Values other than 0 and 1 count as open.
        return false;
    }

    boolean isOutOfBounds(int x, int y) {
        if (x < 0 || y < 0) {
            return true;
        } else if (x > w - 1 || y > h - 1) {
            return true;
        }
        return false;
    }

    public void print() {
        System.out.println(toString());
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Cell values index this array, so 0 renders as a blank and 1 as 'S'.
        char[] mapSymbols = new char[]{' ','S','*'};
        int column=0;
        
        //top border
        sb.append("CH");
        for (int x = 0; x < w; x++)
            sb.append('H');
        sb.append("HD\n");

        sb.append("GM");
        for (int x = 0; x < w; x++)
            sb.append('F');
        sb.append("JI\n");
        
        
        for (int row = 0; row < h; row++) {   
            sb.append("GI");
            for (column = 0; column < w;column++) {

                sb.append(mapSymbols[map[column][row]]);
            }
            sb.append("GI\n");
        }
            

        sb.append("GL");
        for (int x = 0; x < w; x++) {
            sb.append('H');
        }
        sb.append("KI\n");
        //bottom border
        sb.append("BF");
        for (int x = 0; x < w; x++) {
            sb.append('F');
        }
        sb.append("FE\n");

        return sb.toString();
        
    }
    /**
     * Resets every cell to open; map must already be allocated.
     */
    public void blankMap() {  
        for (int row = 0; row < h; row++) {
            for (int column = 0; column < w; column++) {
                map[column][row] = 0;
            }
        }
    }
    public void randomFillMap() {
        // Reallocates map, dropping earlier contents; the outer frame is wall and the inner part
        // of row h/2 starts open.
        map = new int[w][h];
        int column = 0;
        int mapMiddle = 0; 
        for (int row = 0; row < h; row++) {
            for (column = 0; column < w; column++) {
                if (column == 0) {
                    map[column][row] = 1;
                } else if (row == 0) {
                    map[column][row] = 1;
                } else if (column == w - 1) {
                    map[column][row] = 1;
                } else if (row == h - 1) {
                    map[column][row] = 1;
                } else {
                    mapMiddle = h/2;
                    if (row == (mapMiddle)) {
                        map[column][row] = 0;
                    } else {
                        map[column][row] = randomPercent(wallPercent);
                    }
                }
            }
        }
    }

    int randomPercent(int percent) {
        // nextInt(100) gives 0..99 and the test is inclusive, so a percent of 40 returns 1 for 41
        // of the 100 values.
        if (percent >= rand.nextInt(100)) { 
            return 1;
        }
        return 0;
    }

}
