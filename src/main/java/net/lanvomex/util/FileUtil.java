/*
 * Static helpers for files: listing files whose names match a regular expression, either in a
 * local directory or among jar entries through ResourceManager, writing and reading whole text
 * files in a named charset, making temporary files, copying single files or whole trees filtered
 * by name suffix, and finding the platform's default documents folder. Jar listings return paths
 * with a leading "/", which is the form readFile with fromJar set passes on to JarUtil.
 */
package net.lanvomex.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileSystemView;

import net.lanvomex.ResourceManager;

public class FileUtil {
    /**
     * The pattern is a regular expression that must match the whole file name, e.g. ".*\\.txt";
     * File.listFiles returns null when dir is not a readable directory, and that case becomes an
     * empty array.
     */
    public static File[] listLocalFiles(File dir, final String pattern) {
        File[] files = dir.listFiles(new FileFilter() {
            public boolean accept(File pathname) {
                String name = pathname.getName();
                return name.matches(pattern);
            }
        });
        return (files==null) ? new File[0] : files;
    }
    public static File[] listLocalFiles(String dir, String pattern) {
        return listLocalFiles(new File(dir), pattern);
    }

    public static File[] listFiles(File dir, String pattern, boolean inJar) {
        if (inJar) {
            try {
                // Both separator kinds in the directory path become dots before "/" and the
                // pattern are appended, so "app/misc" with pattern p is looked up as "app.misc/p".
                String path = dir.getPath()
                        .replace('/', '.')
                        .replace('\\','.');
                ArrayList<String> entries = ResourceManager.jarEntries(path + "/" + pattern);
                File[] files = new File[entries.size()];
                for (int i = 0, m = entries.size(); i < m; i++) {
                    String bundle = entries.get(i);
                    // The leading "/" marks the result as a jar path for readFile(File, String,
                    // true).
                    files[i] = new File("/" + bundle);
                }
                return files;
            } catch (IOException e) {
                return null;
            }
        } else {
            return listLocalFiles(dir, pattern);
        }
    }

    public static void writeFile(File target, String content, String charsetName)  throws IOException {
        BufferedWriter writer = null;
        try {
            // FileOutputStream creates or truncates the target before the charset name is checked;
            // closing in the finally block flushes the buffered text.
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(target), charsetName));
            writer.write(content);
        } finally {
            if (writer != null) writer.close();
        }
    }

    public static void writeFile(File target, String content) throws IOException {
        // Uses the platform default charset, while readFile(File) assumes UTF-8.
        writeFile(target, content, Charset.defaultCharset().name());
    }

    public static File writeTmpFile(String name, String extension, String content) throws IOException {
        // createTempFile adds a unique part to the name and needs a prefix of at least three
        // characters; the file is removed when the JVM exits normally.
        File temp = File.createTempFile(name, extension);
        temp.deleteOnExit();
        writeFile(temp, content);
        return temp;
    }

    public static File writeTmpFile(String name, String content) throws IOException {
        // Unlike the overload above, the name is used as given inside java.io.tmpdir, so an
        // existing file of that name is overwritten.
        File temp = new File(System.getProperty("java.io.tmpdir"), name);
        temp.deleteOnExit();
        writeFile(temp, content);
        return temp;
    }

    public static String readFile(File path, String charsetName) throws IOException {
        return readFile(path, charsetName, false);
    }

    public static String readFile(File path) throws IOException {
        return readFile(path,"UTF-8",false);
    }

    public static String readFile(File path, String charsetName, boolean fromJar) throws IOException {
        // Only a path starting with a separator, as the jar listing produces, is read from the
        // jar; any other path is read from disk even when fromJar is set.
        if (fromJar && (path.toString().startsWith("/") || path.toString().startsWith("\\"))) {
            return JarUtil.readFileInJar(path, charsetName);
        }
        FileInputStream stream = new FileInputStream(path);
        try {
            FileChannel fc = stream.getChannel();
            ByteBuffer bb = ByteBuffer.allocate((int) fc.size());
            fc.read(bb, 0);
            // Reading moved the position to the end; rewinding lets decode see the bytes from the
            // start, otherwise it would decode nothing.
            bb.rewind();
            /* Instead of using default, pass in a decoder. */
            return Charset.forName(charsetName).decode(bb).toString();
        }
        finally {
            stream.close();
        }
    }

    public static void copyFile(File sourceFile, File destFile) throws IOException {
        if (!destFile.exists()) {
            destFile.createNewFile();
        }

        FileChannel source = null;
        FileChannel destination = null;

        try {
            source = new FileInputStream(sourceFile).getChannel();
            destination = new FileOutputStream(destFile).getChannel();
            // transferFrom copies source.size() bytes to position 0 of the destination, which
            // FileOutputStream has already truncated.
            destination.transferFrom(source, 0, source.size());
        } finally {
            if (source != null) {
                source.close();
            }
            if (destination != null) {
                destination.close();
            }
        }
    }

    public static void copyFiles(final String ext, final File sourceDir, File destDir) throws IOException {
        File[] files = sourceDir.listFiles(new FileFilter() {
            public boolean accept(File file) {
                // The filter does the recursion as a side effect: each subdirectory gets a
                // directory of the same name under destDir and is copied into it, then is rejected
                // so that only files reach the loop below; an I/O failure in one subtree is
                // printed and the remaining entries continue.
                if (file.isDirectory()) {
                    try {
                        File destSubDir = new File(destDir,file.getName());
                        if (destSubDir.exists() || destSubDir.mkdir()) {
                            FileUtil.copyFiles(ext, new File(sourceDir, file.getName()), destSubDir);
                        }
                    } catch (IOException e) {
                        System.err.println(file);
                        e.printStackTrace();
                    }
                    return false;
                } else {
                    // A plain suffix test, not a pattern; an empty ext accepts every file.
                    return file.getName().endsWith(ext);
                }
            }
        });
        if (files != null) {
            for (File file : files) {
                copyFile(file, new File(destDir, file.getName()));
            }
        }
    }


    public static boolean ensureDir(File file) {
        if (!file.exists()) try {
            // mkdir creates only the last path element, so with a missing parent the directory
            // stays absent and the method returns false.
            file.mkdir();
        } catch (Exception ignored) { }
        return file.exists();
    }

    public static File getMyDocumentsDir() {
        // A file chooser is built only to reach its FileSystemView, whose default directory is
        // chosen by the platform.
        JFileChooser chooser = new JFileChooser();
        FileSystemView fileSystemView = chooser.getFileSystemView();
        return fileSystemView.getDefaultDirectory();
    }

    /**
     * List files matching a pattern. In case of a jar based file list an I/O error yields null.
     * @param dir directory to search
     * @param pattern pattern to match
     * @param inJar search in jar?
     * @return list of matched files
     */
    public static File[] listFiles(String dir, String pattern, boolean inJar) {
        return listFiles(new File(dir), pattern, inJar);
    }
}
