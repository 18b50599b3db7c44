package net.lanvomex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import org.junit.BeforeClass;
import org.junit.Test;

import com.google.gson.Gson;

import net.lanvomex.script.compile.RoboCompiler5;
import net.lanvomex.script.hook.CountingProfiler;
import net.lanvomex.script.validation.RuleLookup;
import net.lanvomex.script.validation.ValidationCheckCNF;
import net.lanvomex.server.Success;
import net.lanvomex.util.FileUtil;
import net.lanvomex.world.TileMap;

/**
 * The application folder as the program reads it: every label and robot language bundle, the
 * maps, the sample scripts and the demo challenge.
 */
public class ResourcesTest {

    private static ResourceManager rm;

    @BeforeClass
    public static void start() {
        rm = TestSupport.controller().getResourceManager();
    }

    /**
     * Each label bundle is used in its own language, and holds itself the keys read at start
     * without the English fallback (a missing one ends the program).
     */
    @Test
    public void labelBundles() throws Exception {
        Locale current = rm.getCurrentLocale();
        Locale jvmDefault = Locale.getDefault();
        ResourceBundle en = new PropertyResourceBundle(new FileReader("misc/LabelsBundle_en.properties"));
        try {
            assertEquals(2, rm.getSupportedLocales().length);
            for (Locale locale : rm.getSupportedLocales()) {
                rm.setCurrentLocale(locale);
                String file = "misc/LabelsBundle_" + locale.getLanguage() + ".properties";
                ResourceBundle bundle = new PropertyResourceBundle(new FileReader(file));
                for (String key : en.keySet()) {
                    if (key.startsWith("filechooser.") || key.matches("common\\.(Yes|No|Cancel|OK)")) {
                        assertTrue(file + " lacks " + key, bundle.containsKey(key));
                    }
                }
                // the bundle of the language in use answers, not the English fallback
                assertEquals(bundle.getString("menu.File"), rm.getLabel("menu.File"));
                assertTrue(String.format(rm.getLabel("gui.message.Welcome"), "Ada").contains("Ada"));
            }
            rm.setCurrentLocale(new Locale("nl"));
            assertNotEquals(en.getString("menu.File"), rm.getLabel("menu.File"));
        } finally {
            rm.setCurrentLocale(current);
            Locale.setDefault(jvmDefault);
        }
    }

    /**
     * Every robot language has all keys of English; no keyword is used twice in a language, nor
     * for another command in English.
     */
    @Test
    public void rldBundles() {
        ResourceBundle en = rm.getRLD("en");
        assertEquals(49, en.keySet().size());
        HashMap<String, String> englishKeyOf = new HashMap<>();
        for (String key : en.keySet()) {
            englishKeyOf.put(en.getString(key).toLowerCase(), key);
        }
        assertEquals(49, englishKeyOf.size());
        for (String lang : rm.getSupportedRLDLanguages()) {
            ResourceBundle rld = rm.getRLD(lang);
            assertEquals(lang, en.keySet(), rld.keySet());
            HashMap<String, String> seen = new HashMap<>();
            for (String key : rld.keySet()) {
                String word = rld.getString(key).toLowerCase();
                assertEquals(lang + " " + word, null, seen.put(word, key));
                String englishKey = englishKeyOf.get(word);
                assertTrue(lang + " " + word, englishKey == null || englishKey.equals(key));
            }
        }
    }

    /** default.map as the program opens it at start, and every other map loads with its start. */
    @Test
    public void maps() throws Exception {
        TileMap map = rm.loadMapFromMapPath("default.map");
        assertEquals(16 * 10, map.getWidth() * map.getHeight());
        assertEquals("2,6", map.getRobotStartX() + "," + map.getRobotStartY());
        assertEquals(2, map.getBeacons().size());
        assertEquals(5, map.getStrokes().size());
        assertTrue(map.isObstacle(0, 0));
        assertTrue(map.isObstacle(8, 4));
        for (String name : new String[] {"paint.map", "extras.map", "beacons.map", "demo/demo.map"}) {
            TileMap sample = rm.loadMapFromMapPath(name);
            assertTrue(name, sample.isClear(sample.getRobotStartX(), sample.getRobotStartY()));
        }
        assertNotNull(rm.loadMapFromMapPath("extras.map").getInitialScript());
    }

    /** The sample scripts, the demo's score script and its success.json compile. */
    @Test
    public void scriptsAndChallenge() throws Exception {
        rm.setRLD("en");
        for (File file : new File("scripts/en").listFiles()) {
            if (!file.getName().equals("pong.robo")) {
                assertNotNull(file.getName(), new RoboCompiler5(FileUtil.readFile(file), true).compile());
            }
        }
        String score = FileUtil.readFile(new File("maps/demo/score.irobo"), "UTF-16");
        assertNotNull(new RoboCompiler5(score, true, CountingProfiler.KEYS).compile());
        Success success = new Gson().fromJson(FileUtil.readFile(new File("maps/demo/success.json")), Success.class);
        ValidationCheckCNF cnf = new ValidationCheckCNF(success.getValidationCheck());
        assertEquals(2, cnf.getPostRunWorldExpression().length);
        assertNotNull(RuleLookup.createFromHintRules(success.getHintRules()));
    }
}
