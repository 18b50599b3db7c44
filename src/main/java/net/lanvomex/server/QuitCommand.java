package net.lanvomex.server;

/**
 * A command that tells the server to end the session.
 */
public class QuitCommand implements Command {
    /**
     * This command has no fields, so its JSON body is an empty object.
     */
    public QuitCommand() { }

    /**
     * Return the type of this command, used by the server to complete
     * the appropriate handling.
     *
     * @return {@link net.lanvomex.server.Command.Type#QUIT}
     */
    @Override
    public Type getType() {
        // QUIT tells the server to end the session.
        return Type.QUIT;
    }

    @Override
    public String toString() {
        return "Quit";
    }
}
