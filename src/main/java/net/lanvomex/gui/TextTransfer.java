package net.lanvomex.gui;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;

/**
 * Puts text on the system clipboard (the Copy buttons of the run panel and the export window).
 */
public class TextTransfer implements ClipboardOwner {

    public void setClipboardContents(String text) {
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), this);
    }

    @Override
    public void lostOwnership(Clipboard clipboard, Transferable contents) {
        // nothing to release
    }
}
