/*
 * Each test first makes sure the program has started, then checks one start-up job, and undoes
 * JVM-wide changes such as system properties or the static controller field in finally.
 */
package net.lanvomex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;

import javax.swing.JFrame;

import org.junit.Test;

import net.lanvomex.gui.LanguageComboBox;
import net.lanvomex.util.GuiUtil;
import net.lanvomex.util.logic.CommandLineLogic;
import net.lanvomex.util.logic.Logic;

/**
 * Start-up jobs: -language=nl, the update check against the version-page stand-in (reached
 * through the standard http proxy settings), and the start menu's centring, which runs without a
 * Controller.
 */
public class StartupTest {

    @Test
    public void languageNlGivesDutchLabelsAndKeywords() {
        TestSupport.controller();
        Logic logic = CommandLineLogic.addAll(new Logic(), new String[] {"-headless", "-local", "-language=nl"});
        // A separate ResourceManager built from the parsed arguments, so the shared Controller
        // keeps its language.
        ResourceManager nl = new ResourceManager(null, logic);
        assertEquals("nl", nl.getCurrentLocale().getLanguage());
        assertEquals("Bestand", nl.getLabel("menu.File"));
        // Without a language argument the current robot language is used, so it must equal the
        // explicit nl name.
        assertEquals(nl.getCommandName("MoveForward", "nl"), nl.getCommandName("MoveForward"));
        LanguageComboBox box = new LanguageComboBox(nl.getSupportedLocales(), nl.getCurrentLocale());
        assertEquals("nl", box.getSelectedLanguage());
    }

    @Test
    public void updateCheckReadsTheVersionPage() throws Exception {
        TestSupport.controller();
        int port;
        // Port 0 lets the system pick a free port; the socket is closed again so the page process
        // can bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // The Java launcher runs the page from source with port and version; merging stderr means
        // a failed start also ends the readLine wait.
        Process page = new ProcessBuilder("java", "../stubs/version-page/VersionPage.java", "" + port, "9.5")
                .redirectErrorStream(true).start();
        try {
            // it prints one line once it listens
            new BufferedReader(new InputStreamReader(page.getInputStream())).readLine();
            // Pointing the http proxy at the page sends the checker's request there whatever host
            // it names.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", "" + port);
            double latest = VersionChecker.getLatestVersion();
            assertEquals(9.5, latest, 0.0);
            assertTrue(latest > ApplicationInfo.VERSION);
            // Once the page process has ended nothing listens on the port, so the second check
            // gets no answer.
            page.destroy();
            page.waitFor();
            // no answer: NaN, which start-up treats as no newer version
            assertTrue(Double.isNaN(VersionChecker.getLatestVersion()));
        } finally {
            // Destroying again covers failures before the first destroy; clearing the proxy keeps
            // later HTTP direct.
            page.destroy();
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    @Test
    public void startMenuCentresWithoutAController() throws Exception {
        TestSupport.controller();
        // The static instance is cleared by reflection so centring runs as before a Controller
        // exists, and restored afterwards.
        Field instance = Controller.class.getDeclaredField("thisController");
        instance.setAccessible(true);
        Object controller = instance.get(null);
        instance.set(null, null);
        try {
            JFrame menu = new JFrame();
            menu.setSize(400, 500);
            GuiUtil.center(menu);
            Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
            // Half the screen minus half the window: on 1920 x 1080 that is x = 960 - 200 = 760, y
            // = 540 - 250 = 290.
            assertEquals(d.width / 2 - 200, menu.getX());
            assertEquals(d.height / 2 - 250, menu.getY());
            menu.dispose();
        } finally {
            instance.set(null, controller);
        }
    }
}
