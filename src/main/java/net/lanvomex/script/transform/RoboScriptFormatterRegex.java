package net.lanvomex.script.transform;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Re-indents a script by the nesting of its { } blocks, line by line. Comments are copied
 * untouched and no line is joined or split, so the compiler's line numbers stay valid for the
 * formatted text.
 */
public class RoboScriptFormatterRegex {

    /** The code part of a line: everything before a "#". */
    private static final Pattern CODE = Pattern.compile("^[^#]*");
    /** The closing brackets at the start of a line, which dedent the line itself. */
    private static final Pattern LEADING_CLOSE = Pattern.compile("^[}\\s]*");

    private String indentUnit;

    /**
     * @param indentWithSpaces true to indent each level by four spaces, false by one tab
     */
    public RoboScriptFormatterRegex(boolean indentWithSpaces) {
        indentUnit = indentWithSpaces ? "    " : "\t";
    }

    /**
     * @param script the script text; "\r\n" line ends become "\n"
     * @param html true to escape &amp;, &lt; and &gt; and wrap the result in a pre element for
     *            display on a page, false for plain script text
     * @return the re-indented script, with as many lines as the given one
     */
    public String format(String script, boolean html) {
        String[] lines = script.replace("\r\n", "\n").split("\n", -1);
        StringBuilder out = new StringBuilder();
        int depth = 0;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            Matcher code = CODE.matcher(line);
            code.find();
            Matcher close = LEADING_CLOSE.matcher(code.group());
            close.find();
            int lineDepth = Math.max(0, depth - count(close.group(), '}'));
            if (!line.isEmpty()) {
                for (int d = 0; d < lineDepth; d++) {
                    out.append(indentUnit);
                }
                out.append(line);
            }
            if (i < lines.length - 1) {
                out.append('\n');
            }
            depth = Math.max(0, depth + count(code.group(), '{') - count(code.group(), '}'));
        }
        if (!html) {
            return out.toString();
        }
        return "<pre>" + out.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</pre>";
    }

    private static int count(String s, char c) {
        int n = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == c) {
                n++;
            }
        }
        return n;
    }
}
