package net.lanvomex.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

/**
 * Small web helpers: file URLs for the browser, and one-line answers of web pages such as the
 * version page.
 */
public class WebUtil {

    /** Connect and read timeout in ms; the version check runs on the event thread at start. */
    private static final int TIMEOUT = 3000;

    public static String toUrl(File file) {
        return file.toURI().toString();
    }

    /**
     * Asks each base URL with the query appended until one answers with status 200, and returns
     * that body joined into one line. Returns null when none answers.
     */
    public static String getSingleLine(String query, String[] baseUrls) {
        for (String base : baseUrls) {
            try {
                URLConnection con = new URL(base + query).openConnection();
                con.setConnectTimeout(TIMEOUT);
                con.setReadTimeout(TIMEOUT);
                if (con instanceof HttpURLConnection && ((HttpURLConnection) con).getResponseCode() != HttpURLConnection.HTTP_OK) {
                    continue;
                }
                StringBuilder sb = new StringBuilder();
                try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = in.readLine()) != null) {
                        sb.append(line).append(' ');
                    }
                }
                return sb.toString().trim();
            } catch (Exception e) {
                System.err.println("No answer from " + base + ": " + e);
            }
        }
        return null;
    }
}
