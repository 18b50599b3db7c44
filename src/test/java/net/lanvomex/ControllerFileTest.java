/*
 * Every test works on the one headless Controller from TestSupport, so the script panel, current
 * file, map and robot language carry over between tests, and each test puts back in finally what
 * later tests read. Actions run by name through SwingDriver.click. A modal dialog the action opens
 * is handled by answer, which is called before the click so its handler is already waiting when
 * the dialog appears.
 */
package net.lanvomex;

import static net.lanvomex.gui.SwingDriver.answer;
import static net.lanvomex.gui.SwingDriver.click;
import static net.lanvomex.gui.SwingDriver.find;
import static net.lanvomex.TestSupport.onEdt;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import net.lanvomex.gui.LanguageComboBox;
import net.lanvomex.gui.ScriptPanel;
import net.lanvomex.gui.SwingDriver;

/**
 * The File menu jobs of the main window, run through the Controller's own actions with their
 * dialogs answered: new, open and save of .robo (UTF-8) and .irobo (UTF-16) scripts, Cancel in the
 * unsaved prompt, save map as .map and .dae, and translate.
 */
public class ControllerFileTest {

    /**
     * A fresh folder per test, deleted afterwards, so written scripts and maps stay out of the
     * application folder.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * These initialisers run for each test instance, but controller() returns the same Controller
     * every time.
     */
    private final Controller c = TestSupport.controller();
    private final ScriptPanel sp = c.getScriptPanel();
    private final ResourceManager rm = c.getResourceManager();

    @Test
    public void newOpenSaveRoundTripKeepsEachFormatsCharset() throws Exception {
        // The umlaut, ß and check mark decode differently in UTF-8 and UTF-16, so reading with the
        // wrong charset would change the text; the command name comes from the current robot
        // language.
        String text = "# Grüße ✓\n" + rm.getCommandName("MoveForward") + "(1)\n";
        // Each pair is a file name and the charset its bytes are written in; the suffix alone must
        // lead open and save to that charset.
        for (String[] kind : new String[][] {{"a.robo", "UTF-8"}, {"b.irobo", "UTF-16"}}) {
            File f = tmp.newFile(kind[0]);
            Files.write(f.toPath(), text.getBytes(kind[1]));
            onEdt(() -> c.getOpenScriptAction().openFile(f));
            assertEquals(text, sp.getText());
            assertEquals(f, c.getCurrentFile());
            assertFalse(sp.isModified());

            // Editing through the text area is what marks the panel modified; setText would not
            // show that path.
            onEdt(() -> sp.getTextArea().insert("x\n", 0));
            assertTrue(sp.isModified());
            // With the current file set, Save writes to it without a chooser; decoding the bytes
            // with kind[1] checks the charset was kept.
            click("SaveAction");
            assertEquals("x\n" + text, new String(Files.readAllBytes(f.toPath()), kind[1]));
            assertFalse(sp.isModified());
            onEdt(() -> c.getOpenScriptAction().openFile(f));
            assertEquals("x\n" + text, sp.getText());
        }
        // The last script was just saved, so New does not prompt; it empties the panel and forgets
        // the file.
        click("NewScriptAction");
        assertEquals("", sp.getText());
        assertNull(c.getCurrentFile());
    }

    @Test
    public void cancelInUnsavedPromptKeepsTheScript() throws Exception {
        // The panel now holds unsaved text, so both New and Open must raise the unsaved prompt.
        onEdt(() -> {
            sp.reset();
            sp.setText("keep me");
        });
        // a dropped file: Open would read it at once, without a chooser
        File dropped = tmp.newFile("dropped.robo");
        c.getOpenScriptAction().preselectedFile = dropped;
        try {
            for (String action : new String[] {"NewScriptAction", "OpenScriptAction"}) {
                // The answering thread sets the option on the prompt; join waits up to 5 s for it
                // before the text is checked.
                Thread t = answer(d -> find(d, JOptionPane.class).setValue(JOptionPane.CANCEL_OPTION));
                click(action);
                t.join(5000);
                assertEquals("keep me", sp.getText());
                // closing the prompt (Escape or its close box) cancels as well
                t = answer(d -> find(d, JOptionPane.class).setValue(JOptionPane.CLOSED_OPTION));
                click(action);
                t.join(5000);
                assertEquals("keep me", sp.getText());
            }
        } finally {
            // Cleared so later Open clicks show the chooser again, and marked unmodified so later
            // New and Open do not prompt.
            c.getOpenScriptAction().preselectedFile = null;
            sp.setModified(false);
        }
    }

    @Test
    public void saveMapAsMapAndDae() throws Exception {
        File map = new File(tmp.getRoot(), "saved");
        // The chosen name has no suffix; picking the .map filter makes the action write saved.map.
        answer(d -> choose(find(d, JFileChooser.class), "map", map));
        click("SaveMapAsAction");
        File written = new File(tmp.getRoot(), "saved.map");
        String text = new String(Files.readAllBytes(written.toPath()), StandardCharsets.UTF_8);
        assertEquals(c.getWorld().getMap().toMapString(), text);
        assertTrue(c.getOpenMapAction().openMap(written));

        // Two dialogs in order: the chooser with the .dae filter, then the prompt asking what to
        // export, answered with the walls entry and OK.
        answer(d -> choose(find(d, JFileChooser.class), "dae", map),
                d -> {
                    JOptionPane pane = find(d, JOptionPane.class);
                    pane.setInputValue(rm.getLabel("mapexport.walls"));
                    pane.setValue(JOptionPane.OK_OPTION);
                });
        click("SaveMapAsAction");
        String dae = new String(Files.readAllBytes(new File(tmp.getRoot(), "saved.dae").toPath()), StandardCharsets.UTF_8);
        assertTrue(dae, dae.contains("COLLADA"));
    }

    /**
     * When several filter descriptions contain the suffix the last one wins; with none the default
     * filter stays. approveSelection closes the chooser as if confirmed.
     */
    private static void choose(JFileChooser chooser, String suffix, File file) {
        for (FileFilter filter : chooser.getChoosableFileFilters()) {
            if (filter.getDescription().contains("." + suffix)) {
                chooser.setFileFilter(filter);
            }
        }
        chooser.setSelectedFile(file);
        chooser.approveSelection();
    }

    @Test
    public void translateOffersScriptLanguagesAndRewritesKeywords() throws Exception {
        String en = rm.getCommandName("MoveForward", "en");
        String nl = rm.getCommandName("MoveForward", "nl");
        assertNotEquals(en, nl);
        // The English word also appears in a comment line, which the expected result keeps in
        // English.
        onEdt(() -> sp.setText(en + "(2)\n# " + en));
        List<Locale> offered = new ArrayList<Locale>();
        answer(d -> {
            // The translate dialog holds two language boxes; the second is the target, so each of
            // its locales is recorded and nl selected.
            List<java.awt.Component> boxes = SwingDriver.all(d, x -> x instanceof LanguageComboBox);
            LanguageComboBox to = (LanguageComboBox) boxes.get(1);
            for (int i = 0; i < to.getItemCount(); i++) {
                offered.add(to.getItemAt(i));
                if (to.getItemAt(i).getLanguage().equals("nl")) {
                    to.setSelectedIndex(i);
                }
            }
            find(d, JOptionPane.class).setValue(JOptionPane.OK_OPTION);
        });
        try {
            click("TranslateAction");
            assertArrayEquals(rm.getSupportedRLDLocales(), offered.toArray());
            assertEquals(nl + "(2)\n# " + en, sp.getText());
        } finally {
            // English robot language and an empty panel are restored, which later tests' command
            // names rely on.
            rm.setRLD("en");
            onEdt(() -> sp.reset());
        }
    }
}
