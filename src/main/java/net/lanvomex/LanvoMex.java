/*
 * Parses the command line into a Logic set, then dispatches on it: it opens the start menu, prints
 * version, usage or syntax information and exits, or initializes the Controller either with a
 * Swing look and feel or headless. The server option also hands the arguments to Server. The
 * remaining static methods are a synchronized facade for export, translation, script execution and
 * map loading, each going through the Controller singleton. restartApplication relaunches the
 * running jar with the saved arguments.
 */
package net.lanvomex;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import net.lanvomex.script.command.CommandInfo;
import net.lanvomex.script.hook.ExecutionListener;
import net.lanvomex.script.runtime.RoboScriptRunner;
import net.lanvomex.script.transform.RoboScriptExport;
import net.lanvomex.server.ExecResult;
import net.lanvomex.server.Server;
import net.lanvomex.util.FileUtil;
import net.lanvomex.util.logic.CommandLineLogic;
import net.lanvomex.util.logic.ExpressionUtil;
import net.lanvomex.util.logic.Logic;
import net.lanvomex.world.TileMap;

public class LanvoMex {
    /**
     * Kept so restartApplication can pass the same arguments to the new process.
     */
    private static String[] args;

    public static void main(String[] args) {
        LanvoMex.args = args;
        Logic logic = new Logic();
        // Ties headless to the compile and server options and local to web and server before the
        // real arguments are added.
        logic.add("headless", ExpressionUtil.val("compile"));
        logic.add("headless", ExpressionUtil.val("server"));
        logic.add("local", ExpressionUtil.val("web"));
        logic.add("local", ExpressionUtil.val("server"));

        CommandLineLogic.addAll(logic, args);

        // Only the first matching option in this chain runs. version, help and syntax end the
        // process. menu returns: its buttons start the program as separate processes. server
        // goes on to the headless/GUI choice below.
        if (logic.is("menu")) {
            Start.main(args);
            return;
        } else if (logic.is("server")) {
            // The Controller is initialized before the server receives the arguments.
            startHeadless(logic);
            Server.getInstance().init(args);
        }
        else if (logic.is("version")) {
            printVersion();
            System.exit(0);
        } else if (logic.is("help")) {
            printVersion();
            printUsage();
            System.exit(0);
        }
        else if (logic.is("syntax")) {
            // The Controller must exist before the command information can be turned into JSON.
            startHeadless(logic);
            System.out.println(syntaxInfo());
            System.out.println(CommandInfo.createJsonRLD());
            System.exit(0);
        }

        // Reached only for server or when none of the options above matched.
        if (logic.is("headless")) {
            startHeadless(logic);
        } else {
            startGui(logic);
        }


    }

    private static void startGui(Logic logic) {
        try {
            // If the system look and feel cannot be set, the error is printed and Swing keeps its
            // default.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (UnsupportedLookAndFeelException ulafe) {
            // automatic fall back
            System.out.println("Look and feel failed to set.");
            ulafe.printStackTrace();
        } catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
            e.printStackTrace();
        }

        // Decoration must be set before Controller.init creates any frames or dialogs.
        JFrame.setDefaultLookAndFeelDecorated(true);
        JDialog.setDefaultLookAndFeelDecorated(true);
        try {
            // invokeAndWait runs Controller.init on the event dispatch thread and blocks main
            // until it finishes. Failures inside init arrive wrapped in InvocationTargetException
            // and are only printed.
            SwingUtilities.invokeAndWait(() -> Controller.init(logic));
        } catch (InterruptedException | InvocationTargetException e) {
            e.printStackTrace();
        }


    }

    private static void startHeadless(Logic logic) {
        try {
            // Same initialization on the event thread as the GUI path, but with no look and feel
            // setup; any exception is only printed.
            SwingUtilities.invokeAndWait(() -> Controller.init(logic));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void printVersion(PrintStream out) {
        out.println("    ____        __          __  ____           __\n" +
          "   / __ \\____  / /_  ____  /  |/  (_)___  ____/ /\n" +
          "  / /_/ / __ \\/ __ \\/ __ \\/ /|_/ / / __ \\/ __  / \n" +
          " / _, _/ /_/ / /_/ / /_/ / /  / / / / / / /_/ /  \n" +
          "/_/ |_|\\____/_.___/\\____/_/  /_/_/_/ /_/\\__,_/   \n" +
          "                                                 ");
        out.println(ApplicationInfo.VERSION_LONG);
        out.println(ApplicationInfo.AUTHOR_LONG);
        out.println(ApplicationInfo.COPYRIGHT);
    }


    public static void printVersion() {
        printVersion(System.out);
    }

    public static void printUsage() {
        System.out.println("Options:\n" +
          "-lnf=[default|nimbus|system|CLASS]: set look 'n feel\n" +
          "-eco            : use minimal CPU resources \n" +
          "-language=XX    : language code for Labels, RLD, paths\n" +
          "-web            : resources from jar\n" +
          "-local          : no My Documents dir\n" +
          "-menu           : start menu\n" +
          "-version        : print version info\n" +
          "-license=XXX    : provide license info\n" +
          "-mapPath=XXX    : set base dir for maps (needs a default.map for GUI).\n");
    }

    /**
     * Finds the java binary from java.home, e.g. /opt/jre gives /opt/jre/bin/java on Unix. It
     * returns without doing anything when the code source is not a valid URI, is not a .jar, or
     * the new process fails to start.
     */
    public static void restartApplication() {
        String javaBin = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";

        File currentJar;
        try {
            currentJar = new File(LanvoMex.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (URISyntaxException e) {
            return;
        }

        /* is it a jar file? */
        if (!currentJar.getName().endsWith(".jar"))
            return;

        /* Build command: java -jar application.jar */
        final ArrayList<String> command = new ArrayList<String>();
        command.add(javaBin);
        command.add("-jar");
        // Turns on the Java2D OpenGL pipeline in the relaunched process.
        command.add("-Dsun.java2d.opengl=True");
        command.add(currentJar.getPath());
        // Repeats the arguments this process was started with.
        command.addAll(Arrays.asList(args));

        final ProcessBuilder builder = new ProcessBuilder(command);
        try {
            builder.start();
        } catch (IOException e) {
            return;
        }
        // Exits only after the new process has started, so a failed launch leaves the current one
        // running.
        System.exit(0);
    }

    public static String export(String script, File templateFile) throws Exception {
        String template = FileUtil.readFile(templateFile);
        return export(script, template);
    }

    public static String export(String script, String template) throws Exception {
        // The resource manager inspects the script first; only the effect of that call matters
        // here, because its result is discarded.
        Controller.getInstance().getResourceManager().guessRLD(script);
        return new RoboScriptExport().export(script, template);
    }

    public static String syntaxInfo() {
        return CommandInfo.createJsonSyntax();
    }

    public static synchronized String translate(String script, String targetLang) {
        // Uses the language guessed from the script as the source language.
        return translate(script, Controller.getInstance().getResourceManager().guessRLD(script), targetLang);
    }

    /**
     * All synchronized static methods lock LanvoMex.class, so translation, execution and map
     * changes never overlap.
     */
    public static synchronized String translate(String script, String orgLang, String targetLang) {
        ResourceManager rm = Controller.getInstance().getResourceManager();
        return Translator.translate(script, rm.getRLD(orgLang), rm.getRLD(targetLang));
    }

    public static synchronized ExecResult execute(String script,
                                                  Map<String, String> options,
                                                  ExecutionListener... executionListeners) {
        // make sure the controller exists before running
        Controller.getInstance();
        return new RoboScriptRunner().execute(script, options, null, executionListeners);
    }

    public static synchronized TileMap getTileMap(String map) {
        Controller instance = Controller.getInstance();
        // Looks the map up through the open-map action without opening it in the world.
        return instance.getOpenMapAction().getTileMap(map);
    }

    public static synchronized TileMap setMap(String map) {
        Controller instance = Controller.getInstance();
        instance.getOpenMapAction().openAnyMapFormat(map);
        // Returns the world's map after opening, not a value from the open call.
        return instance.getWorld().getMap();
    }

    public static synchronized TileMap setMap(TileMap map) {
        Controller instance = Controller.getInstance();
        // Returns the given map itself once it has been opened.
        instance.getOpenMapAction().openMap(map);
        return map;
    }

    /**
     * Used heap is total minus free, in MiB; e.g. 256 MiB total and 64 MiB free gives 192.0.
     */
    public static double memoryUsageMB() {
        return (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory())/(1024.0*1024.0);
    }

}
