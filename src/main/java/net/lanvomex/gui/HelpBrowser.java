/*
 * Shows the local HTML help in a non-editable JEditorPane, starting at a table of contents chosen
 * by the current locale's language. Link clicks come back through hyperlinkUpdate: links whose
 * text begins with "http" open in the system browser, and any other link loads into the same pane.
 */
package net.lanvomex.gui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import net.lanvomex.Controller;
import net.lanvomex.ResourceManager;
import net.lanvomex.util.BrowserLaunch;
import net.lanvomex.util.GuiUtil;

public class HelpBrowser extends JFrame implements HyperlinkListener {

    private JEditorPane helpPane = new JEditorPane();
    private String documentRoot;
    private static final ResourceManager rm = Controller.getInstance().getResourceManager();

    public HelpBrowser() {
        super();
        // Init JEditorPane

        helpPane.setEditable(false);
        // Path is relative to the working directory; for a locale language of "en" it gives
        // app/misc/help_en/toc.htm.
        documentRoot = "app/misc/help_" + rm.getCurrentLocale().getLanguage() + "/toc.htm";

        URL url = null;
        try {
            url = new File(documentRoot).toURL();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        try {
            // If the file cannot be read, the trace is printed and the frame still opens with an
            // empty pane.
            helpPane.setPage(url);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Frame
        setTitle(Controller.getInstance().getResourceManager().getLabel("frame.HelpTitle"));
        setSize(700, 500);
        setIconImage(Controller.getInstance().getResourceManager().getApplicationImage("helpico16"));

        // Arrange panels
        Container container = getContentPane();
        container.setLayout(new BorderLayout());
        container.add(new JScrollPane(helpPane), BorderLayout.CENTER);

        helpPane.addHyperlinkListener(this);

        GuiUtil.center(this);
        setVisible(true);
    }

    public void hyperlinkUpdate(HyperlinkEvent e) {
        // Only clicks are handled; hover enter and exit events are ignored.
        if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
            try {
                // The "http" prefix also matches "https" links, which likewise go to the external
                // browser.
                if (e.getDescription().startsWith("http")) {
                    BrowserLaunch.openURL(e.getDescription());

                } else {
                    // getURL is resolved against the current page, so relative links between help
                    // pages work; load errors are silently ignored.
                    helpPane.setPage(e.getURL());
                }
            } catch (IOException ignore) {
            }
        }
    }

}
