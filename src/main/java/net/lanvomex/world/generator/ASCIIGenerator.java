/*
 * Turns a short text into a framed character map by drawing the text onto an image and reading the
 * image back pixel by pixel. create pulls the text out of a specification such as text(Hello) and
 * passes it to generate. generate sizes the image from the font's string bounds, draws with
 * antialiasing off and maps each pixel to a blank or an 'S'. The frame rows and the '@' in the
 * bottom-left body cell follow the same layout as AreaGenerator, with each line w+4 characters
 * long.
 */
package net.lanvomex.world.generator;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.lanvomex.Controller;

public class ASCIIGenerator implements MapGenerator{

    @Override
    public String getID() {
        return "text";
    }

    @Override
    public String[][] getUserVars() {
        return new String[][]{
            new String[]{"text"},
            new String[]{"Hello"},
            new String[]{"text"},
            new String[]{"text"}
        };
    }

    @Override
    public String create(String specification) {
        // The group takes at most 30 characters before the first ')' and is greedy, so trailing
        // spaces inside the parentheses stay in the text, while leading ones are skipped.
        Matcher ascii = Pattern.compile("text\\s*\\(\\s*([^\\)]{1,30})\\s*\\)").matcher(specification);
        
        if (ascii.find()) {
            String txt = ascii.group(1);
            return generate(txt);
        }
        
        return null;
    }
    
    public static String generate(String txt){
        int w,h;
        AffineTransform affinetransform = new AffineTransform();     
        FontRenderContext frc = new FontRenderContext(affinetransform,true,true);     
        Font font = Controller.getInstance().useCustomFont() ? Controller.getInstance().getCustomFont() : new Font("SansSerif", Font.PLAIN, 18);

        // The 4 extra columns leave 2 pixels on each side, since the text is drawn from x = 2.
        w= (int)font.getStringBounds(txt, frc).getWidth() + 4;
        h= (int)font.getStringBounds(txt, frc).getHeight();
        
        
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();

        g.setFont(font);

        Graphics2D graphics = (Graphics2D)g;
        // With antialiasing off, each pixel is either untouched background or fully drawn, so the
        // pixel test below needs no threshold.
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);

        // The baseline sits at the font's ascent, so the glyphs fill the h rows from the top
        // whichever font was chosen.
        graphics.drawString(txt, 2, Math.round(font.getLineMetrics(txt, frc).getAscent()));
        
        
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
                // The bottom-left body cell always gets '@', even where the text covers that
                // pixel.
                if(y == h-1 && x == 0)
                    sb.append('@');
                else if (image.getRGB(x, y) == -16777216)
                    sb.append(' ');
                else
                    sb.append('S');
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
