/*
 * Checks the command line two ways. Options that print and exit run through start, which launches
 * LanvoMex.main in a child JVM with this JVM's java binary and class path, writing stdout and
 * stderr to one temp file. launch waits up to 60 s and returns the exit code and that output. A
 * child server run checks that -timeout counts from the last connection. The option rules and raw
 * option parsing run in process, on a Logic and through CommandUtil.
 */
package net.lanvomex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import net.lanvomex.ApplicationInfo;
import net.lanvomex.LanvoMex;
import net.lanvomex.server.Client;
import net.lanvomex.util.logic.CommandLineLogic;
import net.lanvomex.util.logic.ExpressionUtil;
import net.lanvomex.util.logic.Logic;

/**
 * The command line: the options that print and exit run in a child JVM, because they end the
 * process; the option rules are checked on a Logic built as LanvoMex.main builds it.
 */
public class CommandLineTest {

    /** Starts LanvoMex.main in a new JVM in the given folder, its output going to the file. */
    private static Process start(File dir, File out, String... args) throws Exception {
        // java.home and java.class.path make the child run on the same JVM with the same classes
        // and libraries as the test.
        List<String> command = new ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), LanvoMex.class.getName()));
        command.addAll(Arrays.asList(args));
        // Errors are merged into the output file, and the working folder sets where relative paths
        // such as maps and templates resolve.
        return new ProcessBuilder(command).directory(dir).redirectErrorStream(true).redirectOutput(out).start();
    }

    /** Runs LanvoMex.main in a new JVM from the application folder; returns exit value and output. */
    private static String[] launch(String... args) throws Exception {
        File out = File.createTempFile("lanvomex", ".out");
        out.deleteOnExit();
        Process process = start(new File("."), out, args);
        assertTrue("no exit", process.waitFor(60, TimeUnit.SECONDS));
        // Index 0 holds the exit value as text and index 1 the whole output.
        return new String[] {String.valueOf(process.exitValue()),
                Files.readString(out.toPath())};
    }

    @Test
    public void printingOptionsExitWithZero() throws Exception {
        String[] version = launch("-version");
        assertEquals("0", version[0]);
        assertTrue(version[1], version[1].contains(ApplicationInfo.VERSION_LONG));
        String[] help = launch("-help");
        assertEquals("0", help[0]);
        assertTrue(help[1], help[1].contains("-mapPath="));
        String[] syntax = launch("-syntax", "-local");
        assertEquals("0", syntax[0]);
        // -syntax together with -local prints JSON whose keyword list begins with forward.
        assertTrue(syntax[1], syntax[1].contains("\"keywords\":[\"forward\""));
        String[] serverHelp = launch("-server", "-help");
        assertEquals("0", serverHelp[0]);
        // With -server, -help prints the server's own options, such as -cachesize=n.
        assertTrue(serverHelp[1], serverHelp[1].contains("-cachesize=n"));
    }

    @Test
    public void serverTimeoutCountsFromTheLastConnection() throws Exception {
        int port;
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        File out = File.createTempFile("lanvomex", ".out");
        out.deleteOnExit();
        Process server = start(new File("."), out, "-server", "-port=" + port, "-timeout=2000");
        try {
            Client client = new Client("127.0.0.1", port);
            // The child JVM needs time to start listening; each IOException means not yet, retried
            // every 100 ms for up to 30 s.
            long end = System.currentTimeMillis() + 30000;
            while (true) {
                try {
                    client.connectServerInfoClose();
                    break;
                } catch (IOException notYet) {
                    assertTrue("server did not start", System.currentTimeMillis() < end);
                    Thread.sleep(100);
                }
            }
            // The second connection comes about 1200 ms after the first.
            Thread.sleep(1200);
            client.connectServerInfoClose();
            // Waiting 1400 ms more reaches about 2600 ms after the first connection. A timeout
            // counted from the first would already have ended the process by then.
            assertFalse("ended 2000 ms after the first connection", server.waitFor(1400, TimeUnit.MILLISECONDS));
            // Counted from the second connection, the 2000 ms run out within this wait, and the
            // server exits with 0.
            assertTrue("did not time out", server.waitFor(10, TimeUnit.SECONDS));
            assertEquals(0, server.exitValue());
        } finally {
            // destroy ends a child still running after a failed assert and does nothing once it
            // has exited.
            server.destroy();
        }
    }

    @Test
    public void optionRules() {
        // Rules: headless follows from compile and from server, local from web and from server.
        Logic logic = new Logic();
        logic.add("headless", ExpressionUtil.val("compile"));
        logic.add("headless", ExpressionUtil.val("server"));
        logic.add("local", ExpressionUtil.val("web"));
        logic.add("local", ExpressionUtil.val("server"));
        // -port=4000 stores the string "4000", -eco=false makes eco false, and the bare
        // "maze.robo" becomes lastCommandLineArgument.
        CommandLineLogic.addAll(logic, new String[] {"-server", "-port=4000", "-eco=false", "maze.robo"});
        assertTrue(logic.is("headless"));
        assertEquals(Boolean.TRUE, logic.get("local"));
        assertEquals(Boolean.FALSE, logic.get("web"));
        assertFalse(logic.is("eco"));
        assertEquals("4000", logic.get("port"));
        assertEquals("maze.robo", logic.get("lastCommandLineArgument", null));
        // An option not given returns the default passed in, here null.
        assertEquals(null, logic.get("language", null));

        Logic web = new Logic();
        web.add("local", ExpressionUtil.val("web"));
        web.add("web", ExpressionUtil.val("local"));
        CommandLineLogic.addAll(web, new String[] {"-compile"});
        // a rule cycle reads as false instead of recursing forever
        assertFalse(web.is("local"));
    }

    @Test
    public void serverOptionsFromRawArguments() {
        // "-Port" still answers "port", so names are matched without regard to case. "abc" is not
        // a number, so jobtimeout falls back to its default of 3000.
        String[] args = {"-server", "-Port=4100", "-verbose", "-quit=bye", "-jobtimeout=abc", "-help=false"};
        assertEquals(4100, CommandUtil.getIntOption(args, "port", 4000));
        assertEquals(3000, CommandUtil.getIntOption(args, "jobtimeout", 3000));
        assertEquals("bye", CommandUtil.getOption(args, "quit", "!quit"));
        assertEquals("!kill", CommandUtil.getOption(args, "kill", "!kill"));
        assertTrue(CommandUtil.hasOption(args, "verbose"));
        // An explicit "=false" makes hasOption false although the option is present.
        assertFalse(CommandUtil.hasOption(args, "help"));
    }
}
