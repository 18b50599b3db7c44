/*
 * Lists the names of every entry in the application's plugins folder, one per line, in a read-only
 * scrolling text area; the constructor builds the window, shows it at once, and disposes it on
 * close.
 */
package net.lanvomex.gui;

import java.io.File;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import net.lanvomex.Controller;
import net.lanvomex.ResourceManager;
import net.lanvomex.util.GuiUtil;

/**
 * Read-only window listing the files of the plugins folder.
 */
public class PluginLogFrame extends JFrame {

    private static final long serialVersionUID = 1L;

    public PluginLogFrame() {
        super("Plugins");
        setIconImage(Controller.getInstance().getResourceManager().getApplicationImage("ico32"));
        JTextArea log = new JTextArea(20, 50);
        log.setEditable(false);
        File[] plugins = new File(ResourceManager.APP_DIR, "plugins").listFiles();
        // listFiles returns null when the folder is missing or cannot be read, which leaves the
        // list empty.
        if (plugins != null) {
            for (File plugin : plugins) {
                log.append(plugin.getName() + "\n");
            }
        }
        getContentPane().add(new JScrollPane(log));
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        // pack sizes the window to the 20-row, 50-column text area before it is centred.
        pack();
        GuiUtil.center(this);
        setVisible(true);
    }
}
