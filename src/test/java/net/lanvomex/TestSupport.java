package net.lanvomex;

/**
 * Starts the program once per test JVM the way its own start does it: LanvoMex.main with
 * -headless -local builds the Controller (and its hidden frame) from the application folder,
 * which is the working directory of the tests.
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
}
