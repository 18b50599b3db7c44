/*
 * Tests the remote control window against the shared Controller. F10 in the editor opens the
 * window, stops the running script and leaves the VM in interactive mode; the window's buttons
 * then move, turn and paint the robot. Buttons are found by their localized command name or tool
 * tip and clicked on the event thread. Their commands run later on the Controller's timer, so the
 * test polls the robot with waitFor. setUp loads the default map so the robot starts at (2,6)
 * facing 0, and tearDown closes any window still open and returns the program to its start.
 */
package net.lanvomex.gui;

import static net.lanvomex.TestSupport.onEdt;
import static net.lanvomex.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import net.lanvomex.Controller;
import net.lanvomex.LanvoMex;
import net.lanvomex.ResourceManager;
import net.lanvomex.TestSupport;
import net.lanvomex.script.runtime.VisualVM;
import net.lanvomex.world.Robot;

/**
 * The remote control window, opened from the Run menu of the headless program: its buttons
 * queue commands that the Controller's timer carries out.
 */
public class RemoteControlTest {

    private Controller controller;
    private ResourceManager rm;

    @Before
    public void setUp() {
        controller = TestSupport.controller();
        rm = controller.getResourceManager();
        LanvoMex.setMap("maps/default.map");
    }

    @After
    public void tearDown() throws Exception {
        RemoteControl rc = controller.getRemoteControl();
        // The test may already have closed the window, which leaves getRemoteControl null, so only
        // a window still open is closed here.
        if (rc != null) {
            close(rc);
        }
        onEdt(() -> {
            controller.getToStartAction().actionPerformed(new ActionEvent(this, 0, null));
            // a headless stop leaves the editor locked; other tests type into it
            controller.getScriptPanel().unlock();
            return null;
        });
    }

    private void close(RemoteControl rc) throws Exception {
        onEdt(() -> {
            rc.dispatchEvent(new WindowEvent(rc, WindowEvent.WINDOW_CLOSING));
            return null;
        });
    }

    /**
     * rldKey is a command's resource key; the button text is the localized name, so the lookup
     * follows the loaded language.
     */
    private void press(RemoteControl rc, String rldKey) throws Exception {
        AbstractButton button = SwingDriver.button(rc, rm.getCommandName(rldKey));
        onEdt(() -> {
            button.doClick();
            return null;
        });
    }

    @Test
    public void buttonsDriveTheRobotAndToStartPutsItBack() throws Exception {
        onEdt(() -> controller.getExecuteAction().execute("repeat {\n forward(1)\n backward(1)\n}"));
        VisualVM running = controller.getVirtualMachine();
        // F10 in the editor: the menu bars' own F10 binding must not swallow it
        JComponent editor = controller.getScriptPanel().getTextArea();
        onEdt(() -> {
            // processKeyBindings dispatches the key through the bindings of the editor and its
            // ancestors, as Swing would for a real key press.
            SwingUtilities.processKeyBindings(new KeyEvent(editor, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0,
                    KeyEvent.VK_F10, KeyEvent.CHAR_UNDEFINED));
            return null;
        });
        RemoteControl rc = controller.getRemoteControl();
        assertNotNull(rc);
        // The loop started above is now stopped, and the VM the Controller returns afterwards is
        // in interactive mode.
        assertTrue(running.isStopped());
        assertTrue(controller.getVirtualMachine().isInteractiveMode());
        Robot robot = controller.getWorld().getRobot();

        press(rc, "MoveForward");
        // Forward from (2,6) facing 0 lowers y to 5.
        waitFor(() -> robot.getY() == 5);
        press(rc, "RotateRight");
        waitFor(() -> robot.getOrientation() == 90);
        press(rc, "PaintWhite");
        press(rc, "MoveForward");
        waitFor(() -> robot.getX() == 3);
        // Paint acts on the tile the robot stood on, so (2,5) is white after the robot has moved
        // on to (3,5).
        assertTrue(controller.getWorld().getMap().isPaintedWhite(2, 5));

        Action toStart = controller.getToStartAction();
        // The to-start button is found by its tool tip, which must equal the short description of
        // the Controller's to-start action.
        List<Component> found = SwingDriver.all(rc.getContentPane(), c -> c instanceof AbstractButton
                && toStart.getValue(Action.SHORT_DESCRIPTION).equals(((AbstractButton) c).getToolTipText()));
        onEdt(() -> {
            ((AbstractButton) found.get(0)).doClick();
            return null;
        });
        // This is checked without waiting, because going to the start puts the robot back at (2,6)
        // facing 0 at once.
        assertEquals(2, robot.getX());
        assertEquals(6, robot.getY());
        assertEquals(0, robot.getOrientation());
        // the window still drives the robot after going back to the start
        press(rc, "MoveBackward");
        waitFor(() -> robot.getY() == 7);

        close(rc);
        // Closing clears the Controller's reference to the window and leaves the VM stopped.
        assertNull(controller.getRemoteControl());
        assertTrue(controller.getVirtualMachine().isStopped());
        // F10 after closing opens a new window instead of raising the disposed one
        SwingDriver.click("RemoteControlAction");
        assertNotSame(rc, controller.getRemoteControl());
        assertTrue(controller.getRemoteControl().isShowing());
    }
}
