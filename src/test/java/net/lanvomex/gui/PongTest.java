package net.lanvomex.gui;

import static net.lanvomex.TestSupport.onEdt;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.awt.Frame;
import java.awt.event.WindowEvent;

import org.junit.Test;

import net.lanvomex.Controller;
import net.lanvomex.TestSupport;

/**
 * The script "pong" opens the Pong game inside the running program.
 */
public class PongTest {

    private static Frame pong() {
        for (Frame f : Frame.getFrames()) {
            if ("Pong".equals(f.getTitle()) && f.isShowing()) {
                return f;
            }
        }
        return null;
    }

    @Test
    public void pongScriptOpensTheGameAndClosingItKeepsTheProgram() throws Exception {
        Controller controller = TestSupport.controller();
        onEdt(() -> controller.getExecuteAction().execute("pong"));
        Frame pong = pong();
        assertNotNull(pong);
        onEdt(() -> {
            pong.dispatchEvent(new WindowEvent(pong, WindowEvent.WINDOW_CLOSING));
            return null;
        });
        // an exit on close would have ended this JVM before here
        assertFalse(pong.isDisplayable());
    }
}
