/*
 * Starts the JSON server once for all tests in a daemon thread of this JVM, on a port found by
 * briefly binding port 0, then waits until that thread sits in ServerSocket.accept before making
 * the first connection, a ServerInfo. It also builds temporary challenge folders, each holding a
 * copy of the demo map and its own success.json. Tests reach the server either through Client's
 * connect...Close helpers or through call, which writes one Command as JSON on a Client's socket
 * and reads back one Result. The port, the first ServerInfo answer and the challenge folder are
 * static and set only in startServer. SetCache in cacheServerInfoAndQuit changes the shared
 * server's cache for whatever runs after it.
 */
package net.lanvomex.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import net.lanvomex.Controller;
import net.lanvomex.TestSupport;
import net.lanvomex.util.EventTimingStatistics;

/**
 * The JSON server started in this JVM on 127.0.0.1 and a free port, from the application folder,
 * asked through Client. Quit answers without ending the server, so it can be asked here.
 */
public class ServerTest {

    /**
     * Turns right, moves two cells, picks up a beacon and moves four more. It passes the demo
     * map's check with two forward commands, which the score and profile asserts count.
     */
    private static final String SOLUTION = "right\nforward(2)\ngripperGet\nforward(4)";
    /**
     * Set once in startServer and used by every connection the tests open.
     */
    private static int port;
    /**
     * Read before any test runs, so connections.current in it counts only the asking connection.
     */
    private static DefaultResult firstServerInfo;
    /**
     * Holds one subfolder per challenge, each with demo.map and success.json; scriptServices also
     * copies a template into it.
     */
    private static Path challenges;

    @BeforeClass
    public static void startServer() throws Exception {
        Controller controller = TestSupport.controller();
        // The flag is read before the server starts and written back once it accepts, so starting
        // the server leaves the shared controller's setting as it was.
        boolean preprocessing = controller.isDoPreprocessing();
        // The probe socket is closed before the server binds, so the server can take the port it
        // reported.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        // init blocks while serving, so it gets its own thread; as a daemon that thread does not
        // keep the JVM alive after the tests.
        Thread server = new Thread(() -> Server.getInstance().init(
                new String[] {"-server", "-port=" + port, "-cachesize=4"}), "test server");
        server.setDaemon(true);
        server.start();
        // wait until the server blocks in accept: a probing connection would not be the first
        long end = System.currentTimeMillis() + 20000;
        while (!inAccept(server)) {
            // Fails once 20 s have passed without the server thread reaching accept.
            assertTrue("server did not start", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        controller.setDoPreprocessing(preprocessing);
        // The very first connection, checked in cacheServerInfoAndQuit.
        firstServerInfo = new Client("127.0.0.1", port).connectServerInfoClose();

        challenges = Files.createTempDirectory("challenges");
        String map = Files.readString(Path.of("maps/demo/demo.map"));
        // "bad": a check with a variable argument, which the check compiler refuses
        writeChallenge("bad", map, "{\"validationCheck\":{\"postRunWorld\":\"robot(x,2)\"}}");
        // The check passes only if variable count is 3 after the run. "shorter" is given when the
        // script exceeds 100 basic commands, "fetch" when the robot holds no beacon.
        writeChallenge("vars", map, "{\"validationCheck\":{\"postRunProgram\":\"variableEquals_count(3)\"},"
                + "\"hintRules\":[{\"premise\":\"not maxBasicCommands(100)\",\"hint\":\"shorter\"},"
                + "{\"premise\":\"not robotHasBeacon\",\"hint\":\"fetch\"}]}");
    }

    /**
     * Takes a snapshot of the thread's stack and looks for a ServerSocket.accept frame, so it is
     * true only while the thread is inside accept at that moment.
     */
    private static boolean inAccept(Thread thread) {
        for (StackTraceElement element : thread.getStackTrace()) {
            if (element.getClassName().equals(ServerSocket.class.getName()) && element.getMethodName().equals("accept")) {
                return true;
            }
        }
        return false;
    }

    private static void writeChallenge(String name, String map, String success) throws IOException {
        // challenge(name) hands the server this demo.map path, and success.json sits beside it in
        // the same folder.
        Path dir = Files.createDirectories(challenges.resolve(name));
        Files.writeString(dir.resolve("demo.map"), map);
        Files.writeString(dir.resolve("success.json"), success);
    }

    private static String challenge(String name) {
        return challenges.resolve(name).resolve("demo.map").toString();
    }

    /** Sends one command the way Client does and reads the one answer. */
    private static Result call(Command command) throws IOException {
        Client client = new Client("127.0.0.1", port);
        client.connect();
        // a server that does not answer fails the test instead of hanging it
        client.socket.setSoTimeout(15000);
        try {
            // Writes with the declared type Command. Callers cast the answer to DefaultResult or
            // QuitResult, so reading with Result.class has to yield the concrete subtype.
            client.gson.toJson(command, Command.class, client.jsonWriter);
            client.jsonWriter.flush();
            return client.gson.fromJson(client.jsonReader, Result.class);
        } finally {
            // Closing in finally also releases the connection when the read fails or times out.
            client.socket.close();
        }
    }

    private static Object value(Command command, String key) throws IOException {
        // Gson reads JSON numbers in this map as Double, which is why callers compare with
        // (double) port, 5.0, 7.0 and 1.0.
        return ((DefaultResult) call(command)).values.get(key);
    }

    private static DefaultCommand command(String name, String... keyValues) {
        Map<String, String> arguments = new HashMap<>();
        // Arguments come in key, value pairs: an odd count throws at keyValues[i + 1], and a
        // repeated key keeps its last value.
        for (int i = 0; i < keyValues.length; i += 2) {
            arguments.put(keyValues[i], keyValues[i + 1]);
        }
        return new DefaultCommand(name, arguments);
    }

    @Test
    public void execValidatesScoresAndRecords() throws IOException {
        ExecResult result = new Client("127.0.0.1", port).connectExecuteClose(SOLUTION, "maps/demo/demo.map");
        assertTrue(result.isSuccess());
        assertNull(result.getHint());
        // Two forward commands in SOLUTION give a moveForward count of 2.
        assertEquals(2, result.getProfile().value("moveForward"));
        assertEquals(11, result.getMap().width);
        ArrayList<Recording.KeyFrame> frames = result.getRecording().getKeyFrames();
        assertEquals(4, frames.size());
        Recording.KeyFrame last = frames.get(3);
        assertEquals("robotEB", last.sprite);
        assertEquals("MoveForward", last.action[0]);
        // The expected src is 2 * 11 + 4 = 26, built on the width of 11 asserted above.
        assertEquals(2 * 11 + 4, last.src);
        // score.irobo: 100 - 5 per forward command
        assertEquals(90, last.score);
    }

    @Test
    public void failedCheckGivesAHint() throws IOException {
        // Without gripperGet the robot ends without a beacon, so the check fails and the hint
        // carries the premise "not robotHasBeacon".
        ExecResult result = new Client("127.0.0.1", port).connectExecuteClose("right\nforward(2)", "maps/demo/demo.map");
        assertFalse(result.isSuccess());
        assertEquals("not robotHasBeacon", result.getHint().getPremise());
    }

    @Test
    public void badInputIsAnswered() throws IOException {
        // One Client serves several calls here; each connectExecuteClose opens and closes its own
        // connection.
        Client client = new Client("127.0.0.1", port);
        // a success.json whose check does not compile: the run is still answered and not validated
        assertTrue(client.connectExecuteClose(SOLUTION, challenge("bad")).isSuccess());
        // An unfinished call does not compile; the answer is unsuccessful and its first message
        // has type "error".
        ExecResult broken = client.connectExecuteClose("forward(", "maps/demo/demo.map");
        assertFalse(broken.isSuccess());
        assertEquals("error", broken.getMessages()[0].getType());
        // a map that does not exist: the answer is null, not a hang
        assertNull(client.connectExecuteClose(SOLUTION, "maps/nowhere.map"));
    }

    @Test
    public void variablesAndHintsOfScriptsThatDoNotCompile() throws IOException {
        Client client = new Client("127.0.0.1", port);
        // 1 + 2 makes count 3 and meets variableEquals_count(3); count = 4 fails the same check.
        assertTrue(client.connectExecuteClose("count = 1 + 2\n" + SOLUTION, challenge("vars")).isSuccess());
        assertFalse(client.connectExecuteClose("count = 4\n" + SOLUTION, challenge("vars")).isSuccess());
        // no program: the program premise is skipped and the world premise still gives its hint
        ExecResult broken = client.connectExecuteClose("forward(", challenge("vars"));
        assertEquals("fetch", broken.getHint().hint);
    }

    @Test
    public void clientThatSendsNothingHoldsTheServerOnlyForTheJobTimeout() throws IOException {
        // The silent socket stays open and sends nothing while ServerInfo is asked. The answer
        // must come within call's 15 s read timeout.
        try (Socket silent = new Socket("127.0.0.1", port)) {
            assertEquals((double) port, value(command("ServerInfo"), "network.port"));
        }
    }

    @Test
    public void getMap() throws IOException {
        DefaultResult result = new Client("127.0.0.1", port).connectGetMapClose("maps/demo/demo.map");
        Map<?, ?> map = (Map<?, ?>) result.values.get("map");
        assertEquals(5.0, map.get("height"));
    }

    @Test
    public void scriptServices() throws IOException {
        // The expected form indents the block body by four spaces.
        String formatted = (String) value(command("FormatScript", "script", "repeat(2) {\nforward(1)\n}"), "script");
        assertEquals("repeat(2) {\n    forward(1)\n}", formatted);
        // Translation from en to nl is expected to contain the Dutch word for forward, "vooruit".
        String dutch = (String) value(command("TranslateScript", "script", "forward(1)", "from", "en", "to", "nl"), "script");
        assertTrue(dutch, dutch.contains("vooruit"));
        String java = (String) value(command("ExportScript", "script", "forward(1)",
                "template", "export/templates/java.tpl.java"), "output");
        assertTrue(java, java.contains("forward(1)"));
        // the same template outside export/templates is not read
        Path copy = Files.copy(Path.of("export/templates/java.tpl.java"), challenges.resolve("java.tpl.java"));
        // The copy outside export/templates yields an empty output string.
        assertEquals("", value(command("ExportScript", "script", "forward(1)", "template", copy.toString()), "output"));
        String ril = (String) value(command("RILScript", "script", "forward(1)"), "output");
        // The RIL output is expected to open with a main procedure.
        assertTrue(ril, ril.startsWith("proc main\n"));
    }

    @Test
    public void connectionsPerSecondIsARunningAverage() throws InterruptedException {
        EventTimingStatistics statistics = new EventTimingStatistics(60);
        statistics.start();
        Thread.sleep(200);
        // One update comes about 200 ms after start and the next about 20 ms later.
        statistics.update();
        Thread.sleep(20);
        statistics.update();
        // with the server's 60 s constant one short interval hardly moves a 0.2 s average
        assertTrue(statistics.toString(), statistics.getAveregeDt() > 0.1);
        assertTrue(statistics.toString(), statistics.getVarianceDt() >= 0);
    }

    @Test
    public void cacheServerInfoAndQuit() throws IOException {
        assertNotNull("ServerInfo as the first connection", firstServerInfo);
        assertEquals((double) port, firstServerInfo.values.get("network.port"));
        // the asking connection itself
        assertEquals(1.0, firstServerInfo.values.get("connections.current"));
        // SetCache and ClearCache answer with a JSON null, which call returns as null.
        assertNull(call(command("SetCache", "size", "7")));
        assertNull(call(command("ClearCache")));
        DefaultResult info = new Client("127.0.0.1", port).connectServerInfoClose();
        // The server started with -cachesize=4, so 7.0 shows SetCache took effect.
        assertEquals(7.0, info.values.get("cache.maxsize"));
        // Quit answers with a QuitResult whose success is true.
        QuitResult quit = (QuitResult) call(new QuitCommand());
        assertTrue(quit.success);
        // the server goes on serving
        assertNotNull(new Client("127.0.0.1", port).connectServerInfoClose());
    }
}
