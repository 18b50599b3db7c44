/*
 * Shows a colour swatch beside a button. Pressing the button opens a colour-chooser dialog seeded
 * with the current colour, stores the colour picked, repaints the swatch and passes the click on
 * to the listener given at construction. The inner panel reads the outer currentColor each time it
 * paints, so changing that field and repainting is enough to update the swatch.
 */
package net.lanvomex.gui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JPanel;

import net.lanvomex.Controller;
import net.lanvomex.ResourceManager;

public class ColorSelector extends JPanel implements ActionListener {

    private Color currentColor;
    private JButton chooseButton;
    private ColorPanel colorPanel;
    private ActionListener listener;
    /**
     * Looked up from the Controller singleton during field initialisation, so the Controller must
     * already exist when a ColorSelector is built.
     */
    private ResourceManager rm = Controller.getInstance().getResourceManager();

    public ColorSelector(ActionListener listener, Color currentColor) {
        this.currentColor = currentColor;
        this.listener = listener;
        chooseButton = new JButton(rm.getIcon("color"));
        chooseButton.addActionListener(this);

        colorPanel = new ColorPanel();

        // panel
        setLayout(new GridLayout(1, 2));
        add(colorPanel);
        add(chooseButton);
    }

    public void actionPerformed(ActionEvent e) {
        Object src = e.getSource();
        if (src == chooseButton) {
            Color c = JColorChooser.showDialog(chooseButton, rm.getLabel("settings.ScriptPanel") + " - " + rm.getLabel("settings.ScriptTextColor"), currentColor);
            // showDialog returns null when the dialog is cancelled; the colour then stays as it
            // was and the listener is not called.
            if (c != null) {
                currentColor = c;
                // The original event is passed on, so its source is chooseButton rather than this
                // panel.
                listener.actionPerformed(e);
            }
            colorPanel.repaint();
        }
    }

    public JButton getChooseButton() {
        return chooseButton;
    }

    public Color getCurrentColor() {
        return currentColor;
    }

    /**
     * Does not notify the listener; only a pick made through the dialog does.
     */
    public void setCurrentColor(Color currentColor) {
        this.currentColor = currentColor;
        colorPanel.repaint();
    }

    class ColorPanel extends JPanel {
        public ColorPanel() {
            setBorder(BorderFactory.createLoweredBevelBorder());
        }

        public void paintComponent(Graphics g) {
            g.setColor(currentColor);
            g.fillRect(0, 0, getWidth(), getHeight());
        }
    }
}
