package net.lanvomex.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.border.Border;

/**
 * Accepts files dropped on a component (and, when recursive, on its children) and hands them to a
 * Listener. Both the Java file list and the text/uri-list that Linux file managers send are
 * understood. While files are dragged over the component it shows the drag border.
 */
public class FileDrop {

    /**
     * Receives the dropped files.
     */
    public interface Listener {
        void filesDropped(File[] files);
    }

    private static DataFlavor uriListFlavor;

    private final Component component;
    private final Border dragBorder;
    private final Listener listener;
    private Border normalBorder;

    public FileDrop(Component c, Border dragBorder, boolean recursive, Listener listener) {
        this.component = c;
        this.dragBorder = dragBorder;
        this.listener = listener;
        if (uriListFlavor == null) {
            try {
                uriListFlavor = new DataFlavor("text/uri-list;class=java.lang.String");
            } catch (ClassNotFoundException e) {
                // String is always there
            }
        }
        install(c, recursive);
    }

    private void install(Component c, boolean recursive) {
        new DropTarget(c, DnDConstants.ACTION_COPY, new DropTargetAdapter() {
            @Override
            public void dragEnter(DropTargetDragEvent e) {
                if (e.isDataFlavorSupported(DataFlavor.javaFileListFlavor) || e.isDataFlavorSupported(uriListFlavor)) {
                    e.acceptDrag(DnDConstants.ACTION_COPY);
                    if (component instanceof JComponent && dragBorder != null) {
                        JComponent jc = (JComponent) component;
                        if (jc.getBorder() != dragBorder) {
                            normalBorder = jc.getBorder();
                            jc.setBorder(dragBorder);
                        }
                    }
                } else {
                    e.rejectDrag();
                }
            }

            @Override
            public void dragExit(DropTargetEvent e) {
                restoreBorder();
            }

            @Override
            public void drop(DropTargetDropEvent e) {
                try {
                    e.acceptDrop(DnDConstants.ACTION_COPY);
                    File[] files = getFiles(e.getTransferable());
                    e.dropComplete(files != null);
                    if (files != null) {
                        listener.filesDropped(files);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    e.dropComplete(false);
                } finally {
                    restoreBorder();
                }
            }
        });
        if (recursive && c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                install(child, true);
            }
        }
    }

    private void restoreBorder() {
        if (component instanceof JComponent && ((JComponent) component).getBorder() == dragBorder) {
            ((JComponent) component).setBorder(normalBorder);
        }
    }

    @SuppressWarnings("unchecked")
    private static File[] getFiles(Transferable t) throws Exception {
        if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
            List<File> list = (List<File>) t.getTransferData(DataFlavor.javaFileListFlavor);
            return list.toArray(new File[0]);
        }
        if (t.isDataFlavorSupported(uriListFlavor)) {
            List<File> list = new ArrayList<File>();
            for (String line : ((String) t.getTransferData(uriListFlavor)).split("\r?\n")) {
                line = line.trim();
                // lines starting with '#' are comments in a uri-list
                if (line.startsWith("file:")) {
                    list.add(new File(new URI(line)));
                }
            }
            return list.toArray(new File[0]);
        }
        return null;
    }
}
