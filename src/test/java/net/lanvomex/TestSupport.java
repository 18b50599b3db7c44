package net.lanvomex;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.swing.SwingUtilities;

/**
 * Starts the program once per test JVM the way its own start does it: LanvoMex.main with
 * -headless -local builds the Controller (and its hidden frame) from the application folder,
 * which is the working directory of the tests. Also runs test code on the event thread, where
 * the program's own Swing code runs.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /** Returns the Controller, starting the program headless on first use. */
    public static synchronized Controller controller() {
        if (Controller.getInstance() == null)
            LanvoMex.main(new String[] {"-headless", "-local"});
        return Controller.getInstance();
    }

    /** Runs the call on the event thread and returns its result, rethrowing what it threw. */
    public static <T> T onEdt(Callable<T> call) throws Exception {
        Object[] result = new Object[1];
        Exception[] failure = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                result[0] = call.call();
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        if (failure[0] != null) {
            throw failure[0];
        }
        @SuppressWarnings("unchecked")
        T t = (T) result[0];
        return t;
    }

    /** Runs r on the event thread and waits; a modal dialog opened by r is answered meanwhile. */
    public static void onEdt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    /** Waits up to 15 s until the condition, checked on the event thread, holds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!onEdt(condition)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }
}
