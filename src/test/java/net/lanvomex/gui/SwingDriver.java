package net.lanvomex.gui;

import static net.lanvomex.TestSupport.onEdt;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import net.lanvomex.Controller;

/**
 * Test helper that works the program as a person would, without a person: it runs menu items of
 * the main window, finds components in open windows and answers modal dialogs in order.
 */
public final class SwingDriver {

    private SwingDriver() {
    }

    /** The Controller action behind a menu item, by its class name (e.g. "SaveAction"). */
    public static Action action(String className) {
        List<Component> items = all(Controller.getInstance().getFrame().getJMenuBar(), c -> c instanceof JMenuItem);
        for (Component c : items) {
            Action a = ((JMenuItem) c).getAction();
            if (a != null && a.getClass().getSimpleName().equals(className)) {
                return a;
            }
        }
        throw new AssertionError("no menu item for " + className);
    }

    /** Clicks the menu item (on the event thread) and waits. */
    public static void click(String actionClassName) throws Exception {
        run(action(actionClassName));
    }

    /** Runs the action on the event thread and waits. */
    public static void run(Action a) throws Exception {
        onEdt(() -> a.actionPerformed(new ActionEvent(a, ActionEvent.ACTION_PERFORMED, "")));
    }

    /** Every component under root (menus included) that fits. */
    public static List<Component> all(Container root, Predicate<Component> fits) {
        List<Component> found = new ArrayList<Component>();
        Component[] children = root instanceof JMenu ? ((JMenu) root).getMenuComponents() : root.getComponents();
        for (Component c : children) {
            if (fits.test(c)) {
                found.add(c);
            }
            if (c instanceof Container) {
                found.addAll(all((Container) c, fits));
            }
        }
        return found;
    }

    @SuppressWarnings("unchecked")
    public static <T extends Component> T find(Container root, Class<T> type) {
        List<Component> found = all(root, type::isInstance);
        return found.isEmpty() ? null : (T) found.get(0);
    }

    /** The button in root with this text. */
    public static AbstractButton button(Container root, String text) {
        List<Component> found = all(root, c -> c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()));
        return found.isEmpty() ? null : (AbstractButton) found.get(0);
    }

    /** Waits up to 10 s for a showing window of the given type. */
    @SuppressWarnings("unchecked")
    public static <T extends Window> T window(Class<T> type) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows()) {
                if (type.isInstance(w) && w.isShowing()) {
                    return (T) w;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + type.getSimpleName() + " opened");
    }

    /**
     * Answers the next modal dialogs in order, each on the event thread once it shows. Call it
     * before the action that opens them.
     */
    @SafeVarargs
    public static Thread answer(Consumer<JDialog>... answers) {
        Thread t = new Thread(() -> {
            List<Window> done = new ArrayList<Window>();
            for (Consumer<JDialog> answer : answers) {
                JDialog dialog = null;
                for (int i = 0; i < 200 && dialog == null; i++) {
                    for (Window w : Window.getWindows()) {
                        if (w instanceof JDialog && w.isShowing() && !done.contains(w)) {
                            dialog = (JDialog) w;
                        }
                    }
                    if (dialog == null) {
                        sleep(50);
                    }
                }
                if (dialog == null) {
                    return;
                }
                done.add(dialog);
                final JDialog d = dialog;
                sleep(100);
                SwingUtilities.invokeLater(() -> answer.accept(d));
            }
        });
        t.setDaemon(true);
        t.start();
        return t;
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
