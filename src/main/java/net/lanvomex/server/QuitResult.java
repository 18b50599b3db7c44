package net.lanvomex.server;

/**
 * The object that stores the result from executing a Quit command
 */
public class QuitResult implements Result {
    boolean success;

    /**
     * No no-argument constructor exists, so Gson has to build this object without calling a
     * constructor.
     */
    public QuitResult(boolean success) {
        this.success = success;
    }

    @Override
    public Type getType() {
        return Type.QUIT;
    }
}
