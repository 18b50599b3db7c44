package net.lanvomex.script.compile;

import java.util.HashMap;
import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.lanvomex.Controller;
import net.lanvomex.ResourceManager;
import net.lanvomex.LanvoMex;

/**
 * Utility class for anonymizing LanvoMex sourcecode. Comments get replaced
 * by "# ...", identifiers get renamed according to their occurrence
 * (v0, v1, v2, ...) and commands are translated to English.
 */
public class Anonymizer {

    /**
     * Matches from a "#" up to, but not including, the next newline or the end of input, so line
     * breaks survive the replacement.
     */
    private static final Pattern COMMENT = Pattern.compile("#.*?(?=\\n|\\z)");
    /**
     * An identifier starts with a letter plus any combining marks and continues with letters,
     * marks, digits or underscores; bare numbers never match and stay unchanged.
     */
    private static final Pattern IDENTIFIER = Pattern.compile("(\\p{L}\\p{M}*)[\\p{L}\\p{M}0-9_]*");
    private Set<String> allKeywords;
    private boolean anonymizeComments;
    private boolean anonymizeVariables;
    private boolean anonymizeLanguage;

    /**
     * Anonymizes everything - comments, variable names and translates the
     * language to English.
     */
    public Anonymizer() {
        this(true, true, true);
    }

    /**
     * Constructor.
     * @param anonymizeComments if comments should be removed
     * @param anonymizeVariables if variables should be renamed
     * @param anonymizeLanguage if the language should be translated to English
     */
    public Anonymizer(boolean anonymizeComments, boolean anonymizeVariables, boolean anonymizeLanguage) {
        this.anonymizeComments = anonymizeComments;
        this.anonymizeVariables = anonymizeVariables;
        this.anonymizeLanguage = anonymizeLanguage;
        allKeywords = new HashSet<String>();
        ResourceManager rm = Controller.getInstance().getResourceManager();
        Set<String> langs = rm.getSupportedRLDLanguages();
        for (String lang : langs) {
            ResourceBundle rld = rm.getRLD(lang);
            Set<String> keywords = new HashSet<String>();
            // Only the translated words are collected, lower-cased, and from every supported
            // language, so a keyword written in any language is kept.
            for (String key : rld.keySet()) {
                keywords.add(rld.getString(key).toLowerCase());
            }
            allKeywords.addAll(keywords);
        }
    }

    /**
     * Anonymizes a LanvoMex source. The anonymization process depends on the
     * constructor settings.
     * @param src the sourcecode to anonymize
     * @return the anonymized version of the source
     */
    public String anonymize(String src) {
        // Comments go first: "# ..." holds no letters, so the renaming below cannot touch comment
        // text. When comments are kept, their words get renamed too.
        if (anonymizeComments) {
            src = COMMENT.matcher(src).replaceAll("# ...");
        }
        // Translation runs before renaming, so the keyword check below sees English words.
        if (anonymizeLanguage) {
            src = LanvoMex.translate(src, "en");
        }
        if (anonymizeVariables) {
            Matcher matcher = IDENTIFIER.matcher(src);
            StringBuffer result = new StringBuffer();
            HashMap<String, String> varMap = new HashMap<String, String>();
            int vari = 0;
            while (matcher.find()) {
                // Lookup is case-insensitive, so "Foo" and "foo" share one name; "a b A" becomes
                // "v0 v1 v0".
                String word = matcher.group().toLowerCase();
                if (allKeywords.contains(word)) {    // keywords are kept, in lower case
                    matcher.appendReplacement(result, word);
                } else {
                    String x = varMap.get(word);
                    if (x == null) {
                        x = "v" + (vari++);
                        varMap.put(word, x);
                    }
                    matcher.appendReplacement(result, x);
                }
            }
            // Copies the text after the last identifier, which appendReplacement alone would drop.
            matcher.appendTail(result);
            src = result.toString();
        }
        return src;
    }
}
