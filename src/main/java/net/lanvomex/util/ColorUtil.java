package net.lanvomex.util;

import java.awt.Color;

/**
 * Colour helpers for HTML text and printing.
 */
public final class ColorUtil {

    private ColorUtil() {}

    /**
     * Six hex digits RRGGBB without '#'; callers add it. Alpha is left out.
     */
    public static String toHexString(Color c) {
        return String.format("%06X", c.getRGB() & 0xFFFFFF);
    }

    /**
     * Moves the HSL lightness by percent (of full lightness), kept within 0..1; hue, saturation
     * and alpha stay.
     */
    public static Color adjustLuminance(Color c, int percent) {
        float r = c.getRed() / 255f, g = c.getGreen() / 255f, b = c.getBlue() / 255f;
        float max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b));
        float l = (max + min) / 2, d = max - min;
        float s = d == 0 ? 0 : d / (1 - Math.abs(2 * l - 1));
        float h;
        if (d == 0)
            h = 0;
        else if (max == r)
            h = ((g - b) / d + 6) % 6;
        else if (max == g)
            h = (b - r) / d + 2;
        else
            h = (r - g) / d + 4;
        l = Math.min(1f, Math.max(0f, l + percent / 100f));
        // Back from HSL: chroma, then the RGB of the hue sector.
        float ch = (1 - Math.abs(2 * l - 1)) * s;
        float x = ch * (1 - Math.abs(h % 2 - 1));
        float m = l - ch / 2;
        float[] rgb;
        switch ((int) h) {
            case 0: rgb = new float[] { ch, x, 0 }; break;
            case 1: rgb = new float[] { x, ch, 0 }; break;
            case 2: rgb = new float[] { 0, ch, x }; break;
            case 3: rgb = new float[] { 0, x, ch }; break;
            case 4: rgb = new float[] { x, 0, ch }; break;
            default: rgb = new float[] { ch, 0, x }; break;
        }
        return new Color(clamp(rgb[0] + m), clamp(rgb[1] + m), clamp(rgb[2] + m), c.getAlpha() / 255f);
    }

    private static float clamp(float v) {
        return Math.min(1f, Math.max(0f, v));
    }
}
