package net.lanvomex.util;

import java.io.File;
import java.io.IOException;

import net.lanvomex.ResourceManager;
import net.lanvomex.Translator;

/**
 * Developer tool: translates the robot keywords in every help page of one language into another.
 * The pages of misc/help_&lt;sourceLang&gt;/ are written under the same names to
 * misc/help_&lt;targetLang&gt;/, under ResourceManager.APP_DIR, where Translator.translate reads
 * its keyword files. Progress goes to standard output.
 */
public class DocTranslator {

    public static String sourceLang = "en";
    public static String targetLang = "nl";

    public static void main(String[] args) {
        File srcDir = new File(ResourceManager.APP_DIR + "misc/help_" + sourceLang);
        File dstDir = new File(ResourceManager.APP_DIR + "misc/help_" + targetLang);
        File[] files = srcDir.listFiles();
        if (files == null) {
            System.out.println("No help folder " + srcDir.getAbsolutePath());
            return;
        }
        dstDir.mkdirs();
        for (File src : files) {
            if (!src.isFile()) {
                continue;
            }
            try {
                String text = FileUtil.readFile(src, "UTF-8", false);
                FileUtil.writeFile(new File(dstDir, src.getName()), Translator.translate(text, sourceLang, targetLang), "UTF-8");
                System.out.println("translated " + src.getName());
            } catch (IOException e) {
                System.out.println("failed " + src.getName() + ": " + e.getMessage());
            }
        }
    }
}
