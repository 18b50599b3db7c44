/*
 * Writes a properties file with a comment and an entry continued by backslashes over three lines,
 * parses it and saves it over itself. It expects the same ISO-8859-1 text back.
 */
package net.lanvomex.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Reading a properties file line by line and saving it again.
 */
public class PropertiesParserTest {

    @Test
    public void continuedEntrySavesAsRead() throws Exception {
        File file = File.createTempFile("labels", ".properties");
        file.deleteOnExit();
        String text = "# labels\na=one \\\n    two \\\n    three\nb=x";
        Files.writeString(file.toPath(), text, StandardCharsets.ISO_8859_1);
        PropertiesParser parser = new PropertiesParser();
        parser.parse(file);
        parser.save(file);
        assertEquals(text, Files.readString(file.toPath(), StandardCharsets.ISO_8859_1));
    }
}
