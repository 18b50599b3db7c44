package net.lanvomex.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads resources packed in the application jar (web mode keeps every file there).
 */
public class JarUtil {

    /**
     * Reads the jar resource at path (e.g. "/maps/default.map"; backslashes count as slashes) as
     * text in the given charset.
     */
    public static String readFileInJar(File path, String charsetName) throws IOException {
        String name = path.getPath().replace('\\', '/');
        try (InputStream in = JarUtil.class.getResourceAsStream(name)) {
            if (in == null) {
                throw new FileNotFoundException(name);
            }
            return new String(in.readAllBytes(), charsetName);
        }
    }
}
