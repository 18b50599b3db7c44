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
            if (!arg.startsWith("-")) {
                continue;
            }
            String option = arg.startsWith("--") ? arg.substring(2) : arg.substring(1);
            int eq = option.indexOf('=');
            if (eq < 0) {
                logic.set(option, Boolean.TRUE);
            } else {
                String value = option.substring(eq + 1);
                boolean bool = "true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value);
                logic.set(option.substring(0, eq), bool ? (Object) Boolean.valueOf(value) : value);
            }
        }
        if (args.length > 0) {
            logic.set("lastCommandLineArgument", args[args.length - 1]);
        }
        return logic;
    }
}
