package net.lanvomex.gui;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

/**
 * Shows one picture across the full width of the panel, e.g. the start menu's header. The
 * picture either fills the panel's height as well, or keeps its own proportions.
 */
public class ImageStretchPanel extends JPanel {

    private final Image image;
    private final boolean stretchHeight;

    /**
     * @param path file of the picture
     * @param stretchHeight true to fill the panel's height too, false to keep the aspect ratio
     */
    public ImageStretchPanel(String path, boolean stretchHeight) {
        image = new ImageIcon(path).getImage();
        this.stretchHeight = stretchHeight;
        // A missing file gives an image of size -1, which must not become a negative size.
        setPreferredSize(new Dimension(Math.max(0, image.getWidth(null)), Math.max(0, image.getHeight(null))));
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        int iw = image.getWidth(null);
        int ih = image.getHeight(null);
        if (iw <= 0 || ih <= 0) {
            return;
        }
        int w = getWidth();
        int h = stretchHeight ? getHeight() : (int) Math.round((double) ih * w / iw);
        g.drawImage(image, 0, 0, w, h, this);
    }
}
