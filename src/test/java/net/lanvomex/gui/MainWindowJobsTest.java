/*
 * Drives main-window actions of the shared headless Controller through its menu items and checks
 * what each one does. It checks the info frame's title, header icon, three tabs and OK button; the
 * sound toggle's mute flag and check mark; the run panel slider's time dilatation while a script
 * runs; and that the help and map editor URLs name files under the application directory. Where
 * the headless program lacks the piece under test, a test puts one in by reflection (a SoundTheme,
 * a real Monitor). It then restores the old value in finally, so later tests see the program as
 * before.
 */
package net.lanvomex.gui;

import static net.lanvomex.TestSupport.onEdt;
import static net.lanvomex.TestSupport.waitFor;
import static net.lanvomex.gui.SwingDriver.all;
import static net.lanvomex.gui.SwingDriver.button;
import static net.lanvomex.gui.SwingDriver.click;
import static net.lanvomex.gui.SwingDriver.find;
import static net.lanvomex.gui.SwingDriver.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.ActionEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;

import org.junit.Test;

import net.lanvomex.Controller;
import net.lanvomex.ResourceManager;
import net.lanvomex.TestSupport;
import net.lanvomex.sound.SoundTheme;

/**
 * Main-window jobs without a frame of their own: info, the sound toggle, the speed slider, and the
 * pages help and the map editor hand to the browser.
 */
public class MainWindowJobsTest {

    private final Controller c = TestSupport.controller();
    private final ResourceManager rm = c.getResourceManager();

    @Test
    public void infoOpensTheAboutFrameAndOkClosesIt() throws Exception {
        click("InfoAction");
        InfoFrame info = window(InfoFrame.class);
        try {
            assertEquals(rm.getLabel("info.InfoTitle"), info.getTitle());
            assertTrue(find(info, JLabel.class).getIcon().getIconWidth() > 0); // the RoboInfo header
            JTabbedPane tabs = find(info, JTabbedPane.class);
            assertEquals(3, tabs.getTabCount());
            // The third HtmlPanel under the tabs is taken as the system page, and its text must
            // name the working directory.
            HtmlPanel system = (HtmlPanel) all(tabs, HtmlPanel.class::isInstance).get(2);
            assertTrue(system.getText().contains(System.getProperty("user.dir")));
            // OK is clicked on the event thread, and onEdt returns only after that, so the frame's
            // state can be read right away.
            onEdt(() -> button(info, rm.getLabel("common.OK")).doClick());
            // isDisplayable turns false only after dispose, so OK must dispose the frame, not
            // merely hide it.
            assertFalse(info.isDisplayable());
        } finally {
            // Disposing again in finally closes the frame even when an assertion failed before OK
            // was clicked.
            onEdt(info::dispose);
        }
    }

    @Test
    public void soundToggleMutesAndUnmutesTheTheme() throws Exception {
        // the headless program loads no theme; give it one as the desktop start does
        Field themeField = ResourceManager.class.getDeclaredField("soundTheme");
        themeField.setAccessible(true);
        Object oldTheme = themeField.get(rm);
        SoundTheme theme = new SoundTheme();
        themeField.set(rm, theme);
        Field muted = SoundTheme.class.getDeclaredField("muted");
        muted.setAccessible(true);
        // The check box is picked by the identity of its action, so it is the menu item bound to
        // the same ToggleSoundAction instance that click runs.
        JCheckBoxMenuItem item = (JCheckBoxMenuItem) all(c.getFrame().getJMenuBar(),
                x -> x instanceof JCheckBoxMenuItem && ((JCheckBoxMenuItem) x).getAction() == SwingDriver.action("ToggleSoundAction")).get(0);
        try {
            // The theme starts unmuted with the item ticked: the first click must set muted and
            // untick the item, and the second click reverses both.
            click("ToggleSoundAction");
            assertTrue(muted.getBoolean(theme));
            assertFalse(item.isSelected());
            click("ToggleSoundAction");
            assertFalse(muted.getBoolean(theme));
            assertTrue(item.isSelected());
        } finally {
            // If the test stopped while muted, one more click unmutes it and ticks the item before
            // the old theme goes back.
            if (!item.isSelected()) {
                click("ToggleSoundAction");
            }
            themeField.set(rm, oldTheme);
        }
    }

    @Test
    public void speedSliderSetsTheDilatationTheRunUses() throws Exception {
        JSlider slider = find(c.getRunPanel(), JSlider.class);
        int oldSpeed = slider.getValue();
        Field monitorField = Controller.class.getDeclaredField("monitor");
        monitorField.setAccessible(true);
        Object dummy = monitorField.get(c);
        // the headless DummyMonitor ignores the dilatation; the desktop program's Monitor keeps it
        Monitor monitor = onEdt(() -> new Monitor(c.getWorld(), rm.getSkin()));
        monitorField.set(c, monitor);
        try {
            onEdt(() -> {
                // The slider is set and the run starts in one event-thread task; the script loops
                // forever, so the run is still going when the slider moves again below.
                slider.setValue(500);
                return c.getExecuteAction().execute("repeat {\n right\n}");
            });
            // The dilatation reaches the Monitor asynchronously, so waitFor polls until it equals
            // the value expected for slider 500, within 1e-9 because it is a double.
            waitFor(() -> Math.abs(monitor.getTimeDilatation() - 25.2) < 1e-9);
            // moved while the program runs
            onEdt(() -> {
                slider.setValue(1000);
                return null;
            });
            waitFor(() -> Math.abs(monitor.getTimeDilatation() - 100.2) < 1e-9);
        } finally {
            onEdt(() -> {
                // Back to start ends the endless run; then the editor is unlocked, and the old
                // slider value and the DummyMonitor are put back.
                c.getToStartAction().actionPerformed(new ActionEvent(this, 0, null));
                c.getScriptPanel().unlock();
                slider.setValue(oldSpeed);
                monitorField.set(c, dummy);
                return null;
            });
        }
    }

    @Test
    public void helpAndMapEditorPagesAreFilesInApp() throws Exception {
        // HelpAction and MapEditorAction hand these URLs to BrowserLaunch.openURL unchanged
        String app = new File(ResourceManager.APP_DIR).getCanonicalPath() + File.separator;
        for (String url : new String[] {"getHelpURL", "getMapEditorURL"}) {
            Method m = ResourceManager.class.getDeclaredMethod(url);
            m.setAccessible(true);
            // new File(URI) accepts only file URIs and throws for any other scheme, so such a URL
            // fails the test here.
            File page = new File(new URI((String) m.invoke(rm)));
            assertTrue(page.toString(), page.isFile());
            // Canonical paths resolve ".." and links before the prefix check, so a URL that climbs
            // out of the directory is caught.
            assertTrue(page.toString(), page.getCanonicalPath().startsWith(app));
        }
    }
}
