/*
 * Draws a fixed view of the Mandelbrot set as a text map. create accepts any string containing
 * "mandelbrot". generate ignores all settings: it iterates z = z^2 + c 100 times per cell and
 * writes '*' where |z| ends below 3. The map uses the same letter frame as the other generators,
 * and one '@' is placed after the body is built.
 */
package net.lanvomex.world.generator;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.lanvomex.util.Complex;

public class MandelbrotGenerator implements MapGenerator {

    public MandelbrotGenerator() {}

    @Override
    public String getID() {
        return "mandelbrot";
    }

    @Override
    public String[][] getUserVars() {
        // There are no user variables, so all four rows are empty.
        return new String[][] {
            { }, /* vars */
            { }, /* default values */
            { }, /* descriptions */
            { }, /* types */
        };
    }

    @Override
    public String create(String s) {
        Pattern p = Pattern.compile("mandelbrot");
        Matcher m = p.matcher(s);
        if (m.find())
            return generate();
        return null;
    }

    // return number of iterations to check if c = a + ib is in Mandelbrot set
    public int mand(Complex z0, int max) {
        Complex z = z0;
        for (int t = 0; t < max; t++) {
            if (z.abs() > 2.0) return t;
            z = z.times(z).plus(z0);
        }
        return max;
    }

    public String generate() {
        StringBuilder mapSb = new StringBuilder("map:\n");
        // This equals the number of x samples (-2.05 + k*0.03 < 0.55 for k = 0..86), so the frame
        // rows line up with the body rows.
        int N = 87;
        mapSb.append("CH");
        for (int x = 0; x < N; x++) mapSb.append('H');
        mapSb.append("HD\n");
        mapSb.append("GM");
        for (int x = 0; x < N; x++) mapSb.append('F');
        mapSb.append("JI\n");
        for (double y = -1.2; y < 1.2; y += 0.05) {
            mapSb.append("GI");
            for (double x = -2.05; x < 0.55; x += 0.03) {
                // Iterate z = z^2 + c a fixed number of times
                Complex z = new Complex(0.0, 0.0);
                for (int i = 0; i < 100; i++) {
                    z = z.times(z).plus(new Complex(x, y));
                }

                // Points that stayed bounded are part of the set
                mapSb.append((z.abs() < 3.0 ? '*' : ' '));
            }
            mapSb.append("GI\n");
        }
        mapSb.append("GL");
        for (int x = 0; x < N; x++) mapSb.append('H');
        mapSb.append("KI\n");
        mapSb.append("BF");
        for (int x = 0; x < N; x++) mapSb.append('F');
        mapSb.append("FE\n");

        // The start goes on the first space after the middle of the text plus 5; if there is none,
        // the character at that index is overwritten.
        int freeIx = mapSb.indexOf(" ", mapSb.length()/2 + 5);
        if (freeIx >= 0)
            mapSb.setCharAt(freeIx, '@');
        else
            mapSb.setCharAt(mapSb.length()/2 + 5, '@');

        return mapSb.toString();
    }

    static public void main(String[] args) {
        System.out.println(new MandelbrotGenerator().generate());
    }
}
