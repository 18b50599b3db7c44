/*
 * Swing helpers that attach behaviour to existing components: Escape closing a frame according to
 * its close operation, Enter acting like Space on a button, the mouse wheel stepping a slider, a
 * label opening the first href in its text, centring a window on the screen or over the
 * application frame, and forcing a background colour under Nimbus. makeScrollable and makeLinkable
 * add a new listener on every call, while makeEscapable's key binding replaces the previous entry
 * under the same name.
 */
package net.lanvomex.util;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.lanvomex.Controller;

public class GuiUtil {
    private GuiUtil() { /* static utility class, not instantiable */ }

    public static void makeEscapable(final JFrame frame) {
        final KeyStroke escapeKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false);
        final Action escapeAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // The close operation is read when Escape is pressed, so a later
                // setDefaultCloseOperation call is honoured; DO_NOTHING_ON_CLOSE and any other
                // value leave the frame as it is.
                switch (frame.getDefaultCloseOperation()) {
                    case JFrame.HIDE_ON_CLOSE:
                        frame.setVisible(false);
                        break;
                    case JFrame.DISPOSE_ON_CLOSE:
                        frame.dispose();
                        break;
                    case JFrame.EXIT_ON_CLOSE:
                        // Exits the JVM directly, without disposing the frame first.
                        System.exit(0);
                        break;
                    case JFrame.DO_NOTHING_ON_CLOSE:
                    default:
                }
            }
        };

        // WHEN_IN_FOCUSED_WINDOW makes Escape work whichever child of the frame has focus; the
        // shared "ESCAPE" name links the input map entry to the action.
        frame.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(escapeKeyStroke, "ESCAPE");
        frame.getRootPane().getActionMap().put("ESCAPE", escapeAction);

    }

    @Deprecated
    public static void makeKeyPressable(final JButton button) {
        // Enter press and release are bound to the actions the button already has for Space press
        // and release, so Enter gives the same pressed look and click; the actions are looked up
        // once, at this call.
        button.registerKeyboardAction(
                button.getActionForKeyStroke(KeyStroke.getKeyStroke( KeyEvent.VK_SPACE, 0, false)),
                KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false),
                JComponent.WHEN_FOCUSED);
        button.registerKeyboardAction(
                button.getActionForKeyStroke(KeyStroke.getKeyStroke( KeyEvent.VK_SPACE, 0, true)),
                KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, true),
                JComponent.WHEN_FOCUSED);
    }

    public static void makeScrollable(final JSlider slider, final int increment, final ChangeListener changeListener) {
        slider.addMouseWheelListener(new MouseWheelListener() {
            public void mouseWheelMoved(MouseWheelEvent e) {
                // A positive rotation (wheel turned toward the user) lowers the value by
                // increment, otherwise it rises; setValue keeps the value within the slider's
                // range.
                int rot = e.getWheelRotation();

                if (rot > 0) {
                    slider.setValue(slider.getValue() - increment);
                } else {
                    slider.setValue(slider.getValue() + increment);
                }
                // The extra listener is called directly on every wheel event, even when the value
                // was at a bound and did not change, besides any listeners registered on the
                // slider itself.
                if (changeListener != null) changeListener.stateChanged(new ChangeEvent(slider));
            }
        });
    }

    /**
     * Turns a JLabel into a link to a URL.
     * @param label JLabel to turn into an Hyper Link.
     * @return boolean indicating if the operation was successful or not
     */
    public static boolean makeLinkable(final JLabel label) {
        String text = label.getText();
        // The lazy group takes the first href="..." value in the label text, up to the next quote.
        Pattern hrefPattern = Pattern.compile("href=\"(.*?)\"");
        Matcher matcher = hrefPattern.matcher(text);
        boolean success = false;
        if (matcher.find()) {
            success = true;
            final String link = matcher.group(1);
            label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            label.addMouseListener(new MouseListener() {
                public void mouseClicked(MouseEvent e) {
                    Desktop desktop = java.awt.Desktop.getDesktop();
                    try {
                        URI uri = new URI(link);
                        // Bad URI syntax and browse failures are swallowed, so clicking a broken
                        // link does nothing.
                        desktop.browse(uri);
                    } catch (Exception ignored) {
                    }
                }

                public void mousePressed(MouseEvent e) {}
                public void mouseReleased(MouseEvent e) {}
                public void mouseEntered(MouseEvent e) {}
                public void mouseExited(MouseEvent e) {}
            });
        }
        return success;
    }

    public static void center(Window f) {
        // The application frame is centred on the screen, any other window over the application
        // frame. Without a Controller or frame (the start menu) the window is centred on the
        // screen. Sizes are read now, so set the window size first.
        JFrame appFrame = Controller.getInstance() == null ? null : Controller.getInstance().getFrame();
        Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
        if (appFrame == null || f == appFrame) {
            // Example: on a 1920x1080 screen a 400x300 window is placed at (760, 390).
            f.setLocation((int)d.getWidth()/2 - f.getWidth()/2, (int)d.getHeight()/2 - f.getHeight()/2);
        } else {
            // Same arithmetic relative to the application frame's position and size, which can put
            // the window partly off screen when that frame is near an edge.
            f.setLocation(appFrame.getX() + appFrame.getWidth()/2 - f.getWidth()/2, appFrame.getY() + appFrame.getHeight()/2 - f.getHeight()/2);
        }
    }

    /**
     * Set the background color of a component, also overriding the Nimbus
     * background painters, and refresh its component tree UI.
     *
     * @param component
     *      component to update
     * @param color
     *      background color
     */
    public static void setBackgroundColor(JComponent component, Color color) {
        component.setBackground(color);

        // Nimbus reads per-component overrides from the "Nimbus.Overrides" client property;
        // setting it replaces any overrides stored there before, and under other look-and-feels
        // only setBackground has effect.
        UIDefaults nimbusOverrides = new UIDefaults();
        nimbusOverrides.put("Panel.background", color);
        nimbusOverrides.put("Panel.backgroundPainter", color);
        nimbusOverrides.put("TextPane[Enabled].backgroundPainter", color);
        nimbusOverrides.put("EditorPane[Enabled].backgroundPainter", color);

        component.putClientProperty("Nimbus.Overrides", nimbusOverrides);
        // Reinstalls the UI of the component and all its children so the overrides take effect.
        SwingUtilities.updateComponentTreeUI(component);
    }

}
