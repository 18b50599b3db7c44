package net.lanvomex.gui;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Status line at the bottom of the main window. It shows one label at a time: the running command
 * or the end-of-program message.
 */
public class StatusBar extends JPanel {

    private static final long serialVersionUID = 1L;

    private JLabel mainLabel;

    public StatusBar() {
        super(new BorderLayout());
        setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
    }

    /**
     * Replaces the shown label; null leaves the bar empty.
     */
    public void setMainLabel(JLabel label) {
        if (mainLabel != null) {
            remove(mainLabel);
        }
        mainLabel = label;
        if (label != null) {
            add(label, BorderLayout.CENTER);
        }
        revalidate();
        repaint();
    }
}
