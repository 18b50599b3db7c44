package net.lanvomex.gui;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.Icon;

import com.github.weisj.jsvg.SVGDocument;
import com.github.weisj.jsvg.attributes.ViewBox;
import com.github.weisj.jsvg.parser.SVGLoader;

/**
 * An icon drawn from an SVG file at a fixed size, so one picture serves every icon size.
 */
public class SVGIcon implements Icon {

    private final SVGDocument document;
    private final int width;
    private final int height;

    /**
     * Reads the whole document at once and closes the stream, which the caller opens for this
     * icon alone.
     */
    public SVGIcon(InputStream in, int width, int height) throws IOException {
        try (InputStream svg = in) {
            document = new SVGLoader().load(svg);
        }
        if (document == null) {
            throw new IOException("SVG document could not be read");
        }
        this.width = width;
        this.height = height;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.translate(x, y);
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            document.render(c, g2, new ViewBox(0, 0, width, height));
        } finally {
            g2.dispose();
        }
    }

    @Override
    public int getIconWidth() {
        return width;
    }

    @Override
    public int getIconHeight() {
        return height;
    }
}
