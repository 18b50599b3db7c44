/*
 * Tests the editor of the main window through its actions: undo and redo, the clipboard actions
 * and their enabled states, the Insert code menu and keyword colouring, and the find and replace
 * frames with find next. Actions run on the event thread through SwingDriver.run or click. Each
 * assertion then reads the editor's text or selection start. The editor is reset after each test,
 * so the next test starts from an empty text.
 */
package net.lanvomex.gui;

import static net.lanvomex.gui.SwingDriver.all;
import static net.lanvomex.gui.SwingDriver.button;
import static net.lanvomex.gui.SwingDriver.click;
import static net.lanvomex.TestSupport.onEdt;
import static net.lanvomex.gui.SwingDriver.run;
import static net.lanvomex.gui.SwingDriver.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Test;

import net.lanvomex.Controller;
import net.lanvomex.ResourceManager;
import net.lanvomex.TestSupport;

/**
 * The Edit menu jobs on the editor of the main window: undo and redo through the Controller's
 * UndoManager, cut, copy, paste and select all, the Insert code menu with the keyword colouring,
 * and find, find next and replace through FindFrame and ReplaceFrame.
 */
public class ScriptPanelTest {

    private final Controller c = TestSupport.controller();
    private final ScriptPanel sp = c.getScriptPanel();
    private final ResourceManager rm = c.getResourceManager();

    @After
    public void clear() throws Exception {
        onEdt(() -> sp.reset());
    }

    @Test
    public void undoRedoAndClipboardActions() throws Exception {
        onEdt(() -> sp.reset());
        // After reset the undo history is empty, so undo starts disabled.
        assertFalse(sp.getUndoAction().isEnabled());
        onEdt(() -> sp.getTextArea().insert("abc", 0));
        // An empty task on the event thread lets the events queued by the insert run before the
        // enabled state is read.
        onEdt(() -> { });
        assertTrue(sp.getUndoAction().isEnabled());
        run(sp.getUndoAction());
        assertEquals("", sp.getText());
        run(sp.getRedoAction());
        assertEquals("abc", sp.getText());

        // Cut and copy need a selection: they are off before select all and on after it, and copy
        // is off again once the cut has removed the selection.
        assertFalse(sp.getCutAction().isEnabled());
        run(sp.getSelectAllAction());
        assertTrue(sp.getCutAction().isEnabled() && sp.getCopyAction().isEnabled());
        run(sp.getCutAction());
        assertEquals("", sp.getText());
        assertFalse(sp.getCopyAction().isEnabled());
        run(sp.getPasteAction());
        run(sp.getPasteAction());
        // The clipboard keeps the cut text, so two pastes give "abc" twice.
        assertEquals("abcabc", sp.getText());
    }

    @Test
    public void insertCodeMenuInsertsTheLocalizedCommandAndItIsColoured() throws Exception {
        String forward = rm.getCommandName("MoveForward");
        // This collects menu items whose action is an InsertAction and whose text starts with the
        // localized forward command.
        List<Component> items = all(c.getFrame().getJMenuBar(),
                x -> x instanceof JMenuItem && ((JMenuItem) x).getAction() instanceof Controller.InsertAction
                        && ((JMenuItem) x).getText().startsWith(forward));
        assertFalse(items.isEmpty());
        onEdt(() -> sp.setText("# end"));
        run(((JMenuItem) items.get(0)).getAction());
        // The item's text goes in at the caret, ahead of the existing text, and is followed by a
        // newline.
        assertEquals(((JMenuItem) items.get(0)).getText() + "\n# end", sp.getText());

        onEdt(() -> sp.updateHighLightPatterns());
        HighLightTextPane pane = (HighLightTextPane) sp.getTextArea();
        // the comment style comes first and the keyword styles follow
        assertTrue(pane.getPatternStyles().stream().skip(1).anyMatch(s -> s.pattern.matcher(forward.toUpperCase()).matches()));
        // No keyword pattern finds the name glued to a preceding letter, so only whole words are
        // coloured.
        assertFalse(pane.getPatternStyles().stream().skip(1).anyMatch(s -> s.pattern.matcher("x" + forward).find()));
    }

    @Test
    public void findFindNextAndReplace() throws Exception {
        onEdt(() -> sp.setText("Red red\nred"));
        click("FindAction");
        FindFrame find = window(FindFrame.class);
        try {
            // The first text field of the find frame is the search field.
            JTextField field = all(find, x -> x instanceof JTextField).stream().map(x -> (JTextField) x).findFirst().get();
            // Enter takes the ticked options, as the Find button does: "d.r" as a regular expression
            onEdt(() -> {
                button(find, rm.getLabel("find.FindUseRegex")).setSelected(true);
                field.setText("d.r");
                field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_ENTER, '\n'));
            });
            // In "Red red\nred" the regular expression d.r first matches "d r" at index 2.
            assertEquals(2, sp.getTextArea().getSelectionStart());
            onEdt(() -> {
                sp.getTextArea().setCaretPosition(1);
                field.setText("red");
                // Enter in the search field finds (its key listener)
                field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_ENTER, '\n'));
            });
            // The search starts at caret 1, so it skips the match at 0 and selects the "red" at 4.
            assertEquals(4, sp.getTextArea().getSelectionStart());
            click("FindNextAction");
            // Find next continues after the selection to the "red" at 8.
            assertEquals(8, sp.getTextArea().getSelectionStart());
            click("FindNextAction"); // wraps to the top
            // The match at 0 is "Red", which shows that the search ignores case.
            assertEquals(0, sp.getTextArea().getSelectionStart());
        } finally {
            onEdt(find::dispose);
        }

        click("ReplaceAction");
        ReplaceFrame replace = window(ReplaceFrame.class);
        try {
            // The first text field holds the search text and the second holds the replacement.
            List<Component> fields = all(replace, x -> x instanceof JTextField);
            onEdt(() -> {
                ((JTextField) fields.get(0)).setText("red");
                ((JTextField) fields.get(1)).setText("$1");
                button(replace, rm.getLabel("replace.ReplaceButton")).doClick();
            });
            // the selected "Red" is a match: replaced literally, then the next one is selected
            assertEquals("$1 red\nred", sp.getText());
            // "$1" takes two characters and the space one more, so the next "red" starts at index
            // 3.
            assertEquals(3, sp.getTextArea().getSelectionStart());
            onEdt(() -> button(replace, rm.getLabel("replace.ReplaceAllButton")).doClick());
            // Replace all replaces every remaining match and again inserts "$1" as plain text
            // rather than as a group reference.
            assertEquals("$1 $1\n$1", sp.getText());
        } finally {
            // The frame is disposed in finally so it does not stay open after a failed assertion.
            onEdt(replace::dispose);
        }
    }
}
