package net.lanvomex.util;

import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.image.BufferedImage;

/**
 * Rotates and scales skin images into translucent images. A missing image (null) gives null, since
 * a skin may lack a base tile.
 */
public final class ImageUtil {

    private ImageUtil() {}

    private static BufferedImage createImage(GraphicsConfiguration gc, int w, int h) {
        return gc == null ? new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
                : gc.createCompatibleImage(w, h, Transparency.TRANSLUCENT);
    }

    /**
     * Turns img clockwise on screen by radians about its centre. The result is just large enough to
     * hold the turned image, so a quarter turn swaps width and height.
     */
    public static Image getRotatedImage(GraphicsConfiguration gc, Image img, double radians) {
        if (img == null) {
            return null;
        }
        int w = img.getWidth(null), h = img.getHeight(null);
        double sin = Math.abs(Math.sin(radians)), cos = Math.abs(Math.cos(radians));
        int nw = Math.max(1, (int) Math.round(w * cos + h * sin));
        int nh = Math.max(1, (int) Math.round(h * cos + w * sin));
        BufferedImage result = createImage(gc, nw, nh);
        Graphics2D g = result.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.translate(nw / 2.0, nh / 2.0);
        g.rotate(radians);
        g.drawImage(img, -w / 2, -h / 2, null);
        g.dispose();
        return result;
    }

    /**
     * Scales img by sx and sy, at least one pixel each way, with bilinear filtering.
     */
    public static Image getScaledImage(GraphicsConfiguration gc, Image img, double sx, double sy) {
        if (img == null) {
            return null;
        }
        int nw = Math.max(1, (int) Math.round(img.getWidth(null) * sx));
        int nh = Math.max(1, (int) Math.round(img.getHeight(null) * sy));
        BufferedImage result = createImage(gc, nw, nh);
        Graphics2D g = result.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(img, 0, 0, nw, nh, null);
        g.dispose();
        return result;
    }
}
