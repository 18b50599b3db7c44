/*
 * Talks to the server over one TCP socket, writing each command as one JSON value and then
 * blocking until one JSON reply arrives on the same socket. connect() must run first: it opens the
 * socket, the UTF-16 JSON reader and writer, the Gson instance that routes commands and results
 * through the converter, and a fresh options map. execute, getmap and serverInfo each write a
 * command, flush, read one Result and cast it to the expected class. close() sends a QuitCommand
 * and closes the socket, and the connect…Close methods wrap one request between connect() and
 * close().
 */
package net.lanvomex.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

/**
 * Minimal client for a LanvoMex server.
 */
public class Client {
    protected String host;
    protected int port;
    /**
     * Stays null until connect(); every request method and close() rely on it.
     */
    Socket socket = null;
    InputStream in = null;
    OutputStream out = null;
    Writer writer = null;
    Reader reader = null;
    JsonReader jsonReader = null;
    JsonWriter jsonWriter = null;

    Gson gson;

    // default client side options,
    Map<String, String> options;

    public Client() {
        this("localhost", 4000);
    }

    public Client(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public void connect() throws IOException {
        // we use two streams to directly stream from the JSON reader into an
        // object, and from an object into the JSON writer
        try {
            socket = new Socket(host, port);
            in = socket.getInputStream();
            out = socket.getOutputStream();
            // Both directions use UTF-16, so the server must use the same charset; Java's UTF-16
            // encoder also writes a byte-order mark first.
            reader = new InputStreamReader(in,"UTF-16");
            writer = new OutputStreamWriter(out, "UTF-16");
            jsonWriter = new JsonWriter(writer);
            jsonReader = new JsonReader(reader);
        } catch (UnknownHostException e){
            throw new IOException("help!!!!");
        }
        // create the JSON handler, which uses our converter to handle interfaces
        GsonBuilder gsonBuilder = new GsonBuilder();
        CommandTypeConverter converter = new CommandTypeConverter();
        // Needed for both interfaces because writes ask for Command.class and reads ask for
        // Result.class.
        gsonBuilder.registerTypeAdapter(Command.class, converter);
        gsonBuilder.registerTypeAdapter(Result.class, converter);
        gson = gsonBuilder.create();

        // default options,
        options = new HashMap();
        // Each connect() builds a fresh map with these defaults, so keys that earlier requests
        // added are gone after a reconnect.
        options.put("maxCommandsToExecute","1000");
        options.put("language", "en");
    }

    /**
     * Needs a prior connect(). The socket closes in finally, so it is released even if sending the
     * quit or closing the streams throws.
     */
    public void close() throws IOException {
        QuitCommand qcmd = new QuitCommand();
        try {
            gson.toJson(qcmd, Command.class, jsonWriter);
            jsonWriter.flush();
            jsonWriter.close();
            jsonReader.close();
        } finally {
            socket.close();
        }
    }

    public ExecResult execute(String script, String map) throws IOException {
        return this.execute(script, map, null);
    }
    /**
     * options is shared: a validationFile given once stays for later calls on this connection,
     * because a null argument leaves the key unchanged.
     */
    public ExecResult execute(String script, String map, String validationFile) throws IOException {
        options.put("map", map);
        if (validationFile != null) {
            options.put("validationFile", validationFile);
        }
        ExecCommand ecmd = new ExecCommand(script, options);
        // Without the flush the command could stay in the writer's buffer while fromJson blocks
        // waiting for a reply.
        gson.toJson(ecmd, Command.class, jsonWriter);
        jsonWriter.flush();
        // The reply's class is whatever the server names; anything other than ExecResult makes
        // this cast throw ClassCastException.
        return (ExecResult)gson.fromJson(jsonReader, Result.class);
    }

    public DefaultResult getmap(String map) throws IOException {
        options.put("map", map);
        DefaultCommand ecmd = new DefaultCommand("GetMap", options);
        gson.toJson(ecmd, Command.class, jsonWriter);
        jsonWriter.flush();
        return (DefaultResult)gson.fromJson(jsonReader, Result.class);
    }

    public DefaultResult serverInfo() throws IOException {
        // Gson omits the null options field by default.
        DefaultCommand ecmd = new DefaultCommand("ServerInfo", null);
        gson.toJson(ecmd, Command.class, jsonWriter);
        jsonWriter.flush();
        return (DefaultResult)gson.fromJson(jsonReader, Result.class);
    }

    public ExecResult connectExecuteClose(String script, String map) throws IOException {
        return this.connectExecuteClose(script, map,null);
    }

    /**
     * connect() is outside the try, so if it fails nothing is closed. close() always runs, and its
     * IOException is swallowed, so a result is still returned.
     */
    public ExecResult connectExecuteClose(String script, String map, String validationFile) throws IOException {
        connect();
        Result result = null;
        try {
            result = execute(script, map, validationFile);
        } finally {
            try {
                close();
            } catch (IOException e){
                // fail silently
            }
        }
        return (ExecResult)result;
    }

    public DefaultResult connectGetMapClose(String map) throws IOException {
        connect();
        Result result = null;
        try {
            result = getmap(map);
        } finally {
            try {
                close();
            } catch (IOException e){
                // fail silently
            }
        }
        return (DefaultResult)result;
    }

    public DefaultResult connectServerInfoClose() throws IOException {
        connect();
        Result result = null;
        try {
            result = serverInfo();
        } finally {
            try {
                close();
            } catch (IOException e){
                // fail silently
            }
        }
        return (DefaultResult)result;
    }
}
