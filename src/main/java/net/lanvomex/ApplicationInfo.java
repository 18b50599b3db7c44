package net.lanvomex;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class ApplicationInfo {

    public static final String NAME = "LanvoMex";
    public static final String VERSION_SHORT = "7.0";
    public static final String VERSION_LONG = "Version " + VERSION_SHORT;
    public static final String AUTHOR_SHORT = "Alex Sample / Sample Lab";
    public static final String AUTHOR_LONG = "Alex Sample / Sample Lab";
    public static final String COPYRIGHT = "Copyright © 2005 - 2018";
    public static final String WEB_URL = "http://www.app-site.example";
    public static final String GENERAL_EMAIL = "info@app-site.example";

    /**
     * Numeric form of the version; unlike the string constants it is not final, so any code may
     * reassign it.
     */
    public static double VERSION = 7.0;

    // count the source code

    public static void main(String[] args) throws IOException {
        Stat s = new Stat();
        File f = new File(".");
        count(f, s);
        System.out.println("Statistics of the LanvoMex source in: " + f.getAbsolutePath());
        System.out.println("------------------------");
        System.out.println("# files: " + s.fileCount);
        System.out.println("# lines: " + s.lineCount);
    }

    /**
     * Each entry listed inside a directory adds one to fileCount, whether it is a file or a
     * subdirectory, before recursing into it. Only regular files ending in .java (any case) add
     * lines, and .svn directories are never descended into. Example: a tree with A.java (10 lines)
     * and sub/B.java (5 lines) gives fileCount 3 and lineCount 15.
     */
    public static void count(File f, Stat s) throws IOException {
        if (f.isDirectory() && !f.getName().equals(".svn")) {
            File[] fs = f.listFiles();
            // listFiles returns null when the directory cannot be read, so such a directory adds
            // nothing.
            if (fs == null) return;
            for (File file : fs) {
                s.fileCount++;
                count(file, s);
            }
        } else {
            if (f.isFile() && f.getName().toLowerCase().endsWith(".java")) {
                BufferedReader br = new BufferedReader(new FileReader(f));
                while (br.readLine() != null)
                    s.lineCount++;
                br.close();
            }
        }
    }

    /**
     * Mutable counters passed down the recursion so every level adds to the same totals.
     */
    private static class Stat {
        int fileCount;
        int lineCount;
    }

}
