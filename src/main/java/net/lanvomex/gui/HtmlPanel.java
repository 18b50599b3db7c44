package net.lanvomex.gui;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JEditorPane;
import javax.swing.event.HyperlinkEvent;

import net.lanvomex.util.BrowserLaunch;

/**
 * Read-only HTML view for info texts. A link whose href was registered with
 * addHyperlinkListener(String, Runnable) runs that action; any other link opens in the browser.
 */
public class HtmlPanel extends JEditorPane {

    private static final long serialVersionUID = 1L;

    private final Map<String, Runnable> linkActions = new HashMap<String, Runnable>();

    public HtmlPanel(String html) {
        super("text/html", html);
        setEditable(false);
        addHyperlinkListener(e -> {
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                Runnable action = linkActions.get(e.getDescription());
                if (action != null) {
                    action.run();
                } else {
                    BrowserLaunch.openURL(e.getURL() != null ? e.getURL().toString() : e.getDescription());
                }
            }
        });
    }

    public void setContent(String html) {
        setText(html);
    }

    public void addHyperlinkListener(String url, Runnable action) {
        linkActions.put(url, action);
    }
}
