/*
 * Reads a properties-style file into an ordered list of Line records, one per physical line, so
 * values can be looked up and replaced by key and the file written back in its original order with
 * its comments and layout. parse fills the list, get and update work on it, patch runs update for
 * every entry key present in another resource bundle, and save or toString render the list again.
 * parse appends to the existing list, so parsing two files keeps the lines of both.
 */
package net.lanvomex.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.PropertyResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parse element of a properties.file.
 * Original lines are kept. Parsing is done as follow:
 * <ul>
 * <li>Comment lines (beginning with ! or #).</li>
 * <li>Entry lines (<i>key<i> = </i>value</i>) values beginning and ending up with whitespaces are stripped.</li>
 * <li>Other lines.</li>
 * </ul>
 *
 */
public class PropertiesParser {

    /**
     * EMPTY stands for blank lines and for any line that is neither a comment nor key=value, whose
     * text is not kept; CONTINUATION lines store their leading whitespace in the key field.
     */
    public enum LineType {
        COMMENT,
        ENTRY,
        CONTINUATION,
        EMPTY
    }

    /**
     * Instance constants: parse(File) picks Latin-1 for a .properties file and UTF-8 for any other
     * name, and save always writes Latin-1.
     */
    public final Charset LATIN_CHARSET = Charset.forName("ISO-8859-1");
    public final Charset UTF8_CHARSET = Charset.forName("UTF-8");

    protected final static Pattern COMMENT_PATTERN = Pattern.compile("^\\s*[!#]");
    /**
     * The key is everything before the first "=", trimmed, and the value is the trimmed rest: "  a
     * = b=c  " gives key "a" and value "b=c"; the key needs at least one character, and lines
     * using ":" do not match.
     */
    protected final static Pattern ENTRY_PATTERN = Pattern.compile("^\\s*(.+?)\\s*=\\s*(.*?)\\s*$");
    protected static final Pattern CONTINUATION_PATTERN = Pattern.compile("^\\s*(.*?)\\\\\\s*$");
    protected static final Pattern INDENT_PATTERN = Pattern.compile("^(\\s*)");

    protected List<Line> lines;

    public static void main(String[] args) {
        PropertiesParser ppp = new PropertiesParser();
        try {
            // The .gt file is read as UTF-8 because of its extension, then overlaid with the
            // values of the .properties bundle; the result is printed, not saved.
            ppp.parse(new File("app/misc/LabelsBundle_pt.gt"));
            ppp.patch(new File("app/misc/LabelsBundle_pt.properties"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        System.out.println("ppp = " + ppp);
    }

    public PropertiesParser() {
        lines = new ArrayList<Line>();
    }

    public void parse(File file) throws IOException {
        parse(file, file.getName().endsWith(".properties") ? LATIN_CHARSET : UTF8_CHARSET);
    }

    public void parse(File file, Charset charset) throws IOException {
        // default to ISO-8859-1
        if (charset == null) charset = LATIN_CHARSET;
        try (BufferedReader reader = Files.newBufferedReader(file.toPath(), charset)) {
            String lineStr;
            boolean continued = false;
            Matcher matcher;
            while ((lineStr = reader.readLine()) != null) {
                // Checked before the comment and entry tests, so a line following a continued line
                // is always a continuation, even if it starts with # or holds "=".
                if (continued) {
                    String indent = "";
                    matcher = INDENT_PATTERN.matcher(lineStr);
                    if (matcher.find()) {
                        indent = matcher.group(1);
                    }
                    // The value keeps any trailing backslash, so indent plus value rebuild the raw
                    // line.
                    String value = lineStr.substring(indent.length());
                    Line newLine = new Line(LineType.CONTINUATION, indent, value);
                    // check if line continues
                    continued = CONTINUATION_PATTERN.matcher(lineStr).find();
                    newLine.continued = continued;
                    lines.add(newLine);
                } else {
                    // The comment test comes first, so "# a=b" is stored as a comment, not an
                    // entry.
                    matcher = COMMENT_PATTERN.matcher(lineStr);
                    if (matcher.find()) {
                        lines.add(new Line(LineType.COMMENT, null, lineStr));
                        continued = false;
                        continue;
                    }
                    matcher = ENTRY_PATTERN.matcher(lineStr);
                    if (matcher.find()) {
                        Line newLine = new Line(LineType.ENTRY, matcher.group(1), matcher.group(2));
                        // check if line continues
                        continued = CONTINUATION_PATTERN.matcher(lineStr).find();
                        newLine.continued = continued;
                        lines.add(newLine);
                        continue;
                    }
                    lines.add(new Line(LineType.EMPTY, null, null));
                    continued = false;
                }
            }
        }
    }

    /**
     * Returns the value of the first line with this key, joined with its continuation lines: each
     * part loses a trailing backslash and spaces and is trimmed, so "a=foo \" followed by "  bar"
     * gives "foobar". A missing key gives null.
     */
    public String get(String key) {
        StringBuilder result = null;
        for (Line line : lines) {
            if (key.equals(line.key)) {
                result = new StringBuilder();
            }
            if (result == null) continue;
            if (!line.continued) {
                result.append(line.value
                        .replaceFirst("\\\\ {0,}$","") // remove tailing continuation
                        .trim());
                break;
            } else {
                result.append(line.value
                        .replaceFirst("\\\\ {0,}$","")
                        .trim());
            }
        }
        return (result!=null? result.toString() : null);
    }

    /**
     * Sets the first entry with this key to the new value and turns its continuation lines into
     * EMPTY lines, so the entry is written on one line and the old continuation lines as blank
     * ones; returns false and changes nothing when the key is absent.
     */
    public boolean update(String key, String value) {
        boolean found = false;
        for (Line line : lines) {
            if (key.equals(line.key)) {
                // new value with \ whitespace 'eaten up'
                line.value = value.replaceAll("\\\\\\s+","");
                found = true;
                // A single-line entry stops here, so lines after it are never cleared.
                if (!line.continued) break;
                // the entry keeps the new value; its continuation lines are cleared below
                line.continued = false;
                continue;
            }
            if (found) {
                line.lineType = LineType.EMPTY;
                line.key = null;
                line.value = null;
                // Clearing stops after the last line of the chain, the first one not marked
                // continued.
                if (!line.continued) break;
            }
        }
        return found;
    }

    public void patch(File file) throws IOException {
        try (FileInputStream fis = new FileInputStream(file)) {
            patch(new PropertyResourceBundle(fis));
        }
    }

    public void patch(PropertyResourceBundle bundle) {
        int nUnchanged = 0;
        int nUpdated = 0;
        // update walks lines again inside this loop; it changes only fields, never the list, so
        // the outer iteration is not disturbed, and the lines it clears are now EMPTY and get
        // skipped.
        for(Line line:lines) {
            if (line.lineType == LineType.ENTRY) {
                String key = line.key;
                if (bundle.containsKey(key)) {
                    this.update(key, bundle.getString(key));
                    nUpdated++;
                } else {
                    nUnchanged++;
                }
            }
        }
        // The first figure counts ENTRY lines, updated and unchanged together.
        System.out.format("%d lines, %d unchanged, %d updated%n", nUnchanged+nUpdated, nUnchanged, nUpdated);
    }

    public void save(File file) throws IOException {
        // Every line is escaped, and lines are joined with "\n", with no newline after the last
        // one.
        FileUtil.writeFile(file, toString(true), LATIN_CHARSET.name());
    }

    @Override
    public String toString() {
        return ListStrings.toString(lines, "", "", "\n");
    }

    public String toString(final boolean escaped) {
        return ListStrings.toString(new ListStrings.Transformer<Line>() {
            public String transform(Line line) {
                return line.toString(escaped);
            }
        }, lines,"","","\n");
    }

    public static class Line {

        LineType lineType;
        String key;
        String value;
        boolean continued;

        public Line(LineType lineType, final String key, final String value) {
            this.lineType = lineType;
            // Stored unescaped, so values hold the real characters; toEscapedString escapes them
            // again for saving.
            this.key = StringUtil.unicodeUnescape(key);
            this.value = StringUtil.unicodeUnescape(value);
        }

        @Override
        public String toString() { return toString(false); }

        public String toString(final boolean escaped) {
            return escaped ? toEscapedString() : toUnicodeString();
        }

        public String toUnicodeString() {
            // A line still marked continued keeps its trailing backslash in the value, as read,
            // so it is written back as it stands; update replaces the value and clears the mark.
            switch (lineType) {
                case COMMENT: return value;
                // Spaces around "=" dropped by the parser are not restored: "a = b" comes back as
                // "a=b".
                case ENTRY:   return key + "=" + value;
                case CONTINUATION: return key + value;
                default: return "";
            }
        }

        public String toEscapedString() {
            switch (lineType) {
                case COMMENT: return StringUtil.unicodeEscape(value);
                case ENTRY:   return StringUtil.unicodeEscape(key) + "=" + StringUtil.unicodeEscape(value);
                // Only the value is escaped; the indent kept in key is written as read.
                case CONTINUATION: return key + StringUtil.unicodeEscape(value);
                default: return "";
            }
        }
    }
}
