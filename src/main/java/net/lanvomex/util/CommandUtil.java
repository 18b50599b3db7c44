package net.lanvomex.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import net.lanvomex.ResourceManager;
import net.lanvomex.util.logic.CommandLineLogic;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads options from raw command-line arguments (-name or -name=value, names in any case) and
 * runs external commands through the platform shell, so that lines like "cd app && java -jar x"
 * work as typed.
 */
public final class CommandUtil {
    private static final Logger logger = LoggerFactory.getLogger(CommandUtil.class);

    /** Marker among the post-process commands that only tells the caller what to show. */
    private static final String SHOW_GENERATED_SOURCE = "SHOW_GENERATED_SOURCE";

    private static volatile int lastExitValue = 0;

    private CommandUtil() {
    }

    /**
     * @return the text after '=' of the last -name=value argument, "" for a bare -name, else
     *         the default
     */
    public static String getOption(String[] args, String name, String defaultValue) {
        String result = defaultValue;
        if (args == null) {
            return result;
        }
        for (String arg : args) {
            String[] option = CommandLineLogic.splitOption(arg);
            if (option != null && option[0].equalsIgnoreCase(name)) {
                result = option[1] == null ? "" : option[1];
            }
        }
        return result;
    }

    public static int getIntOption(String[] args, String name, int defaultValue) {
        String value = getOption(args, name, null);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            logger.warn("Option -" + name + " needs a whole number, not '" + value + "'; using " + defaultValue + ".");
            return defaultValue;
        }
    }

    /**
     * True for -name and for -name=value unless the value is false.
     */
    public static boolean hasOption(String[] args, String name) {
        String value = getOption(args, name, null);
        return value != null && !"false".equalsIgnoreCase(value.trim());
    }

    /**
     * Starts each command line as its own process and returns at once; the output goes to this
     * process's console.
     */
    public static void exec(String[] commands) {
        for (String command : commands) {
            try {
                shell(command).inheritIO().start();
            } catch (IOException e) {
                logger.error("Could not start: " + command, e);
            }
        }
    }

    /**
     * Runs the commands one after another on a background thread, with the variables added to
     * their environment and the tool folders in front of PATH. Each command and its output are
     * appended to the text area. The first failing command stops the rest; its exit value is kept
     * for getLastExitValue(). whenDone then runs on the event thread.
     */
    public static void exec(final JTextArea out, final String[] commands, final Map<String, String> variables,
                            final Runnable whenDone) {
        Thread thread = new Thread(() -> {
            int exitValue = 0;
            for (String command : commands) {
                if (SHOW_GENERATED_SOURCE.equals(command.trim())) {
                    continue;
                }
                append(out, "> " + command + "\n");
                ProcessBuilder builder = shell(command).redirectErrorStream(true);
                if (variables != null) {
                    builder.environment().putAll(variables);
                }
                String toolPath = ResourceManager.getToolPathExtension();
                if (toolPath != null && !toolPath.isEmpty()) {
                    String path = builder.environment().get("PATH");
                    builder.environment().put("PATH", path == null ? toolPath : toolPath + File.pathSeparator + path);
                }
                try {
                    Process process = builder.start();
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            append(out, line + "\n");
                        }
                    }
                    exitValue = process.waitFor();
                } catch (IOException | InterruptedException e) {
                    append(out, e.getMessage() + "\n");
                    exitValue = 1;
                }
                if (exitValue != 0) {
                    break;
                }
            }
            lastExitValue = exitValue;
            if (whenDone != null) {
                SwingUtilities.invokeLater(whenDone);
            }
        }, "CommandUtil.exec");
        thread.setDaemon(true);
        thread.start();
    }

    public static int getLastExitValue() {
        return lastExitValue;
    }

    private static ProcessBuilder shell(String command) {
        boolean windows = System.getProperty("os.name", "").toLowerCase().startsWith("windows");
        ProcessBuilder builder = windows ? new ProcessBuilder("cmd", "/c", command) : new ProcessBuilder("sh", "-c", command);
        return builder.directory(new File(System.getProperty("user.dir")));
    }

    private static void append(final JTextArea out, final String text) {
        if (out != null) {
            SwingUtilities.invokeLater(() -> out.append(text));
        }
    }
}
