/*
 * Translates scripts between English and Dutch keywords with Translator and drives the Translator
 * window's folder tabs through SwingDriver on the event dispatch thread. It also anonymizes a
 * Dutch script with Anonymizer. Translating and compiling can change the active robot language on
 * the shared ResourceManager, so restoreLanguage resets it after each test. The image export
 * borrows the application's ScriptPanel. That test therefore saves the panel's split-pane side,
 * font, border, text and modified flag first, and puts them back in a finally block.
 */
package net.lanvomex.script.compile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.Border;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import net.lanvomex.ResourceManager;
import net.lanvomex.TestSupport;
import net.lanvomex.Translator;
import net.lanvomex.gui.ScriptPanel;
import net.lanvomex.gui.SwingDriver;

/**
 * Swapping a script's keywords between robot languages, and anonymizing it.
 */
public class TranslateTest {

    /**
     * Taken once from the controller before any test; used to switch the robot language and to
     * read the configured one.
     */
    private static ResourceManager rm;

    @BeforeClass
    public static void start() {
        rm = TestSupport.controller().getResourceManager();
    }

    /** Both jobs may switch the active robot language; put the configured one back. */
    @After
    public void restoreLanguage() {
        // Resets to the language of the configured locale, whatever setRLD a test called.
        rm.setRLD(rm.getRLDLocale().getLanguage());
    }

    @Test
    public void roundTripThroughDutch() throws Exception {
        String en = RoboCompiler5Test.EXAMPLE3 + "\n";
        // Keywords swap to their Dutch forms, while names like count and operators like & and ~
        // stay as written, as the checks below show.
        String nl = Translator.translate(en, "en", "nl");
        assertTrue(nl, nl.contains("herhaalZolang(count < 10) {"));
        assertTrue(nl, nl.contains("} anders als (count > 7 en niet (count == 9)) {"));
        assertTrue(nl, nl.contains("als (voorIsVrij & ~rechtsIsWit) {"));
        // comments are copied untouched, keywords in them too
        assertTrue(nl, nl.startsWith("# Example 3: if / else if / else, repeatWhile, break and boolean logic\n"));
        // Translating back must reproduce the English text exactly, newline included, so
        // translation changes keywords only and keeps spacing and comments.
        assertEquals(en, Translator.translate(nl, "nl", "en"));
        // The Dutch text is compiled only after the robot language is switched to Dutch;
        // restoreLanguage switches it back.
        rm.setRLD("nl");
        assertNotNull(new RoboCompiler5(nl, true).compile());
    }

    /** A new folder holding one script, a.robo. */
    private static File scriptFolder() throws IOException {
        // A fresh temporary directory on each call, so the tests never share script files.
        File dir = Files.createTempDirectory("scripts").toFile();
        Files.writeString(new File(dir, "a.robo").toPath(), "forward(1)\n");
        return dir;
    }

    /** Opens the translator tool, fills in a tab's two folder fields, presses its button and returns the tab's status. */
    private static String runToolTab(String tab, String button, String src, String dst) throws Exception {
        // The tool window is built and driven on the event dispatch thread, and is disposed in
        // finally even when a lookup or click throws.
        return TestSupport.onEdt(() -> {
            Translator tool = new Translator();
            try {
                JTabbedPane tabs = SwingDriver.find(tool.getContentPane(), JTabbedPane.class);
                // The tab is found by its visible title, so renaming a tab breaks this lookup.
                Container panel = (Container) tabs.getComponentAt(tabs.indexOfTab(tab));
                // The first text field is filled with the source folder and the second with the
                // destination, in the order all returns them.
                List<Component> fields = SwingDriver.all(panel, c -> c instanceof JTextField);
                ((JTextField) fields.get(0)).setText(src);
                ((JTextField) fields.get(1)).setText(dst);
                SwingDriver.button(panel, button).doClick();
                // The tab's text area holds the status report the callers search.
                return SwingDriver.find(panel, JTextArea.class).getText();
            } finally {
                tool.dispose();
            }
        });
    }

    @Test
    public void toolTabsReportAMissingSourceFolder() throws Exception {
        // The destination is left empty; only the report about the missing source folder is
        // checked.
        String status = runToolTab("Entire script folder", "Go!", "no-such-folder", "");
        assertTrue(status, status.contains("No script folder no-such-folder"));
        status = runToolTab("Export script images", "Yo!", "no-such-folder", "");
        assertTrue(status, status.contains("No script folder no-such-folder"));
    }

    @Test
    public void folderTabReportsAScriptItCouldNotWrite() throws Exception {
        File src = scriptFolder();
        // The destination is a subfolder that was never created, so a.robo cannot be written there
        // and the status must not claim it was translated.
        String status = runToolTab("Entire script folder", "Go!", src.getPath(), new File(src, "missing").getPath());
        assertFalse(status, status.contains("Translated"));
    }

    @Test
    public void imageTabWritesIntoTheDestinationFolder() throws Exception {
        File dst = Files.createTempDirectory("images").toFile();
        // the export borrows the editor and zooms it; it goes back afterwards
        ScriptPanel panel = TestSupport.controller().getScriptPanel();
        // The panel sits in a split pane; which side it was on is recorded so it can go back to
        // the same side.
        JSplitPane split = (JSplitPane) panel.getParent();
        boolean left = split.getLeftComponent() == panel;
        Font font = panel.getTextArea().getFont();
        Border border = panel.getBorder();
        String text = TestSupport.onEdt(() -> panel.getText());
        boolean modified = panel.isModified();
        try {
            runToolTab("Export script images", "Yo!", scriptFolder().getPath(), dst.getPath());
        } finally {
            // Restores every saved setting even when the export throws, so the panel is left as it
            // was. The scroll-bar policies are not saved; they are set back to as-needed.
            TestSupport.onEdt(() -> {
                if (left) {
                    split.setLeftComponent(panel);
                } else {
                    split.setRightComponent(panel);
                }
                panel.getTextArea().setFont(font);
                panel.setBorder(border);
                panel.getScrollPane().setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
                panel.getScrollPane().setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
                panel.setText(text);
                panel.setModified(modified);
            });
        }
        // The image is named after the script file plus .jpg, so a.robo becomes a.robo.jpg.
        assertTrue(new File(dst, "a.robo.jpg").isFile());
    }

    @Test
    public void anonymizedDutchScriptIsEnglishAndCompiles() throws Exception {
        // Stappen and stappen, and Draai and draai, differ only in case and must map to the same
        // anonymous name.
        String src = "# mijn script\nStappen = 3\nherhaal(stappen) {\n    vooruit(stappen)   # lopen\n}\n"
                + "procedure Draai(n) {\n    links(n)\n}\ndraai(2)";
        String anonymous = new Anonymizer().anonymize(src);
        // Names are numbered in order of first appearance: stappen becomes v0, draai v1 and its
        // parameter n v2. Comment text turns into "...", and the Dutch keywords come out in
        // English.
        assertEquals("# ...\nv0 = 3\nrepeat(v0) {\n    forward(v0)   # ...\n}\n"
                + "procedure v1(v2) {\n    left(v2)\n}\nv1(2)", anonymous);
        // The anonymized text uses English keywords, so the robot language is set to English
        // before compiling it.
        rm.setRLD("en");
        assertNotNull(new RoboCompiler5(anonymous, true).compile());
    }
}
