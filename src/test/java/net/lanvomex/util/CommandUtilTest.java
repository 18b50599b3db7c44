/*
 * Runs external commands through CommandUtil. exec with a plain array runs a start menu line
 * through the shell. The output form runs post-processing lines in order, replaces $ variables
 * from the map, writes to the text area and stops at the first nonzero exit. It then calls the
 * callback on the Swing event thread.
 */
package net.lanvomex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * External commands: the start menu's exec lines and the export post-processing.
 */
public class CommandUtilTest {

    @Test
    public void startMenuLineRunsThroughTheShell() throws Exception {
        File dir = Files.createTempDirectory("menu").toFile();
        File started = new File(dir, "started.txt");
        // the shape of the start menu's lines: "cd app && java -jar ..."
        CommandUtil.exec(new String[] {"cd " + dir.getPath() + " && echo ok > started.txt"});
        long end = System.currentTimeMillis() + 10000;
        // The loop polls for a non-empty file for up to 10 s.
        while (!started.exists() || started.length() == 0) {
            assertTrue("command did not run", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    @Test
    public void postProcessStopsAtTheFirstFailure() throws Exception {
        JTextArea out = new JTextArea();
        HashMap<String, String> vars = new HashMap<>();
        vars.put("TARGET_NAME", "Robot");
        CountDownLatch done = new CountDownLatch(1);
        // "exit 3" ends the run, so "echo never" is not run, and the SHOW_GENERATED_SOURCE line is
        // not echoed as a command.
        CommandUtil.exec(out, new String[] {"echo name=$TARGET_NAME", "SHOW_GENERATED_SOURCE", "exit 3", "echo never"},
                vars, () -> {
                    assertTrue(SwingUtilities.isEventDispatchThread());
                    done.countDown();
                });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // An empty task on the event thread lets any queued text-area updates run before the text
        // is read.
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals(3, CommandUtil.getLastExitValue());
        String text = out.getText();
        assertTrue(text, text.contains("name=Robot"));
        assertTrue(text, !text.contains("never") && !text.contains("> SHOW_GENERATED_SOURCE"));
    }
}
