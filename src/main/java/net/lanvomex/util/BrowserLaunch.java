package net.lanvomex.util;

import java.awt.Desktop;
import java.net.URI;

/**
 * Opens a URL (web pages, and the file URLs of the help and the map editor) in the system browser.
 * Failures are printed and never thrown, since no caller handles them.
 */
public class BrowserLaunch {

    public static void openURL(String url) {
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(new URI(url));
                return;
            }
            // Without desktop support the platform's own opener is started.
            String os = System.getProperty("os.name").toLowerCase();
            String[] cmd;
            if (os.startsWith("windows")) {
                cmd = new String[]{"rundll32", "url.dll,FileProtocolHandler", url};
            } else if (os.startsWith("mac")) {
                cmd = new String[]{"open", url};
            } else {
                cmd = new String[]{"xdg-open", url};
            }
            new ProcessBuilder(cmd).inheritIO().start();
        } catch (Exception e) {
            System.err.println("Cannot open " + url + ": " + e);
        }
    }
}
