package net.lanvomex.util.logic;

/**
 * Puts command-line arguments into a Logic: -name sets the flag name, -name=value the value (true
 * and false become Booleans, anything else stays text), and the last argument is kept as
 * "lastCommandLineArgument" (the script to open).
 */
public final class CommandLineLogic {

    private CommandLineLogic() {
    }

    public static Logic addAll(Logic logic, String[] args) {
        if (args == null) {
            return logic;
        }
        for (String arg : args) {
            String[] option = splitOption(arg);
            if (option == null) {
                continue;
            }
            String value = option[1];
            if (value == null) {
                logic.set(option[0], Boolean.TRUE);
            } else {
                boolean bool = "true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value);
                logic.set(option[0], bool ? Boolean.valueOf(value) : value);
            }
        }
        if (args.length > 0) {
            logic.set("lastCommandLineArgument", args[args.length - 1]);
        }
        return logic;
    }

    /**
     * Splits -name, --name and -name=value into {name, value}, the value null for a bare -name.
     * CommandUtil reads the server's options with it as well.
     *
     * @return null when the argument is no option
     */
    public static String[] splitOption(String arg) {
        if (!arg.startsWith("-")) {
            return null;
        }
        String option = arg.startsWith("--") ? arg.substring(2) : arg.substring(1);
        int eq = option.indexOf('=');
        return eq < 0 ? new String[] {option, null} : new String[] {option.substring(0, eq), option.substring(eq + 1)};
    }
}
