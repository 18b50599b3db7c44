/*
 * Builds an empty rectangular character map of a requested size, with '@' in the bottom-left body
 * cell. It uses the same two header rows, GI-bounded body rows and two footer rows as the other
 * generators here. create reads area(width,height) from a specification and generate writes the
 * string.
 */
package net.lanvomex.world.generator;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AreaGenerator implements MapGenerator{

    @Override
    public String getID() {
        return "area";
    }

    @Override
    public String[][] getUserVars() {
        return new String[][]{
            new String[]{"width", "height"},
            new String[]{"24", "16"},
            new String[]{"width", "height"},
            new String[]{"int", "int"}
        };
    }

    @Override
    public String create(String specification) {
        Matcher areaMatcher = Pattern.compile("area\\s*\\(\\s*(\\d+)\\s*,\\s*(\\d+)\\s*\\)").matcher(specification);
        if(areaMatcher.find()){
            // Both sizes are clamped to 1..200, so area(300, 0) yields a 200 by 1 map; a digit run
            // too large for an int makes parseInt throw.
            int w = Math.min(Math.max(Integer.parseInt(areaMatcher.group(1)), 1), 200);
            int h = Math.min(Math.max(Integer.parseInt(areaMatcher.group(2)), 1), 200);
            return generate(w,h);
        }
        
        return null;
    }
    
    public static String generate(int w, int h){
    
            
        
        // After this header line, each line is w+4 characters plus a newline.
        StringBuilder sb = new StringBuilder("map:\n");

        //top border
        sb.append("CH");
        for (int x = 0; x < w; x++)
            sb.append('H');
        sb.append("HD\n");

        sb.append("GM");
        for (int x = 0; x < w; x++)
            sb.append('F');
        sb.append("JI\n");

        for(int y = 0; y < h; y++) {
            sb.append("GI");
            for(int x  = 0; x < w; x++) {
                if(y == h-1 && x == 0)
                    sb.append('@');
                else
                    sb.append(' ');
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
}
