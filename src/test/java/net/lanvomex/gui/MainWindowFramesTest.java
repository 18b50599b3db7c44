/*
 * Each test clicks a main-window action, takes the frame it opens through SwingDriver.window,
 * presses buttons in it on the event thread and checks the effect on the shared Controller. Frames
 * are disposed in finally, and the script, map, preferences file and editor colours are put back
 * for later tests.
 */
package net.lanvomex.gui;

import static net.lanvomex.gui.SwingDriver.button;
import static net.lanvomex.gui.SwingDriver.click;
import static net.lanvomex.gui.SwingDriver.find;
import static net.lanvomex.TestSupport.onEdt;
import static net.lanvomex.gui.SwingDriver.sleep;
import static net.lanvomex.gui.SwingDriver.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JProgressBar;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.Test;

import net.lanvomex.Controller;
import net.lanvomex.ResourceManager;
import net.lanvomex.TestSupport;
import net.lanvomex.world.TileMap;

/**
 * The jobs of the main window that open their own frame: export through the template, generate
 * map with each generator's options form, and settings saved and applied.
 */
public class MainWindowFramesTest {

    private final Controller c = TestSupport.controller();
    private final ScriptPanel sp = c.getScriptPanel();
    private final ResourceManager rm = c.getResourceManager();

    @Test
    public void exportThroughTheTemplateShowsTheGeneratedSource() throws Exception {
        // A one-line script in the current robot language gives the exporter something to turn
        // into source.
        onEdt(() -> sp.setText(rm.getCommandName("MoveForward") + "(1)\n"));
        click("ExportAction");
        ExportFrame frame = window(ExportFrame.class);
        try {
            sleep(500); // the options form is built on the event queue
            onEdt(() -> button(frame, rm.getLabel("common.OK")).doClick());
            JProgressBar progress = find(frame, JProgressBar.class);
            // Polls at most 100 times 100 ms, about 10 s, until the bar paints its string, taken
            // as the end of the export.
            for (int i = 0; i < 100 && !progress.isStringPainted(); i++) {
                sleep(100);
            }
            assertEquals("DONE", progress.getString());
            String out = find(frame, JTextArea.class).getText();
            assertTrue(out, out.contains("class RobotScript"));
        } finally {
            onEdt(() -> sp.reset());
            onEdt(frame::dispose);
        }
    }

    @Test
    public void generateMapOpensTheMapOfEachGenerator() throws Exception {
        click("GenerateMapAction");
        GenerateMapFrame frame = window(GenerateMapFrame.class);
        try {
            JComboBox<?> box = find(frame, JComboBox.class);
            // For every generator in the box, OK must install a different map object;
            // assertNotSame compares identity, and its message names the generator.
            for (int i = 0; i < box.getItemCount(); i++) {
                TileMap before = c.getWorld().getMap();
                final int ix = i;
                onEdt(() -> box.setSelectedIndex(ix));
                onEdt(() -> button(frame, rm.getLabel("common.OK")).doClick());
                assertNotSame(box.getItemAt(i).toString(), before, c.getWorld().getMap());
            }
            // Escape applies the frame's close operation, hide, so the frame is kept for reopening
            AbstractButton ok = button(frame, rm.getLabel("common.OK"));
            // The key event, sourced from the OK button, goes through the frame's key bindings as
            // a real Escape would.
            onEdt(() -> SwingUtilities.processKeyBindings(new KeyEvent(ok, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED)));
            assertFalse(frame.isVisible());
            // Still displayable means hidden, not disposed.
            assertTrue(frame.isDisplayable());
        } finally {
            onEdt(frame::dispose);
            // Reopens default.map so later tests start on the map the program loads at start.
            assertTrue(c.getOpenMapAction().openMap(new File(rm.getMapsDir(), "default.map")));
        }
    }

    @Test
    public void settingsAreSavedAndApplied() throws Exception {
        File prefs = new File(ResourceManager.APP_DIR, "misc/Preferences.properties");
        // The exact file bytes are kept so the file can be written back as it was, whatever
        // savePreferences writes.
        byte[] saved = Files.readAllBytes(prefs.toPath());
        HashMap<String, String> old = new HashMap<String, String>();
        // The old values restore the in-memory preferences, which the file write alone would not
        // change.
        old.put("ScriptTextColor", rm.getPreference("ScriptTextColor"));
        old.put("ScriptBackgroundColor", rm.getPreference("ScriptBackgroundColor"));
        Color oldText = sp.getTextColor();
        Color oldBack = sp.getTextArea().getBackground();
        click("SettingsAction");
        SettingsPanel settings = window(SettingsPanel.class);
        try {
            assertEquals(4, find(settings, JTabbedPane.class).getTabCount());
            // the editor tab's theme box: entry 6 is "Retro Console", green on black
            JComboBox<?> themes = SwingDriver.all(settings, x -> x instanceof JComboBox
                    && ((JComboBox<?>) x).getItemCount() > 6 && ((JComboBox<?>) x).getItemAt(0) == null)
                    .stream().map(x -> (JComboBox<?>) x).findFirst().get();
            // Selecting entry 6 only changes the form; OK applies and saves it.
            onEdt(() -> themes.setSelectedIndex(6));
            onEdt(() -> button(settings, rm.getLabel("common.OK")).doClick());
            // Colours are stored as six hex digits without a leading sign.
            assertEquals("99FF00", rm.getPreference("ScriptTextColor"));
            assertEquals("000000", rm.getPreference("ScriptBackgroundColor"));
            assertEquals(new Color(0x99FF00), sp.getTextColor());
            assertEquals(new Color(0x99FF00), sp.getTextArea().getForeground());
            assertEquals(Color.BLACK, sp.getTextArea().getBackground());
            // Properties files are read as ISO-8859-1, so the saved line is searched in that
            // charset.
            assertTrue(new String(Files.readAllBytes(prefs.toPath()), "ISO-8859-1").contains("ScriptTextColor=99FF00"));
        } finally {
            onEdt(settings::dispose);
            // savePreferences rewrites the file, so the saved bytes must be written after it; the
            // other order would leave the rewritten file.
            rm.savePreferences(old);
            Files.write(prefs.toPath(), saved);
            onEdt(() -> {
                // The panel's colours are set back to the values read before the settings were
                // opened.
                sp.setTextColor(oldText);
                sp.setBackgroundColor(oldBack);
            });
        }
    }
}
