package net.lanvomex.script.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import net.lanvomex.TestSupport;

/**
 * The syntax tables given to external editors, and the RLD keys the commands report.
 */
public class CommandInfoTest {

    @BeforeClass
    public static void start() {
        TestSupport.controller();
    }

    @Test
    public void syntaxJsonHasAnEntryForEveryKeyword() {
        String json = CommandInfo.createJsonSyntax();
        assertFalse(json, json.contains("null"));
        assertTrue(json, json.contains("\"keywords\":[\"forward\",\"backward\",\"right\",\"left\","));
        assertTrue(json, json.contains("\"flowKeywords\":[\"als\",\"anders\",\"procedure\",\"herhaal\","));
        assertTrue(json, json.contains("\"flowKeywordsArgs\":[\"(){\",\"{\",\"\",\"(3){\","));
        String rld = CommandInfo.createJsonRLD();
        assertTrue(rld, rld.contains("'Repeat':'herhaal'") && rld.contains("'Repeat':'repeat'"));
    }

    /** Sounds and validation literals look commands up by the key they report. */
    @Test
    public void everyPrototypeReportsItsOwnKey() {
        for (Map.Entry<String, Command> e : CommandInfo.prototypes.entrySet()) {
            assertEquals(e.getKey(), e.getValue().getRldKey());
        }
    }
}
