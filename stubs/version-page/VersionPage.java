/*
 * Stand-in for the vendor's version page (ResourceManager.DESKTOP_VERSION_URLS,
 * http://www.codingschool.example/go/desktop/version), which VersionChecker asks at start when
 * the preference CheckForUpdates is true. That server cannot be reached here, so this one answers
 * the same path with "latest = <version>", the version given on the command line.
 *
 * Run:   java stubs/version-page/VersionPage.java <port> <version>
 * Then start LanvoMex with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>, so that the request
 * for the vendor's host reaches this server through the standard proxy settings.
 */
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;

/**
 * HTTP server on 127.0.0.1 that answers GET /go/desktop/version with the configured version.
 */
public class VersionPage {

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java VersionPage.java <port> <version>");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        byte[] body = ("latest = " + args[1] + "\n").getBytes(StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // Through a proxy the request line holds the whole URL; the context matches its path.
        server.createContext("/go/desktop/version", exchange -> {
            if ("GET".equals(exchange.getRequestMethod())) {
                exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } else {
                exchange.sendResponseHeaders(405, -1);
            }
            exchange.close();
        });
        server.start();
        System.out.println("version page on 127.0.0.1:" + port + " answers latest = " + args[1]);
    }
}
