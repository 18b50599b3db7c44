/*
 * Runs a JSON command server over one listening socket. init reads options from the command line,
 * builds three caches and enters startServer, which accepts one connection at a time and runs it
 * as a ServerThread job bounded by jobTimeout. Each ServerThread reads one UTF-16 JSON Command,
 * hands it to process under the Server lock, writes back one Result and closes the connection.
 * process runs scripts against cached tile maps, validates them with a challenge's success.json,
 * and answers utility commands such as formatting or translation. The static client count and
 * checkTimeout together drive an optional shutdown timer that counts down while no client is
 * connected.
 */
package net.lanvomex.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.lanvomex.ApplicationInfo;
import net.lanvomex.Controller;
import net.lanvomex.ResourceManager;
import net.lanvomex.LanvoMex;
import net.lanvomex.Translator;
import net.lanvomex.script.compile.Program;
import net.lanvomex.script.compile.RoboCompiler5;
import net.lanvomex.script.hook.ActionRecorder;
import net.lanvomex.script.hook.CountingProfiler;
import net.lanvomex.script.runtime.RunMessage;
import net.lanvomex.script.transform.LanvoMexIntermediateLanguage;
import net.lanvomex.script.transform.RoboScriptFormatterRegex;
import net.lanvomex.script.validation.RuleLookup;
import net.lanvomex.script.validation.ValidationCheckCNF;
import net.lanvomex.script.validation.ValidationRunner;
import net.lanvomex.util.CommandUtil;
import net.lanvomex.util.EventTimingStatistics;
import net.lanvomex.util.FileUtil;
import net.lanvomex.util.collection.CachedMapping;
import net.lanvomex.util.collection.EntryLimitedCachedMapping;
import net.lanvomex.util.collection.MapUtil;
import net.lanvomex.world.TileMap;
import net.lanvomex.world.World;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Server {

    protected String quitCommand = "!quit";
    protected String killCommand = "!kill";

    protected int port = 4000;
    /**
     * Milliseconds without clients before ShutdownTask exits the process; 0 or less turns the
     * countdown off.
     */
    protected int timeout = 0;
    /**
     * Bounds both the executor wait for a session and the socket read timeout set in ServerThread.
     */
    protected int jobTimeout = 3000; // milliseconds
    /**
     * In process, a longer script is replaced by an empty script instead of being rejected.
     */
    protected int maxScriptChars = 10000;
    protected Timer timer;
    protected String hostname;

    protected static boolean verbose = false;

    /**
     * 0 or less means no limit; otherwise the accept loop stops once nClients has reached it after
     * a job.
     */
    protected int maxClients = -1;
    /**
     * Static and shared with ServerThread, which decrements it when a session ends.
     */
    protected static int nClients = 0;
    protected boolean accepting = true;
    /**
     * Next session id, advanced per connection; serverInfo also reports it as connections.total.
     */
    private static int serverThreadId = 0;

    private long serverStartTime;
    private EventTimingStatistics statistics;

    /**
     * Entry limit passed to each cache; setCacheSize changes all three together.
     */
    private int cacheSize = 0;
    /**
     * Keyed by the success.json File; on a miss the loader parses the file and derives the
     * transient CNF fields.
     */
    private CachedMapping<File, Success> validationCache;
    private CachedMapping<String, TileMap> tileMapCache;
    /**
     * Derived from tileMapCache: a miss converts the cached TileMap with toRoboMap.
     */
    private CachedMapping<String, RoboMap> roboMapCache;


    /**
     * Only getInstance creates the instance, and init must then be called on it before it serves
     * anything.
     */
    private Server() {
    }

    public void init(String[] args) {
        synchronized (this) {
            // validationCache doubles as the initialized flag, so a second call returns before any
            // option is read again.
            if (validationCache != null) {
                logger.warn("Already initialized. Every second initialization is ignored.");
                return;
            }

            // Each option keeps the field's current value as its default when absent, so with no
            // port option the server listens on 4000.
            port = CommandUtil.getIntOption(args, "port", port);
            timeout = CommandUtil.getIntOption(args, "timeout", timeout);
            jobTimeout = CommandUtil.getIntOption(args, "jobtimeout", jobTimeout);
            maxScriptChars = CommandUtil.getIntOption(args, "maxscriptchars", maxScriptChars);
            maxClients = CommandUtil.getIntOption(args, "maxclients", maxClients);
            cacheSize = CommandUtil.getIntOption(args, "cachesize", cacheSize);
            quitCommand = CommandUtil.getOption(args, "quit", quitCommand);
            killCommand = CommandUtil.getOption(args, "kill", killCommand);
            verbose = CommandUtil.hasOption(args, "verbose");

            validationCache = new EntryLimitedCachedMapping<>((File successJsonFile) -> {
                Success successDef = null;
                try {
                    final String successJson = FileUtil.readFile(successJsonFile);
                    final Gson gson = new GsonBuilder().create();
                    successDef = gson.fromJson(successJson, Success.class);
                    if (successDef != null) {
                        successDef.validationCNF = new ValidationCheckCNF(successDef.getValidationCheck());
                        successDef.hintLookUpCNF = RuleLookup.createFromHintRules(successDef.getHintRules());
                    }
                } catch (Exception e) {
                    logger.error("Invalid Success Json.", e);
                    // a half-built definition would fail every Exec on this map
                    return null;
                }
                return successDef;
            }, cacheSize);
            tileMapCache = new EntryLimitedCachedMapping<>(LanvoMex::getTileMap, cacheSize);
            roboMapCache = new EntryLimitedCachedMapping<>((String key) -> tileMapCache.get(key).toRoboMap(), cacheSize);

            // Help is checked after parsing so that printUsage shows the values already given.
            if (CommandUtil.hasOption(args, "help")) {
                printUsage();
                System.exit(0);
            }
        }

        // startServer does not return until accepting ends, so everything it uses must be set up
        // before this call.
        serverStartTime = System.currentTimeMillis();
        statistics = new EventTimingStatistics(60);
        statistics.start();

        hostname = hostname();

        startServer();
    }

    private static Server instance = null;

    /**
     * Lazily created singleton; synchronized so that concurrent first calls share one instance.
     */
    public static synchronized Server getInstance() {
        if (instance == null) {
            instance = new Server();
        }
        return instance;
    }

    private static Logger logger = LoggerFactory.getLogger(Server.class);

    protected void startServer() {
        if (verbose) {
            LanvoMex.printVersion(System.err);
            System.err.println("SERVER MODE");
            System.err.println("----------------------------------");
        }
        logger.info("LanvoMex server starting...");

        Controller.getInstance().setDoPreprocessing(false);

        ServerSocket serverSocket = null;
        try {
            // A port that cannot be bound ends the process with status 1.
            serverSocket = new ServerSocket(port);
            logger.info("Server successfully listens at port " + port + ".");
        } catch (IOException e) {
            logger.error("Could not listen on port: " + port, e);
            System.exit(1);
        }

        // Starts the idle shutdown countdown before the first client arrives, since nClients is
        // still 0.
        checkTimeout();

        while (accepting) {
            statistics.update();

            try {
                Socket accept = serverSocket.accept();
                // counted until its ServerThread ends, which counts it off
                nClients++;
                // no shutdown while a client is served
                checkTimeout();
                // Connections are served strictly one after another: invokeAll blocks this loop
                // until the job ends or jobTimeout passes, and a job still running then is
                // cancelled.
                ExecutorService executor = Executors.newSingleThreadExecutor();
                try {
                    List<Callable<Object>> jobs = new ArrayList<>(1);
                    jobs.add(new ServerThread(accept));
                    executor.invokeAll(jobs, jobTimeout, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    logger.warn("Thread timed out.");
                }
                executor.shutdown();
            } catch (IOException e) {
                logger.error("Error in server thread", e);
            }

            // With maxClients 0 or less the loop never ends by itself; otherwise it ends once
            // nClients has reached maxClients after a job.
            accepting = maxClients <= 0 || nClients < maxClients;
        }

        try {
            serverSocket.close();
        } catch (IOException e) {
            logger.error("Could not close server socket.", e);
        }
    }

    public int getNumberOfClients() {
        return nClients;
    }

    /**
     * Clears all three caches together, because roboMapCache entries are derived from tileMapCache
     * entries.
     */
    public synchronized void clearCache() {
        validationCache.clear();
        tileMapCache.clear();
        roboMapCache.clear();
    }

    /**
     * Both the stored size and each cache's limit are updated, so printUsage and serverInfo report
     * the new value.
     */
    public synchronized void setCacheSize(int cacheSize) {
        this.cacheSize = cacheSize;
        validationCache.setMaxCacheSize(cacheSize);
        tileMapCache.setMaxCacheSize(cacheSize);
        roboMapCache.setMaxCacheSize(cacheSize);
    }

    public synchronized void checkTimeout() {
        // A timeout of 0 or less leaves any timer as it is and logs nothing.
        if (timeout <= 0) {
            return;
        }
        if (nClients == 0 && timeout > 0) {
            // the wait starts again with every connection
            if (timer != null) {
                timer.cancel();
            }
            timer = new Timer();
            timer.schedule(new ShutdownTask(), timeout);
        } else if (nClients > 0 && timer != null) {
            timer.cancel();
            timer = null;
        }
        logger.info("Number of clients connected: " + nClients);
        logger.info("Counting for shutdown: " + (timer != null));
    }

    /**
     * The defaults shown are the current field values, so after parsing they reflect the options
     * given.
     */
    public void printUsage() {
        LanvoMex.printVersion();
        System.err.println("SERVER MODE");
        System.err.println("----------------------------------");
        System.err.println("Usage:");
        System.err.println(" -server       : Starts a server (default: cli)");
        System.err.println("                 (default: cli)");
        System.err.println(" -port=xxxx    : Defines the server port to be xxxx");
        System.err.println("                 (default: " + port + ")");
        System.err.println(" -quit=cmd     : Defines 'cmd' as the client exiting command");
        System.err.println("                 (default: " + quitCommand + ")");
        System.err.println(" -kill=cmd     : Defines 'cmd' to terminate the server");
        System.err.println("                 (default: " + killCommand + ")");
        System.err.println(" -timeout=n    : Timeout server after n milliseconds waiting for clients");
        System.err.println("                 (default: 0 = no timeout)");
        System.err.println(" -maxclients=n : Maximum number of concurrent clients allowed");
        System.err.println("                 (default: " + maxClients + ")");
        System.err.println(" -cachesize=n :  Maximum number of instances cached for several key data types");
        System.err.println("                 (default: " + cacheSize + "; 0 = nothing is cached)");
        System.err.println(" -verbose      : Outputs the state for debug purposes");
        System.err.println("                 (default: " + verbose + ")");
    }


    /**
     * Built as a LinkedHashMap so the keys keep this order when serialized; memory usage is
     * truncated to whole megabytes by the int cast.
     */
    public HashMap<String, Object> serverInfo() {
        LinkedHashMap<String, Object> info = new LinkedHashMap<>();
        info.put("lanvomex.version", ApplicationInfo.VERSION_LONG);
        info.put("network.hostname", hostname);
        info.put("network.port", port);
        info.put("connections.total", serverThreadId);
        info.put("connections.current", getNumberOfClients());
        info.put("connections.persecond", statistics.getAverageFrequency());
        info.put("cache.maxsize", cacheSize);
        info.put("memory.usage.MB", (int) LanvoMex.memoryUsageMB());
        info.put("time.started", new Date(serverStartTime));
        info.put("time.current", new Date());
        return info;
    }

    public String hostname() {
        // The name stays Unknown when the local host name cannot be resolved.
        String hostname = "Unknown";
        try {
            InetAddress addr = InetAddress.getLocalHost();
            hostname = addr.getHostName();
        } catch (UnknownHostException ex) {
        }
        return hostname;
    }

    /**
     * Dispatches by command type; ClearCache, SetCache, an unknown command name and any branch
     * that fails without its own result all return null.
     */
    public synchronized Result process(Command cmd, Socket socket) {

        if (cmd instanceof ExecCommand) {
            ExecCommand exec = (ExecCommand) cmd;

            String script = exec.script;

            // Example: with the default limit, a 10001-character script runs as an empty script.
            if (script.length() > maxScriptChars) {
                script = "";
            }

            File challengeRoot = null;
            String mapString = MapUtil.get(exec.options, "map", null);

            RoboMap roboMap = null;
            if (mapString != null) {
                // The same cached TileMap instance is handed out for every request with this map
                // key, so restore is called on it before it becomes the current map.
                TileMap tileMap = tileMapCache.get(mapString);
                tileMap.restore();
                LanvoMex.setMap(tileMap);
                roboMap = roboMapCache.get(mapString);
                // Challenge files are looked up in the directory that holds the map file.
                challengeRoot = new File(mapString).getAbsoluteFile().getParentFile();
            }

            ValidationRunner validator = new ValidationRunner();
            Success successDef = null;

            // With no map, challengeRoot is null, and File(null, name) resolves name against the
            // working directory.
            File successJsonFile = new File(challengeRoot, "success.json");
            try {
                // A success.json beside the map takes precedence over a validationFile option; the
                // file is read here only to check that it is readable, and the cache loader parses
                // it by File key on a miss.
                if (successJsonFile.exists()) {
                    final String successJson = FileUtil.readFile(successJsonFile);
                    if (successJson != null) {
                        successDef = validationCache.get(successJsonFile);
                    }
                } else if (MapUtil.has(exec.options, "validationFile")) {
                    successJsonFile = new File(exec.options.get("validationFile"));
                    if (successJsonFile.exists()) {
                        final String successJson = FileUtil.readFile(successJsonFile);
                        if (successJson != null) {
                            successDef = validationCache.get(successJsonFile);
                        }
                    }
                }
            } catch (Exception e) {
                logger.error("Unable to read success.json: "+successJsonFile, e);
            }

            String scoreScript = null;
            final File scoreDefFile = new File(challengeRoot, "score.irobo");
            try {
                if (scoreDefFile.exists()) {
                    // Score definitions are read as UTF-16; when absent, scoreScript stays null
                    // for ActionRecorder.
                    scoreScript = FileUtil.readFile(scoreDefFile, "UTF-16");
                }
            } catch (IOException e) {
                logger.error("Unable to read score.irobo: "+scoreDefFile, e);
            }


            // One profiler is shared by execution, recording, usage validation and hint lookup.
            CountingProfiler countingProfiler = new CountingProfiler();
            ActionRecorder actionRecorder = new ActionRecorder(countingProfiler, scoreScript);
            ExecResult execResult = LanvoMex.execute(script, exec.options, countingProfiler, actionRecorder);
            Program level1Program = execResult.level1Program;

            final RunMessage[] messages = execResult.getMessages();
            boolean ok = execResult.isSuccess();
            boolean valid = ok;

            // Pre-run program checks gate the rest: if they fail, ok becomes false and the
            // post-run checks are skipped.
            if (ok && successDef != null) {
                valid = validator.validateProgramLiterals(successDef.validationCNF.getPreRunProgramExpression(), level1Program);
                ok = valid;
            }

            World world = Controller.getInstance().getWorld();
            if (ok && successDef != null) {
                // &= does not short-circuit, so all three post-run checks run even after one has
                // failed, and any failure clears valid.
                valid &= validator.validateProgramLiterals(successDef.validationCNF.getPostRunProgramExpression(), level1Program);
                valid &= validator.validateWorldLiterals(successDef.validationCNF.getPostRunWorldExpression(), world);
                valid &= validator.validateUsageLiterals(successDef.validationCNF.getPostRunUsageExpression(), countingProfiler);
                ok = valid;
            }


            logger.debug("Solution validation: "+ (valid ? "success" : "fail"));


            // Hints are looked up whether or not the run was valid; an error during lookup leaves
            // hint null.
            Rule hint = null;
            if (successDef != null && successDef.hintLookUpCNF != null) {
                try {
                    hint = successDef.hintLookUpCNF.get(level1Program, world, countingProfiler,0);
                    logger.debug("Hint: "+ hint);
                } catch (Exception e) {
                    logger.error("Unable to get hint.", e);
                }
            }

            // roboMap is null when no map option was given.
            return new ExecResult(ok, messages, roboMap, new Profile(countingProfiler.asHashMap()), actionRecorder.getRecording(), hint);
        } else if (cmd instanceof DefaultCommand) {

            DefaultCommand dcmd = (DefaultCommand) cmd;
            String name = dcmd.getName();

            if ("GetMap".equals(name)) {
                try {
                    String mapString = MapUtil.get(dcmd.getArguments(), "map", null);
                    // A missing map argument and a map that fails to load both yield a null
                    // result.
                    return (mapString != null) ? new DefaultResult("map", roboMapCache.get(mapString)) : null;
                } catch (Exception e) {
                    logger.error("Unable to get map.", e);
                }
            } else if ("FormatScript".equals(name)) {
                String script = MapUtil.get(dcmd.arguments, "script", "");
                try {
                    // On a formatting error the unformatted script is returned.
                    script = new RoboScriptFormatterRegex(true).format(script, false);
                } catch (Exception e) {
                }
                return new DefaultResult("script", script);
            } else if ("TranslateScript".equals(name)) {

                ResourceManager rm = Controller.getInstance().getResourceManager();

                String script = MapUtil.get(dcmd.arguments, "script", "");
                // The source language defaults to one guessed from the script and the target to
                // en; guessRLD runs even when from is given, because Java evaluates the default
                // argument first.
                String fromLang = MapUtil.get(dcmd.arguments, "from", rm.guessRLD(script));
                String toLang = MapUtil.get(dcmd.arguments, "to", "en");

                try {
                    script = Translator.translate(script, rm.getRLD(fromLang), rm.getRLD(toLang));
                } catch (Exception e) {
                    logger.error("Unable to translate script.", e);
                    // A failed translation answers with a null result rather than the untranslated
                    // script.
                    return null;
                }

                Map<String, Object> map = new HashMap<>();
                map.put("script", script);
                map.put("from", fromLang);
                map.put("to", toLang);

                return new DefaultResult(map);
            } else if ("ExportScript".equals(name)) {
                String script = MapUtil.get(dcmd.arguments, "script", "");
                File templateFile = new File(MapUtil.get(dcmd.arguments, "template", ""));
                String output = "";
                try {
                    // only the templates of the export folder, the ones the export dialog lists
                    File templateDir = new File(ResourceManager.APP_DIR, "export/templates").getCanonicalFile();
                    // Canonical paths resolve .. and symbolic links before the prefix test, and
                    // Path.startsWith compares whole name elements, so export/templates2 does not
                    // match export/templates; any template outside the folder yields empty output.
                    if (templateFile.getCanonicalFile().toPath().startsWith(templateDir.toPath())) {
                        output = LanvoMex.export(script, templateFile);
                    }
                } catch (Exception e) {
                }
                return new DefaultResult("output", output);
            } else if ("RILScript".equals(name)) {
                String script = MapUtil.get(dcmd.arguments, "script", "");
                String output = "";
                // Any compile or conversion error yields empty output.
                try {
                    Controller.getInstance().getResourceManager().guessRLD(script);
                    RoboCompiler5 compiler = new RoboCompiler5(script, true);
                    Program program = compiler.compile();
                    output = new LanvoMexIntermediateLanguage().toRIL(program);
                } catch (Exception e) {
                }
                return new DefaultResult("output", output);
            } else if ("ClearCache".equals(name)) {
                clearCache();
            } else if ("SetCache".equals(name)) {
                // A missing size sets 0; a non-numeric size throws, and ServerThread logs the
                // error before writing a null result.
                setCacheSize(Integer.parseInt(MapUtil.get(dcmd.arguments, "size", "0")));
            } else if ("ServerInfo".equals(dcmd.getName())) {
                return new DefaultResult(serverInfo());
            }
        } else if (cmd instanceof QuitCommand) {
            return new QuitResult(true);
        }
        return null;
    }

    @Override
    public String toString() {
        return "Server{" +
                "port=" + port +
                ", timeout=" + timeout +
                ", maxClients=" + maxClients +
                ", cacheSize=" + cacheSize +
                ", accepting=" + accepting +
                '}';
    }


    /**
     * Exits the whole process. The logged seconds use integer division, so a timeout of 1500 ms is
     * reported as 1.
     */
    public class ShutdownTask extends TimerTask {

        @Override
        public void run() {
            logger.warn("Server timeout. No clients connected after " + (timeout / 1000) + " seconds.");
            System.exit(0);
        }
    }

    /**
     * Used as a Callable: call runs run on the executor's thread, so this Thread is never started
     * itself and its name only labels log lines.
     */
    public class ServerThread extends Thread implements Callable<Object> {

        private Socket socket = null;
        private int id;

        public ServerThread(Socket socket) {
            // The id counter is static and shared, so it is read and advanced under the Server
            // lock.
            synchronized (Server.this) {
                setName("ID "+serverThreadId);
                this.socket = socket;
                this.id = serverThreadId;
                serverThreadId++;
            }
        }

        @Override
        public Object call() throws Exception {
            run();

            return null;
        }

        @Override
        public void run() {
            logger.info("Starting session " + getName());
            OutputStream out = null;
            InputStream in = null;

            GsonBuilder gsonBuilder = new GsonBuilder();
            // One converter serves both directions, so the polymorphic Command and Result types
            // survive the JSON round trip.
            gsonBuilder.registerTypeAdapter(Command.class, new CommandTypeConverter());
            gsonBuilder.registerTypeAdapter(Result.class, new CommandTypeConverter());
            final Gson gson = gsonBuilder.create();
            JsonReader reader = null;
            JsonWriter writer = null;

            try {
                // the job's timeout cannot interrupt a blocked read, so the read ends at that time
                // itself; else a client that sends nothing keeps the server locked
                socket.setSoTimeout(jobTimeout);
                in = socket.getInputStream();
                out = socket.getOutputStream();
                // Requests and responses are both UTF-16, so clients must use the same encoding.
                reader = new JsonReader(new InputStreamReader(in, "UTF-16"));
                final OutputStreamWriter outputStreamWriter = new OutputStreamWriter(out, "UTF-16");
                writer = new JsonWriter(outputStreamWriter);

                // Reading, processing and writing all happen under the Server lock, the same
                // monitor that process synchronizes on.
                synchronized (Server.this) {
                    final Command command = gson.fromJson(reader, Command.class);
                    logger.info("Command successfully read from Json: " + command);

                    final long startMillis = System.currentTimeMillis();
                    Result result = null;
                    try {
                        result = process(command, socket);
                    } catch (Exception e) {
                        logger.error("Error processing command: " + command, e);
                        e.printStackTrace();
                    }
                    // When processing failed, result is null and that null is what gets
                    // serialized.
                    gson.toJson(result, Result.class, writer);
                    // Closing the writer flushes the response before the timing is logged.
                    writer.close();

                    final double t = (System.currentTimeMillis() - startMillis) / 1000.0;
                    logger.info(command + String.format(Locale.ENGLISH, " finished in %.3f s", t));
                }
            } catch (Exception ex) {
                logger.error("Connection error.", ex);
            } finally {
                // Each stream is closed whether or not the session failed; a failing close is
                // logged and the rest of the cleanup ends there.
                try {
                    if (reader != null) {
                        reader.close();
                    }
                    if (writer != null) {
                        writer.close();
                    }
                    if (in != null) {
                        in.close();
                    }
                    if (out != null) {
                        out.close();
                    }
                    if (socket != null) {
                        socket.close();
                    }
                } catch (IOException e) {
                    logger.error("Closing connection error.", e);
                }
            }

            logger.info("Ended session " + getName());

            // The count and countdown are updated after the socket is closed, so checkTimeout sees
            // this client gone and may restart the shutdown timer.
            nClients--;
            checkTimeout();
        }
    }


}
