/*
 * Loads and holds what the program needs from disk or from its own jar: preferences, label and
 * robot-command bundles, application images and icons, fonts, skins, sound themes and robot
 * images. It also turns map text into `TileMap` objects. The constructor resolves paths, builds or
 * refreshes a per-user workspace on desktop installs, reads preferences, picks the language and
 * fills the bundle caches. After that, `installSkin` and `loadApplicationImages` must run before
 * maps, icons or robot images can show real graphics. The `web` flag switches most loading from
 * the file system to class-path resources. Lookups fall back to the English bundles, and skin
 * images fall back to the default skin folder.
 */
package net.lanvomex;

import java.awt.Font;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;

import net.lanvomex.gui.Animation;
import net.lanvomex.gui.SVGIcon;
import net.lanvomex.gui.Skin;
import net.lanvomex.sound.SoundTheme;
import net.lanvomex.util.FileUtil;
import net.lanvomex.util.ImageUtil;
import net.lanvomex.util.ListStrings;
import net.lanvomex.util.WebUtil;
import net.lanvomex.util.collection.ArraysUtil;
import net.lanvomex.util.logic.Logic;
import net.lanvomex.world.TileMap;
import net.lanvomex.world.generator.MapGenerator;
import net.lanvomex.world.generator.MapGeneratorUtil;

/**
 * <ul> 
 * <li>Manages resource files 
 * <li>Manages application icons and images 
 * <li>Keeps track of preferences (saves to preference file) 
 * <li>Saves snapshots and loads maps, images, skins and sound themes.
 * <li>Supports internationalization through the label and robot language definition bundles
 * </ul> 
 */
public class ResourceManager {

  static String[] DESKTOP_VERSION_URLS = { "http://www.codingschool.example/go/desktop/version", };

  /**
   * Public and static, so every instance and every reader shares it. The constructor reassigns it
   * to the working directory plus "/", replacing the platform separator used here. All the
   * instance paths below are built from it.
   */
  public static String APP_DIR = System.getProperty("user.dir") + File.separator;

  /**
   * Folder holding the preferences file, the LabelsBundle and RLD bundles, fonts and the help
   * pages. Methods append file names directly, so it must keep its trailing slash.
   */
  private String RESOURCE_BUNDLE_PATH = APP_DIR + "misc/";

  private String GFX_PATH = APP_DIR + "gfx/";

  private String GFX_APP_PATH = GFX_PATH + "app/";

  private String GFX_ROBOTS_PATH = GFX_PATH + "robots/";

  /**
   * Has no trailing separator, unlike most paths here, because it is only used as the parent
   * argument of `new File`.
   */
  private String SKIN_PATH = APP_DIR + "gfx/skins";

  private String SFX_PATH = APP_DIR + "sfx/";

  private String SFX_THEME_PATH = SFX_PATH + "themes";

  /**
   * Replaced in the constructor by the workspace snapshot folder or by the DefaultSnapshotDir
   * preference. `saveSnapShot` writes here first.
   */
  private String snapshotPath = APP_DIR + "snapshots/";

  private String mapPath = APP_DIR + "maps/";

  private String scriptPath = APP_DIR + "scripts/";

  /**
   * Points at the bundled copy until the constructor finds a copy in the user workspace and
   * redirects it there. `setPreference` and `savePreferences` overwrite whichever file it names.
   */
  private String preferencesFile = RESOURCE_BUNDLE_PATH + "Preferences.properties";

  private String licenseFile = "lic/license.txt";

  private String PLUGINS_PATH = APP_DIR + "plugins/";

  private String PLUGINS_RESOURCES_PATH = APP_DIR + "pluginResources/";

  /**
   * Set only when neither `web` nor `local` is true, so it stays null in those modes.
   */
  private File lanvoMexUserDir;

  /**
   * Taken from the startup logic. When true, preferences, bundles, images, maps and the skin are
   * read as class-path resources instead of files.
   */
  private boolean web;

  /**
   * With `web` false, a true value keeps everything in the application folder and skips the
   * per-user workspace.
   */
  private boolean local;

  /**
   * Header passed to `Properties.store`, which writes it as comment lines and then adds its own
   * timestamp line after "Last modified :".
   */
  private static final String PREFERENCES_COMMENT = "# User preferences and global settings \n"
      + "# ------------------------------------ \n" + "# Version 7.0\n" + "# http://www.learnbot.example\n"
      + "# Last modified :";

  /** FilenameFilter that is used to create a list of images. */
  private static FilenameFilter imageFilenameFilter = (File dir, String name) -> name.endsWith("png")
      || name.endsWith("jpg") || name.endsWith("gif");

  /**
   * Passed to `ImageUtil.getRotatedImage` when missing skin tiles are derived by rotation.
   */
  private GraphicsConfiguration gc;

  /**
   * Static, filled from the LabelsBundle file names during construction. `getSupportedLanguages`
   * and the automatic language choice read it.
   */
  static Locale[] supportedLocales;

  private Locale currentLocale;

  /**
   * Bundle for the current UI language. `setCurrentLocale` swaps it from `labelCache` once the
   * caches exist.
   */
  private ResourceBundle labelsBundle;

  /**
   * English label bundle taken from `labelCache`, used by `getLabel` when the current bundle lacks
   * a key.
   */
  private ResourceBundle defaultLabelsBundle;

  /**
   * Command names for the robot language in use. `setRLD` and `guessRLD` replace it.
   */
  private ResourceBundle RLDBundle;

  private ResourceBundle defaultRLDBundle;

  private Properties preferences;

  /**
   * Skin used when another skin has no skin.properties file. Its images also fill gaps in any skin
   * loaded from disk.
   */
  private File defaultSkinFolder = new File(SKIN_PATH, "dessertSkin");

  private Skin skin;

  /**
   * Base tiles for rotation. The three letters after each base are that tile turned by 90, 180 and
   * 270 degrees, so C, D and E come from B.
   */
  private char[] rotBaseChars = { 'B', 'F', 'J' };

  private Image robotHeadImage;

  private Image robotBodyImage;

  private Image robotShadowImage;

  private SoundTheme soundTheme;

  private String soundThemeName;

  /**
   * Keys are file names without their four-character extension. Images from the "32" subfolder get
   * a "32." prefix, so "32/open.png" is stored as "32.open".
   */
  private HashMap<String, Image> appImages;

  /**
   * Static, so a font file is parsed once per name for the whole program. Only successful loads
   * are stored.
   */
  private static Map<String, Font> fontCache = new ConcurrentHashMap<String, Font>();

  /**
   * Robot-language bundles keyed by their two-letter code. Being a TreeMap, it keeps the codes in
   * alphabetical order.
   */
  private Map<String, ResourceBundle> rldCache;

  /**
   * Label bundles keyed by two-letter code. `setCurrentLocale` and the English fallback both read
   * it.
   */
  private Map<String, ResourceBundle> labelCache;

  /** the language override given at startup, normally null */
  private String overrideLang;

  private String macAddress;

  /**
   * Steps run in a fixed order. First paths, then the workspace, then preferences, then the
   * language. Labels come before `initOpenDialogLabels` needs them, and the caches come before the
   * robot-language bundle. Any exception in the preference and bundle stage shows a report and
   * ends the process.
   */
  public ResourceManager(GraphicsConfiguration gc, Logic logic) {

    this.gc = gc;
    // Both flags are unboxed from the logic object, so they must be present as Booleans.
    web = (Boolean) logic.get("web");
    local = (Boolean) logic.get("local");
    // A language given at startup overrides the Language and RoboLanguageDefinition preferences
    // and also selects the script subfolder.
    String lang = (String) logic.get("language", null);
    APP_DIR = System.getProperty("user.dir") + "/";
    RESOURCE_BUNDLE_PATH = APP_DIR + "misc/";
    GFX_PATH = APP_DIR + "gfx/";
    GFX_APP_PATH = APP_DIR + "gfx/app/";
    SKIN_PATH = APP_DIR + "gfx/skins";
    snapshotPath = APP_DIR + "snapshots/";
    mapPath = APP_DIR + "maps/";
    scriptPath = APP_DIR + "scripts/";
    preferencesFile = RESOURCE_BUNDLE_PATH + "Preferences.properties";
    licenseFile = "lic/license.txt";
    PLUGINS_PATH = APP_DIR + "plugins/";
    PLUGINS_RESOURCES_PATH = APP_DIR + "pluginResources/";

    // Only desktop installs that are not `local` get a workspace in the user's documents folder.
    if (!web && !local) {
      lanvoMexUserDir = new File(FileUtil.getMyDocumentsDir(), "My LanvoMex");
      if (!lanvoMexUserDir.exists()) {
        // Runs only the first time, when the folder did not exist and could be created. Maps,
        // scripts and the preferences file are copied in separate try blocks, so a failed copy
        // does not stop the others.
        if (lanvoMexUserDir.mkdir()) {
          System.out.println("Creating workspace for new user...");
          try {
            File mapDir = new File(lanvoMexUserDir, "maps");
            if (mapDir.mkdir()) {
              System.out.println(mapDir);
              FileUtil.copyFiles("map", new File(mapPath), mapDir);
            }
          } catch (IOException e) {
            e.printStackTrace();
          }
          try {
            File scriptDir = new File(lanvoMexUserDir, "scripts");
            if (scriptDir.mkdir()) {
              System.out.println(scriptDir);
              FileUtil.copyFiles("robo", new File(scriptPath), scriptDir);
            }
          } catch (IOException e) {
            e.printStackTrace();
          }
          try {
            File miscDir = new File(lanvoMexUserDir, "misc");
            if (miscDir.mkdir()) {
              System.out.println(miscDir);
              File newPrefFile = new File(miscDir, new File(preferencesFile).getName());
              FileUtil.copyFile(new File(preferencesFile), newPrefFile);
            }
          } catch (IOException e) {
            e.printStackTrace();
          }

          File snapDir = new File(lanvoMexUserDir, "snapshots");
          FileUtil.ensureDir(snapDir);
          System.out.println(snapDir);
          File licDir = new File(lanvoMexUserDir, "lic");
          FileUtil.ensureDir(licDir);
          System.out.println(licDir);
        }
      } else {
        // On later starts, bundled maps and scripts are passed to `copyFiles` again. The
        // preferences file is copied only when absent, so the user's saved settings are kept.
        try {
          File mapDir = new File(lanvoMexUserDir, "maps");
          FileUtil.ensureDir(mapDir);
          FileUtil.copyFiles("map", new File(mapPath), mapDir);
        } catch (IOException e) {
          e.printStackTrace();
        }
        try {
          File scriptDir = new File(lanvoMexUserDir, "scripts");
          FileUtil.ensureDir(scriptDir);
          FileUtil.copyFiles("robo", new File(scriptPath), scriptDir);
        } catch (IOException e) {
          e.printStackTrace();
        }
        File licDir = new File(lanvoMexUserDir, "lic");
        FileUtil.ensureDir(licDir);
        File snapDir = new File(lanvoMexUserDir, "snapshots");
        FileUtil.ensureDir(snapDir);
        // Only this branch points snapshots at the workspace directly. The DefaultSnapshotDir
        // preference read later can still replace it.
        snapshotPath = snapDir.getAbsolutePath();

        File miscDir = new File(lanvoMexUserDir, "misc");
        FileUtil.ensureDir(miscDir);
        File newPrefFile = new File(miscDir, new File(preferencesFile).getName());
        if (!newPrefFile.exists()) {
          try {
            FileUtil.copyFile(new File(preferencesFile), newPrefFile);
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }

      // Whichever branch ran, an existing workspace copy of the preferences becomes the file that
      // is read and later saved.
      File newPrefFile = new File(new File(lanvoMexUserDir, "misc"), new File(preferencesFile).getName());
      if (newPrefFile.exists()) {
        preferencesFile = newPrefFile.getAbsolutePath();
      }
    }

    try {
      preferences = new Properties();
      // Web builds read the preferences bundled in the jar and never the workspace copy.
      Reader in = new BufferedReader(new InputStreamReader(
          web ? getClass().getResourceAsStream("/misc/Preferences.properties") : new FileInputStream(preferencesFile)));

      preferences.load(in);
      in.close();
      // Must be filled before the language is resolved, because the "auto" choice checks it.
      supportedLocales = getSupportedLocales();
      overrideLang = lang;
      String prefLang = lang;
      // Resolution order is the startup override, then the Language preference, then the system
      // language. For example, with an empty or "auto" preference and a system locale of de_AT,
      // the code tries "de". It keeps "de" only if a LabelsBundle for it exists, otherwise it uses
      // "en".
      if (prefLang == null) {
        prefLang = getPreference("Language");
        if (prefLang == null || prefLang.isEmpty() || prefLang.equals("auto")) {
          Locale simpleDefaultLang = new Locale(Locale.getDefault().getLanguage());
          prefLang = ArraysUtil.contains(supportedLocales, simpleDefaultLang) ? simpleDefaultLang.getLanguage() : "en";
        }
      }
      // At this point `rldCache` is still null, so this call only records the locale and sets the
      // JVM default; the label bundle is loaded just below.
      setCurrentLocale(new Locale(prefLang));
      if (web) {
        labelsBundle = new PropertyResourceBundle(
            getClass().getResourceAsStream("/misc/LabelsBundle_" + currentLocale + ".properties"));
      } else {
        // The file name uses `Locale.toString`, which for a language-only locale is the bare code,
        // as in "LabelsBundle_de.properties".
        try (FileReader reader = new FileReader(RESOURCE_BUNDLE_PATH + "LabelsBundle_" + currentLocale + ".properties")) {
          labelsBundle = new PropertyResourceBundle(reader);
        }
      }
      // Needs `labelsBundle` loaded. A key missing from it throws, which sends construction to the
      // fatal report below.
      initOpenDialogLabels();
      // A two-letter value is widened to a bundle name, so "fr" becomes "RLD_default_fr". A longer
      // preference value is used as the file name as it is.
      String RLD = lang != null ? lang : preferences.getProperty("RoboLanguageDefinition");
      if (RLD.length() == 2) {
        RLD = "RLD_default_" + RLD;
      }
      // Building the caches also sets both English defaults from the "en" entries. The explicit
      // loads below then replace `defaultRLDBundle`.
      createRldCache();
      createLabelCache();
      // Gives scripts a language subfolder, for example ".../scripts/en" when no override is
      // given.
      scriptPath = scriptPath + (lang != null ? lang : "en");
      if (web) {
        RLDBundle = new PropertyResourceBundle(getClass().getResourceAsStream("/misc/" + RLD + ".properties"));
        defaultRLDBundle = new PropertyResourceBundle(
            getClass().getResourceAsStream("/misc/RLD_default_en.properties"));
      } else {
        try (FileReader reader = new FileReader(RESOURCE_BUNDLE_PATH + RLD + ".properties")) {
          RLDBundle = new PropertyResourceBundle(reader);
        }
        try (FileReader reader = new FileReader(RESOURCE_BUNDLE_PATH + "RLD_default_en.properties")) {
          defaultRLDBundle = new PropertyResourceBundle(reader);
        }
      }
      // Each directory preference is first tried relative to the workspace. If no such folder
      // exists, it is used as given after ${VAR} expansion. For example, DefaultMapDir "maps"
      // resolves to the workspace maps folder when that folder exists.
      if (!web && !local && lanvoMexUserDir.exists()) {
        File relUsrDir;

        relUsrDir = new File(lanvoMexUserDir, expandFilePath(getPreference("DefaultSnapshotDir")));
        snapshotPath = relUsrDir.exists() ? relUsrDir.getAbsolutePath() : expandFilePath(getPreference("DefaultSnapshotDir"));
        relUsrDir = new File(lanvoMexUserDir, expandFilePath(getPreference("DefaultMapDir")));
        mapPath = relUsrDir.exists() ? relUsrDir.getAbsolutePath() : expandFilePath(getPreference("DefaultMapDir"));
        relUsrDir = new File(lanvoMexUserDir, expandFilePath(getPreference("DefaultScriptDir")));
        // With a startup language, the language-specific script folder chosen above is kept
        // instead of the preference.
        scriptPath = lang != null ? scriptPath
            : relUsrDir.exists() ? relUsrDir.getAbsolutePath() : expandFilePath(getPreference("DefaultScriptDir"));
      }
      // A mapPath entry in the startup logic wins over every choice above.
      mapPath = (String) logic.get("mapPath", mapPath);
    } catch (Exception e) {

      // Could not successfully open preferences and bundles.
      e.printStackTrace();
      // let's show an error-dialog
      JTextArea msg = new JTextArea(10, 50);
      // A monospaced font keeps the aligned "name : value" lines of the report in columns.
      msg.setFont(new Font("Courier", Font.PLAIN, 12));
      msg.setEditable(false);
      msg.append("Error loading preferences and resource bundles!\n");
      msg.append("==============================================\n");
      msg.append("Check whether the following files exist\n");
      msg.append("(absolute filepaths or relative to\n");
      msg.append("the application folder):\n\n");
      msg.append("preferencesFile     : " + preferencesFile + "\n");
      msg.append("RESOURCE_BUNDLE_PATH : " + RESOURCE_BUNDLE_PATH + "LabelsBundle\n\n");
      msg.append("Also the script-definition 'RoboLanguageDefinition'\n");
      msg.append("in the preferences file may not exist.\n\n");

      msg.append("Dirs\n");
      msg.append("----------------------------------------------\n");
      msg.append("APP_DIR " + APP_DIR + "\n");
      msg.append("Support\n");
      msg.append("----------------------------------------------\n");
      msg.append("For help look on : http://www.learnbot.example\n");
      msg.append("Or e-mail        : info@learnbot.example\n");
      msg.append("including this entire message\n");
      msg.append("\nException\n");
      msg.append("----------------------------------------------\n");
      msg.append(e.getMessage() + "\n");
      for (StackTraceElement stackTraceElement : e.getStackTrace()) {
        msg.append(stackTraceElement.toString());
        msg.append("\n");
      }
      // Headless runs print the report to stderr instead of opening a dialog. Both paths end with
      // exit status 1.
      if (logic.is("headless")) {
        System.err.println(msg);
      } else {
        JOptionPane.showMessageDialog(null, new JScrollPane(msg), "Fatal error", JOptionPane.ERROR_MESSAGE);
      }
      System.exit(1);
    }

    // Created last and left empty until `loadApplicationImages` runs, so icon and image lookups
    // before that find nothing.
    appImages = new HashMap<String, Image>();
  }

  /** Initialize the LabelsBundle strings used in the Open dialog. */
  private void initOpenDialogLabels() {
    // UIManager defaults are global, so these texts apply to every option pane and file chooser
    // created afterwards. `getString` throws if a key is missing.
    UIManager.put("OptionPane.yesButtonText", labelsBundle.getString("common.Yes"));
    UIManager.put("OptionPane.noButtonText", labelsBundle.getString("common.No"));
    UIManager.put("OptionPane.cancelButtonText", labelsBundle.getString("common.Cancel"));
    UIManager.put("OptionPane.okButtonText", labelsBundle.getString("common.OK"));
    UIManager.put("FileChooser.lookInLabelText", labelsBundle.getString("filechooser.LookInLabelText"));
    UIManager.put("FileChooser.fileNameLabelText", labelsBundle.getString("filechooser.FileNameLabelText"));
    UIManager.put("FileChooser.filesOfTypeLabelText", labelsBundle.getString("filechooser.FilesOfTypeLabelText"));
    UIManager.put("FileChooser.upFolderToolTipText", labelsBundle.getString("filechooser.UpFolderToolTipText"));
    UIManager.put("FileChooser.homeFolderToolTipText", labelsBundle.getString("filechooser.HomeFolderToolTipText"));
    UIManager.put("FileChooser.newFolderToolTipText", labelsBundle.getString("filechooser.NewFolderToolTipText"));
    UIManager.put("FileChooser.listViewButtonToolTipText",
        labelsBundle.getString("filechooser.ListViewButtonToolTipText"));
    UIManager.put("FileChooser.detailsViewButtonToolTipText",
        labelsBundle.getString("filechooser.DetailsViewButtonToolTipText"));
    UIManager.put("FileChooser.saveButtonText", labelsBundle.getString("filechooser.SaveButtonText"));
    UIManager.put("FileChooser.saveButtonToolTipText", labelsBundle.getString("filechooser.SaveButtonToolTipText"));
    UIManager.put("FileChooser.cancelButtonText", labelsBundle.getString("filechooser.CancelButtonText"));
    UIManager.put("FileChooser.cancelButtonToolTipText", labelsBundle.getString("filechooser.CancelButtonToolTipText"));
    UIManager.put("FileChooser.openButtonText", labelsBundle.getString("filechooser.OpenButtonText"));
    UIManager.put("FileChooser.openButtonToolTipText", labelsBundle.getString("filechooser.OpenButtonToolTipText"));
    UIManager.put("FileChooser.updateButtonText", labelsBundle.getString("filechooser.UpdateButtonText"));
    UIManager.put("FileChooser.updateButtonToolTipText", labelsBundle.getString("filechooser.UpdateButtonToolTipText"));
    UIManager.put("FileChooser.helpButtonText", labelsBundle.getString("filechooser.HelpButtonText"));
    UIManager.put("FileChooser.helpButtonToolTipText", labelsBundle.getString("filechooser.HelpButtonToolTipText"));
  }

  public String readFile(File path) throws IOException {
    // Reads with the platform default charset. The `web` flag tells FileUtil whether to look in
    // the jar.
    return FileUtil.readFile(path, Charset.defaultCharset().name(), web);
  }

  public boolean existsFileInJar(File file) {
    // Turns a file path into an absolute class-path name, for example "maps\a.map" into
    // "/maps/a.map". It then checks whether the class loader finds it.
    String name = file.getPath().replaceAll("\\\\", "/");
    if (!name.startsWith("/")) {
      name = "/" + name;
    }
    System.out.println("name = " + name);
    return getClass().getResource(name) != null;
  }

  public File[] getExportTemplates() {
    return FileUtil.listFiles(new File(APP_DIR, "export/templates"), ".*", web);
  }

  @SuppressWarnings("unused")
  boolean hasExportTemplates() {
    File[] files = getExportTemplates();
    // A null listing and an empty folder both count as having no templates.
    return files != null && files.length != 0;
  }

  public static File[] getToolDirs() {
    return FileUtil.listLocalFiles("tools", ".*");
  }

  public static String[] getToolEnvPaths() {
    File[] toolDirs = getToolDirs();
    // Each entry becomes "Path=<canonical dir>". An entry whose canonical path fails stays null in
    // the array.
    String[] paths = new String[toolDirs.length];
    for (int i = 0; i < toolDirs.length; i++) {
      try {
        String toAdd = toolDirs[i].getCanonicalPath();
        paths[i] = "Path=" + toAdd;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return paths;
  }

  public static String getToolPathExtension() {
    File[] toolDirs = getToolDirs();
    // Joins the canonical tool folders with the platform path separator. A folder whose canonical
    // path fails contributes an empty string.
    return ListStrings.toString((ListStrings.Transformer<File>) (file) -> {
      try {
        return file.getCanonicalPath();
      } catch (IOException e) {
        return "";
      }
    }, toolDirs, "", "", File.pathSeparator);
  }

  public GraphicsConfiguration getGc() {
    return gc;
  }

  public void setGc(GraphicsConfiguration gc) {
    this.gc = gc;
  }

  public Locale getCurrentLocale() {
    return currentLocale;
  }

  /**
   * Before the caches exist, only the field and the JVM default change. Afterwards the label
   * bundle is swapped too. A language without a cached bundle leaves `labelsBundle` null, and
   * `getLabel` then answers from English.
   */
  public void setCurrentLocale(Locale currentLocale) {
    this.currentLocale = currentLocale;
    // Checks `rldCache` as the sign that construction has reached the cache step, then reads
    // `labelCache`.
    if (rldCache != null) {
      labelsBundle = labelCache.get(currentLocale.getLanguage());
    }
    Locale.setDefault(currentLocale);
  }

  private static File getLanvoMexJarFile() throws URISyntaxException {
    // The code-source location is the jar when running from one, or the classes folder otherwise.
    return new File(ResourceManager.class.getProtectionDomain().getCodeSource().getLocation().toURI());
  }

  File getApplicationDir() throws URISyntaxException {
    URL resource = ClassLoader.getSystemClassLoader().getResource(".");
    // Uses the folder the system class loader resolves for "." when it finds one. Otherwise it
    // uses the folder containing the jar.
    return resource == null ? getLanvoMexJarFile().getParentFile() : new File(resource.getFile());
  }

  public File getLanvoMexUserDir() {
    return lanvoMexUserDir;
  }

  File getScriptsDir() {
    return new File(scriptPath);
  }

  public File getMapsDir() {
    return new File(mapPath);
  }

  public Locale getRLDLocale() {
    // The startup override wins. Otherwise the last two characters of the preference give the
    // language, so "RLD_default_de" yields "de".
    if (overrideLang != null) {
      return new Locale(overrideLang);
    }
    String rld = getPreference("RoboLanguageDefinition");
    String lang = rld.substring(rld.length() - 2);
    return new Locale(lang);
  }

  public File getRLDFile() {
    String rld = getPreference("RoboLanguageDefinition");
    // Returns only a bare file name, not one under the bundle folder.
    return new File(rld + ".properties");
  }

  public Locale[] getSupportedLocales() {
    // Each bundle name gives the two characters before ".properties". For
    // "LabelsBundle_hu.properties" the substring runs from length−13 to length−11, giving "hu".
    File[] bundles = FileUtil.listFiles(RESOURCE_BUNDLE_PATH, "LabelsBundle.*?.properties", web);
    Locale[] locales = new Locale[bundles.length];
    for (int i = 0; i < bundles.length; i++) {
      String filename = bundles[i].getName();
      String lang = filename.substring(filename.length() - "hu.properties".length(),
          filename.length() - ".properties".length());
      locales[i] = new Locale(lang);
    }
    return locales;
  }

  public String[] getSupportedLanguages() {
    String[] languages = new String[supportedLocales.length];
    for (int i = 0; i < supportedLocales.length; i++) {
      // Display names come out in the JVM default locale, which `setCurrentLocale` keeps equal to
      // the UI language.
      languages[i] = supportedLocales[i].getDisplayLanguage();
    }
    return languages;
  }

  @Deprecated
  public File[] getSupportedRLDFiles() {
    return FileUtil.listFiles(RESOURCE_BUNDLE_PATH, "RLD.*?.properties", web);
  }

  /**
   * Reads the RLD bundles from the jar or from the bundle folder, keyed by the two letters before
   * ".properties". A file that fails to read is left out. `defaultRLDBundle` becomes the "en"
   * entry, or null if none exists.
   */
  private void createRldCache() {
    rldCache = null;
    rldCache = new TreeMap<String, ResourceBundle>();
    if (web) {
      try {
        // The whole entry name must match, so "misc/RLD_default_de.properties" is stored under
        // "de".
        for (String bundle : ResourceManager.jarEntries("misc" + "/" + "RLD.*?.properties")) {
          String lang = bundle.substring(bundle.length() - "hu.properties".length(),
              bundle.length() - ".properties".length());
          PropertyResourceBundle RLDBundle = new PropertyResourceBundle(getClass().getResourceAsStream("/" + bundle));
          rldCache.put(lang, RLDBundle);
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    } else {
      File[] files = new File(RESOURCE_BUNDLE_PATH).listFiles((File pathname) -> {
        String name = pathname.getName();
        return name.startsWith("RLD") && name.endsWith(".properties");
      });
      for (File file : files) {
        String bundle = file.getName();
        String lang = bundle.substring(bundle.length() - "hu.properties".length(),
            bundle.length() - ".properties".length());
        try (FileReader reader = new FileReader(file)) {
          PropertyResourceBundle RLDBundle = new PropertyResourceBundle(reader);
          rldCache.put(lang, RLDBundle);
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    defaultRLDBundle = rldCache.get("en");
  }

  /**
   * Same scheme as `createRldCache`, for LabelsBundle files. It sets `defaultLabelsBundle` to the
   * "en" entry.
   */
  private void createLabelCache() {
    labelCache = null;
    labelCache = new TreeMap<String, ResourceBundle>();
    if (web) {
      try {
        for (String bundle : ResourceManager.jarEntries("misc" + "/" + "LabelsBundle.*?.properties")) {
          String lang = bundle.substring(bundle.length() - "hu.properties".length(),
              bundle.length() - ".properties".length());
          PropertyResourceBundle resourceBundle = new PropertyResourceBundle(
              getClass().getResourceAsStream("/" + bundle));
          labelCache.put(lang, resourceBundle);
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    } else {
      File[] files = new File(RESOURCE_BUNDLE_PATH).listFiles((File pathname) -> {
        String name = pathname.getName();
        return name.startsWith("LabelsBundle") && name.endsWith(".properties");
      });
      for (File file : files) {
        String bundle = file.getName();
        String lang = bundle.substring(bundle.length() - "hu.properties".length(),
            bundle.length() - ".properties".length());
        try (FileReader reader = new FileReader(file)) {
          PropertyResourceBundle resourceBundle = new PropertyResourceBundle(reader);
          labelCache.put(lang, resourceBundle);
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    defaultLabelsBundle = labelCache.get("en");
  }

  public void setRLD(String lang) {
    // An uncached code leaves `RLDBundle` null, and `getCommandName` then answers every key from
    // English.
    RLDBundle = rldCache.get(lang);
  }

  public ResourceBundle getRLD(String lang) {
    return rldCache.get(lang);
  }

  public Set<String> getSupportedRLDLanguages() {
    // A live, alphabetically sorted view of the cache keys.
    return rldCache.keySet();
  }

  public Locale[] getSupportedRLDLocales() {
    Set<String> set = getSupportedRLDLanguages();
    // Locales come out in the alphabetical order of the cache keys.
    Locale[] locales = new Locale[set.size()];
    int i = 0;
    for (String s : set) {
      locales[i] = new Locale(s);
      i++;
    }
    return locales;
  }

  public String guessRLD(String source) {
    // Considers every cached language in alphabetical order. That order decides ties in
    // `guessRLD`.
    return guessRLD(source, rldCache.keySet().toArray(new String[rldCache.keySet().size()]));
  }

  /**
   * Scores each language by the total length of its command words found in the source. Matches are
   * whole words and ignore case. Neither a letter, a mark nor an underscore may touch either side.
   * Two hits of a four-letter word and one of an eight-letter word score 16. The highest score
   * wins, a tie goes to the later language, and a zero score never wins. With no hits the result
   * is "en" and `RLDBundle` is left alone. Otherwise `RLDBundle` is set to the winner's bundle as
   * a side effect.
   */
  public String guessRLD(String source, String[] languagesToConsider) {
    String guess = "en";
    int keywordCountMax = 0;
    for (String lang : languagesToConsider) {
      int keywordCount = 0;
      ResourceBundle rldb = rldCache.get(lang);
      for (String key : rldb.keySet()) {
        // The command text goes into the pattern unescaped, so any regex characters in a
        // translation take effect as regex.
        Matcher m = Pattern.compile("(?i)(?<![\\p{L}\\p{M}_])" + rldb.getString(key) + "(?![\\p{L}\\p{M}_])",
            Pattern.MULTILINE).matcher(source);
        while (m.find()) {
          keywordCount += m.end() - m.start();
        }
      }
      if (keywordCount != 0 && keywordCount >= keywordCountMax) {
        keywordCountMax = keywordCount;
        guess = lang;
        RLDBundle = rldb;
      }
    }
    return guess;
  }

  String getHelpURL() {
    String lang = getCurrentLocale().getLanguage();
    // Web builds point at an online page named after the language. Desktop builds turn
    // help_<lang>/toc.htm in the bundle folder into a URL.
    return web ? "http://learnbot.example/" + lang + "/docOverview.htm"
        : WebUtil.toUrl(new File(RESOURCE_BUNDLE_PATH + "help_" + lang + "/toc.htm"));
  }

  String getMapEditorURL() {
    return WebUtil.toUrl(new File(APP_DIR + "/mapeditor/index.html"));
  }

  String getFacebookLikeURL() {
    return "http://www.facebook.com/ExampleApp";
  }

  /**
   * Fetches the string, in the current locale, from the LabelsBundle file. Returns the key if the locale does not contain the key
   */
  public String getLabel(String key) {
    // Tries the current bundle, then English, then returns the key itself. Catching Exception also
    // covers a null current bundle after switching to a language with no cached labels.
    try {
      return labelsBundle.getString(key);
    } catch (Exception e1) {
      try {
        return defaultLabelsBundle.getString(key);
      } catch (Exception e2) {
        return key;
      }
    }
  }

  public JLabel getJLabel(String key) {
    return new JLabel(getLabel(key));
  }

  public String getLabelFormatted(String key, String... args) {
    String result = getLabel(key);
    // Arguments come in pairs of literal placeholder and replacement. For example ("%n", "3")
    // turns "Found %n maps" into "Found 3 maps". An odd count makes `args[i + 1]` fall out of
    // range.
    for (int i = 0; i < args.length; i += 2) {
      Pattern p = Pattern.compile(args[i], Pattern.LITERAL | Pattern.MULTILINE);
      Matcher m = p.matcher(result);
      result = m.replaceAll(Matcher.quoteReplacement(args[i + 1]));
    }
    return result;
  }

  /**
   * Fetches the string, in the current locale, from the RobotLanguageDefinition file. Returns the default language (English) translation if the locale does not
   * contain the key
   */
  public String getCommandName(String key) {
    // Falls back to English only. A key missing there too throws `MissingResourceException` to the
    // caller.
    try {
      return RLDBundle.getString(key);
    } catch (Exception e) {
      return defaultRLDBundle.getString(key);
    }
  }

  public String getCommandName(String key, String lang) {
    // An uncached language makes `getRLD` return null, and the resulting exception is answered
    // from English.
    try {
      return getRLD(lang).getString(key);
    } catch (Exception e) {
      return defaultRLDBundle.getString(key);
    }
  }

  public String getPreference(String key) {
    // Returns null for a missing key. Several callers use the result without checking.
    return preferences.getProperty(key);
  }

  public String getPreference(String key, String defaultValue) {
    // `containsKey` lets a key stored with an empty value win over the default.
    return preferences.containsKey(key) ? preferences.getProperty(key) : defaultValue;
  }

  public boolean getBooleanPreference(String key) {
    // Missing keys and any value other than "true" in any case give false.
    return Boolean.parseBoolean(preferences.getProperty(key));
  }

  int getIntPreference(String key) {
    // Throws NumberFormatException when the key is missing or not an integer.
    return Integer.parseInt(preferences.getProperty(key));
  }

  public void setPreference(String key, String value) throws IOException {
    // Each call rewrites the whole preferences file at once, so call `savePreferences` for many
    // keys to write once.
    preferences.setProperty(key, value);
    FileOutputStream out = new FileOutputStream(preferencesFile);
    preferences.store(out, PREFERENCES_COMMENT);
    out.close();
  }

  public void savePreferences(HashMap<String, String> properties) throws IOException {
    for (Map.Entry<String, String> entry : properties.entrySet()) {
      preferences.setProperty(entry.getKey(), entry.getValue());
    }
    FileOutputStream out = new FileOutputStream(preferencesFile);
    preferences.store(out, PREFERENCES_COMMENT);
    out.close();
  }

  private static String expandFilePath(String filepath) {
    // Replaces each ${NAME} with the environment variable NAME, such as "${HOME}/maps" becoming
    // "/home/u/maps" when HOME is "/home/u". The matcher restarts on the new string after each
    // replacement because later offsets move. Unknown variables stay as written.
    Pattern varPattern = Pattern.compile("\\$\\{([\\w\\d_\\-\\.]+)\\}");
    Matcher m = varPattern.matcher(filepath);
    String expanded = filepath;
    while (m.find()) {
      String envar = System.getenv(m.group(1));
      if (envar != null) {
        expanded = expanded.substring(0, m.start()) + envar + expanded.substring(m.end());
        m = varPattern.matcher(expanded);
      }
    }
    return expanded;
  }

  public Skin getSkin() {
    return skin;
  }

  Image loadImage(String filename) {
    // Web builds strip the APP_DIR prefix and turn the rest into an absolute class-path name. A
    // missing or unreadable resource gives null.
    if (web) {
      if (filename.startsWith(APP_DIR)) {
        filename = filename.substring(APP_DIR.length());
      }
      filename = "/" + filename.replaceAll("\\\\", "/");
      try {
        URL resource = ResourceManager.class.getResource(filename);
        if (resource == null) {
          return null;
        }
        Image img = ImageIO.read(resource);
        return img.getWidth(null) < 0 ? null : img;
      } catch (IOException e) {
        return null;
      }
    }
    Image img = new ImageIcon(filename).getImage();
    // ImageIcon reports a negative width when loading failed, and that is turned into null.
    return img.getWidth(null) < 0 ? null : img;
  }

  private Image loadImage(String skinFolder, String baseSkinFolder, String filename) {
    // Tries the skin's own file first, then the same name in the base folder.
    Image img = loadImage(skinFolder + filename);
    if (img == null) {
      img = loadImage(baseSkinFolder + filename);
    }
    return img;
  }

  public Font getFont(String name) {
    Font loadedFont = null;
    Font cached;
    // A cache hit skips the file. A failed load returns a plain serif font without caching it, so
    // later calls retry the file.
    if (fontCache != null && (cached = fontCache.get(name)) != null) {
      return cached;
    }
    String fName;
    fName = RESOURCE_BUNDLE_PATH + name;
    try (FileInputStream fis = new FileInputStream(fName)) {
      // Loaded TrueType fonts are scaled to size 100. Callers derive smaller sizes from this one.
      loadedFont = Font.createFont(Font.TRUETYPE_FONT, fis).deriveFont(100.f);
      fontCache.put(name, loadedFont);
    } catch (Exception ex) {
      ex.printStackTrace();
      System.err.println(fName + " not loaded.  Using serif font.");
      loadedFont = new Font("serif", Font.PLAIN, 12);
    }
    return loadedFont;
  }

  void loadApplicationImages() {
    if (web) {
      try {
        // The whole entry path must match. Entries under a "32/" folder get the "32." key prefix.
        for (String imname : ResourceManager.jarEntries("gfx/app/.*?((png)|(jpg)|(gif))")) {
          String name = new File(imname).getName();
          if (imname.contains("32/")) {
            appImages.put("32." + name.substring(0, name.length() - 4),
                ImageIO.read(ResourceManager.class.getResource("/" + imname)));
          } else {
            appImages.put(name.substring(0, name.length() - 4),
                ImageIO.read(ResourceManager.class.getResource("/" + imname)));
          }
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    } else {
      File appIconDir = new File(GFX_APP_PATH);
      for (File img : appIconDir.listFiles(ResourceManager.imageFilenameFilter)) {
        String name = img.getName();
        // The last four characters are cut, which assumes three-letter extensions like ".png".
        appImages.put(name.substring(0, name.length() - 4), loadImage(img.getPath()));
      }
      // The "32" subfolder holds larger variants, stored under "32." keys so both sizes can
      // coexist.
      for (File img : new File(appIconDir, "32").listFiles(ResourceManager.imageFilenameFilter)) {
        String name = img.getName();
        appImages.put("32." + name.substring(0, name.length() - 4), loadImage(img.getPath()));
      }
    }
  }

  // lists the entries of the application jar whose names match the given regular expression
  public static ArrayList<String> jarEntries(String filter) throws IOException {
    // Opens the code-source location as a zip stream and keeps every entry whose full name matches
    // the regular expression. With no code source the list is empty.
    CodeSource src = ResourceManager.class.getProtectionDomain().getCodeSource();
    ArrayList<String> list = new ArrayList<String>();
    if (src != null) {
      ZipInputStream zip;
      URL jar = src.getLocation();
      zip = new ZipInputStream(jar.openStream());
      ZipEntry ze;
      while ((ze = zip.getNextEntry()) != null) {
        String entryName = ze.getName();
        if (entryName.matches(filter)) {
          list.add(entryName);
        }
      }
      zip.close();
    }
    return list;
  }

  /**
   * Returns an app image (which may also be an Icon) with the specified name. The specified name can have the following form: "filename". This method can return
   * the following images:
   * <ul>
   * <li>application images: for example "newFile" or "open"
   * </ul>
   */
  public Image getApplicationImage(String name) {
    // Gives null until `loadApplicationImages` has stored the name.
    return appImages.get(name);
  }

  @Deprecated
  public Image getSplashImage() {
    // Arabic gets its own image. Every other language uses the same one.
    if (currentLocale.getLanguage().equals("ar")) {
      return loadImage(GFX_APP_PATH + "LanvoMexArabic.jpg");
    }
    return loadImage(GFX_APP_PATH + "LanvoMex.jpg");
  }

  public Icon getIcon(String name) {
    return getIcon(name, 16);
  }

  public Icon getIcon(String name, int size) {
    // An SVG with the same name wins and is drawn at the requested size. Otherwise the stored
    // raster image is used, and the size is ignored.
    File f = new File(GFX_APP_PATH, name + ".svg");
    if (f.exists()) {
      try {
        return new SVGIcon(new BufferedInputStream(new FileInputStream(f)), size, size);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return new ImageIcon(appImages.get(name));
  }

  File saveSnapShot(BufferedImage bi) {
    // The name carries the current time in milliseconds, so successive snapshots do not collide.
    String name = "Robo-snapshot-" + (System.currentTimeMillis()) + ".jpg";
    File file;
    try {
      file = new File(snapshotPath, name);
      saveSnapShot(bi, file);
    } catch (Exception ex) {
      file = new File(name);
      try {
        saveSnapShot(bi, file);
      } catch (IOException e) {//ignore
      }
    }
    return file;
  }

  void saveSnapShot(BufferedImage bi, File file) throws IOException {

    ImageIO.write(bi, "jpg", file);
  }

  TileMap loadMapFromMapPath(String filename) throws IOException {
    // Web builds use an absolute class-path folder. Desktop builds resolve the name against the
    // current map folder.
    File file = web ? new File("/maps", filename) : new File(getMapsDir(), filename);
    return loadMap(file);
  }

  TileMap loadMap(File file) throws IOException {
    // Only absolute paths take the class-path route in web builds. The APP_DIR prefix is removed
    // so the path maps onto the jar layout.
    if (web && (file.toString().startsWith("/") || file.toString().startsWith("\\"))) {
      String filename = file.getPath();
      if (filename.startsWith(APP_DIR)) {
        filename = filename.substring(APP_DIR.length());
      }
      filename = filename.replaceAll("\\\\", "/");
      return loadMap(new InputStreamReader(ResourceManager.class.getResourceAsStream(filename)));
    } else {
      // A path that does not exist as given is retried relative to the map folder.
      if (!file.exists()) {
        file = new File(getMapsDir(), file.getPath());
      }
      return loadMap(new FileReader(file));
    }
  }

  TileMap loadMap(String map) throws IOException {
    return loadMap(new StringReader(map));
  }

  private TileMap loadMap(Reader reader) throws IOException {
    // With no skin installed, a placeholder skin is stored in the field. Cells then get a shared
    // placeholder animation instead of skin graphics.
    Skin dummySkin = new Skin(null, null, null, null, null, 0L, 0);
    if (skin == null) {
      skin = dummySkin;
    }
    Animation dummyAnimation = new Animation();
    ArrayList<String> lines = new ArrayList<String>();
    BufferedReader bufferedReader = new BufferedReader(reader);
    // Lines starting with "#" are dropped before any parsing, so comments can appear in every
    // block.
    for (;;) {
      String line = bufferedReader.readLine();
      if (line == null) {
        break;
      } else if (!line.startsWith("#")) {
        lines.add(line);
      }
    }
    bufferedReader.close();

    // find beginning of map info:
    int mapOffset = 0;
    // The grid starts after the first "map:" line and runs to the end. The other blocks must
    // therefore come before it. With no "map:" line, the grid is empty and the map starts at 0 by
    // 0.
    for (; mapOffset < lines.size(); mapOffset++) {
      if (lines.get(mapOffset).startsWith("map:")) {
        mapOffset++;
        break;
      }
    }
    int width = 0;
    for (int i = mapOffset; i < lines.size(); i++) {
      width = Math.max(width, lines.get(i).length());
    }
    // Height counts every grid line, including blank ones, and width is the longest grid line.
    int height = lines.size() - mapOffset;

    // Extra tiles reserve five cells beyond their anchor. A tile "tree@10,2" makes the map at
    // least 15 wide and 7 high.
    final int MAX_TILE_SIZE = 5;
    ArrayList<TileMap.ExtraTile> tempTiles = new ArrayList<>();
    String tilesString = findMapDefBlock("extra:", lines);
    if (tilesString != null) {
      // Entries look like "name@x,y", with any whitespace between them.
      Pattern p = Pattern.compile("(\\w+)[@](\\d+),(\\d+)\\s*");
      Matcher m = p.matcher(tilesString);
      while (m.find()) {
        String name = m.group(1);
        int x = Integer.parseInt(m.group(2));
        int y = Integer.parseInt(m.group(3));
        tempTiles.add(new TileMap.ExtraTile(x, y, name));
        width = Math.max(width, x + MAX_TILE_SIZE);
        height = Math.max(height, y + MAX_TILE_SIZE);
      }
    }
    // Indexed [x][y], column first. Cells past the end of a short line keep the char value 0.
    char[][] imgKeys = new char[width][height];
    TileMap newMap = new TileMap(width, height, imgKeys);
    for (int y = 0; y < lines.size() - mapOffset; y++) {
      String line = lines.get(mapOffset + y);
      for (int x = 0; x < line.length(); x++) {
        char c = line.charAt(x);
        imgKeys[x][y] = c;
        // '*' places a beacon and '@' places the robot start on an under tile. Every other
        // character becomes an obstacle tile whose animation the skin chooses. In placeholder mode
        // a space gets no animation.
        if (c == '*') {
          newMap.addBeacon(x, y);
        } else if (c == '@') {
          newMap.addUnderTile(x, y, skin == dummySkin ? dummyAnimation : skin.getAnimation(c));
          newMap.setRobotStartPosition(x, y);
        } else {
          newMap.addObstacleTile(x, y, skin == dummySkin ? ((c == ' ') ? null : dummyAnimation) : skin.getAnimation(c));
        }
      }
    }
    String paintString = findMapDefBlock("paint:", lines);
    if (paintString != null) {
      // Entries look like "(w,-,3,4)": colour w or b, stroke kind '.', '-' or '|', then x and y.
      Pattern p = Pattern.compile("\\(([wb]),([\\.\\-\\|]),(\\d+),(\\d+)\\)\\s*");
      Matcher m = p.matcher(paintString);
      while (m.find()) {
        char color = m.group(1).charAt(0);
        char type = m.group(2).charAt(0);
        int x = Integer.parseInt(m.group(3));
        int y = Integer.parseInt(m.group(4));
        newMap.updateStroke(x, y, type, color);
      }
    }
    // The script block is stored as text, or null when the map has none.
    newMap.setInitialScript(findMapDefBlock("script:", lines));

    // Each extra tile is tried at three levels. Level 0 goes under the robot, 1 is the obstacle
    // layer and 2 draws above.
    for (TileMap.ExtraTile tempTile : tempTiles) {
      newMap.addExtraTile(tempTile);
      insertExtraTile(dummySkin, dummyAnimation, newMap, tempTile, 0);
      insertExtraTile(dummySkin, dummyAnimation, newMap, tempTile, 1);
      insertExtraTile(dummySkin, dummyAnimation, newMap, tempTile, 2);
    }

    // The restore point is taken after everything is placed, so a reset returns to this loaded
    // state.
    newMap.setBackground(skin.getImage("background"));
    newMap.createRestorePoint();
    return newMap;

  }

  public TileMap loadMap(char[][] mapTiles, Iterable<TileMap.ExtraTile> extraTiles, Iterable<TileMap.Stroke> strokes) {
    Skin dummySkin = new Skin(null, null, null, null, null, 0L, 0);
    if (skin == null) {
      skin = dummySkin;
    }
    Animation dummyAnimation = new Animation();

    // Height starts at 1 and takes the longest column. Extra tiles widen the map only to their own
    // cell, unlike the five-cell margin the text loader adds.
    int height = 1;
    int width = mapTiles.length;
    for (int i = 0; i < width; i++) {
      height = Math.max(mapTiles[i].length, height);
    }
    for (TileMap.ExtraTile extraTile : extraTiles) {
      width = Math.max(width, extraTile.getX() + 1);
      height = Math.max(height, extraTile.getY() + 1);
    }
    TileMap newMap = new TileMap(width, height, mapTiles);
    for (int x = 0; x < mapTiles.length; x++) {
      for (int y = 0; y < mapTiles[x].length; y++) {
        char c = mapTiles[x][y];
        if (c == '*') {
          newMap.addBeacon(x, y);
        } else if (c == '@') {
          newMap.addUnderTile(x, y, skin == dummySkin ? dummyAnimation : skin.getAnimation(c));
          newMap.setRobotStartPosition(x, y);
        } else {
          newMap.addObstacleTile(x, y, skin == dummySkin ? ((c == ' ') ? null : dummyAnimation) : skin.getAnimation(c));
        }
      }
    }
    for (TileMap.Stroke stroke : strokes) {
      newMap.updateStroke(stroke);
    }
    for (TileMap.ExtraTile tempTile : extraTiles) {
      newMap.addExtraTile(tempTile);
      insertExtraTile(dummySkin, dummyAnimation, newMap, tempTile, 0);
      insertExtraTile(dummySkin, dummyAnimation, newMap, tempTile, 1);
      insertExtraTile(dummySkin, dummyAnimation, newMap, tempTile, 2);
    }

    newMap.setBackground(skin.getImage("background"));
    newMap.createRestorePoint();
    return newMap;

  }

  private void insertExtraTile(Skin dummySkin, Animation dummyAnimation, final TileMap newMap, TileMap.ExtraTile tempTile,
      int level) {
    // Reads digit pairs from left to right without overlap, so "123" yields only (1,2).
    Pattern dxdy = Pattern.compile("(\\d)(\\d)");
    // The skin key is looked up from the tile name plus the level digit, for example "tree1" for
    // the obstacle layer. A tile with no key at a level adds nothing there.
    String key = skin.findKey(tempTile.getName() + level);
    if (key != null) {
      // A placeholder skin gives tiles with blank names no animation and all others the shared
      // placeholder. A real skin supplies the animation for the key it found.
      Animation animation = (skin == dummySkin ? tempTile.getName().trim().isEmpty() ? null : dummyAnimation
          : skin.getAnimation(key));
      int x = tempTile.getX();
      int y = tempTile.getY();
      switch (level) {
      case 0:
        newMap.addUnderTile(x, y, animation);
        break;
      case 1:
        newMap.addObstacleTile(x, y, animation);
        break;
      case 2:
        newMap.addOverTile(x, y, animation);
        break;
      default:
        break;
      }
      // digit pairs in the key mark further cells (dx, dy) that the tile blocks
      Matcher m = dxdy.matcher(key);
      // A pair such as "01" in the key blocks the cell one below the anchor. The appended level
      // digit can also join a pair.
      while (m.find()) {
        int dx = Integer.parseInt(m.group(1));
        int dy = Integer.parseInt(m.group(2));
        newMap.setObstacle(x + dx, y + dy);
      }
    }
  }

  private String findMapDefBlock(String blockName, ArrayList<String> lines) {
    // Collects the lines after the header up to the first blank line, or up to the end. For
    // ["extra:", "tree@1,2", "", "map:"] it returns "tree@1,2". A missing header gives null. A
    // repeated header before the blank line restarts the block.
    int from = -1;
    int to = -1;
    int n = lines.size();
    for (int i = 0; i < n; i++) {
      String line = lines.get(i);
      if (line.startsWith(blockName)) {
        from = i + 1;
      }
      if (from > 0) {
        if (line.trim().isEmpty()) {
          to = i;
          break;
        }
      }
    }
    if (from < 0) {
      return null;
    }
    if (to < 0) {
      to = n;
    }
    return ListStrings.toString(lines.subList(from, to), "", "", "\n");
  }

  public File[] getAvailableSkinFolders() {
    // Returns null when the skins folder is missing, since `listFiles` does.
    return new File(SKIN_PATH).listFiles();
  }

  /**
   * Builds the default skin from jar resources only. Tiles A to Z come from "tile-X.png", and
   * missing ones are rotated from their base tile. Extras come from jar entries, then the robot,
   * paint, coin, stroke and beacon images.
   */
  private void installSkinWeb() throws IOException {
    Properties props = new Properties();
    try {
      props.load(getClass().getResourceAsStream("/gfx/skins/dessertSkin/skin.properties"));
    } catch (IOException e) {
      // skin.properties not found, so skin cannot run
      throw new IOException("Skin cannot be loaded from jar.", e);
    }

    skin = new Skin(null, null, props.getProperty("Name"), props.getProperty("Description"),
        props.getProperty("Creator"), Long.parseLong(props.getProperty("FileFormat")),
        Integer.parseInt(props.getProperty("GridSize")), props.getProperty("LookAndFeel"));
    int size = skin.getGridSize();
    String skinFolderPrefix = "gfx/skins/dessertSkin/";
    // Letters are handled in alphabetical order, so a base tile such as B is always stored before
    // C, D and E are rotated from it.
    for (char tile = 'A'; tile <= 'Z'; tile++) {
      String tileString = "" + tile;
      String filename = skinFolderPrefix + "tile-" + tileString + ".png";
      Image img = loadImage(filename);
      if (img != null) {
        skin.put(tileString, new Animation(img, 100L, true, true, true));
      } else { // try to find rotation
        char rbc = getBaseRotationChar(tile);
        if (rbc != 0) {
          Image baseImg = skin.getImage(rbc);
          // The letter distance gives quarter turns, so 'D' from 'B' turns by π radians.
          img = ImageUtil.getRotatedImage(gc, baseImg, (tile - rbc) * 0.5 * Math.PI);
          skin.put(tileString, img);
        }
      }
    }

    for (String file : ResourceManager.jarEntries("gfx/skins/dessertSkin" + "/" + "extra-.*")) {
      String name = new File(file).getName();
      // Strips the "extra-" prefix and the ".png" suffix, so "extra-tree1.png" is stored as
      // "tree1".
      name = name.substring("extra-".length(), name.length() - ".png".length());
      Image img = loadImage(file);
      if (img != null) {
        skin.put(name, new Animation(img, 100L, true, true, true));
      }
    }

    // special tiles:
    String baseSkinFolderPrefix = null;
    Image img = loadImage(skinFolderPrefix, "", "tile-@.png");
    skin.put("@", new Animation(img, size, size, 100L, true, true, true));
    skinPutImg(skin, skinFolderPrefix, baseSkinFolderPrefix, "bg.png", "background");
    skinPutImg(skin, skinFolderPrefix, baseSkinFolderPrefix, "robotBody.png");
    skinPutImg(skin, skinFolderPrefix, baseSkinFolderPrefix, "robotShadow.png");
    skinPutImg(skin, skinFolderPrefix, baseSkinFolderPrefix, "robotHead.png");
    skinPutImg(skin, skinFolderPrefix, baseSkinFolderPrefix, "robotGripperOpen.png");
    skinPutImg(skin, skinFolderPrefix, baseSkinFolderPrefix, "robotGripperClosed.png");

    img = loadImage(skinFolderPrefix, baseSkinFolderPrefix, "paintWhite.png");
    Animation paintWhite = new Animation(img, size, size, 100L, false, false, false);
    skin.put("paintWhite", paintWhite);
    skin.put("paintWhiteOff", Animation.createReversed(paintWhite));
    img = loadImage(skinFolderPrefix, baseSkinFolderPrefix, "paintBlack.png");
    Animation paintBlack = new Animation(img, size, size, 100L, false, false, false);
    skin.put("paintBlack", paintBlack);
    skin.put("paintBlackOff", Animation.createReversed(paintBlack));

    img = loadImage(skinFolderPrefix, baseSkinFolderPrefix, "coinFlip.png");
    // Integer division sets the coin frame size. With a grid size of 50, 200/50 is 4 and the
    // frames are 30/4 = 7 pixels square.
    Animation coinFlip = new Animation(img, 30 / (200 / size), 30 / (200 / size), 100L, false, false, false);
    coinFlip.stop();
    skin.put("coinFlip", coinFlip);

    skinPutImg(skin, skinFolderPrefix, baseSkinFolderPrefix, "strokeWhiteDot.png");
    skinPutImg(skin, skinFolderPrefix, baseSkinFolderPrefix, "strokeWhiteRight.png");
    skinPutImg(skin, skinFolderPrefix, baseSkinFolderPrefix, "strokeWhiteDown.png");
    skinPutImg(skin, skinFolderPrefix, baseSkinFolderPrefix, "strokeBlackDot.png");
    skinPutImg(skin, skinFolderPrefix, baseSkinFolderPrefix, "strokeBlackRight.png");
    skinPutImg(skin, skinFolderPrefix, baseSkinFolderPrefix, "strokeBlackDown.png");

    skinPutImg(skin, skinFolderPrefix, baseSkinFolderPrefix, "beacon.png");
  }

  /** Install specific skin from SkinFolder. */
  void installSkin(String skinFolderName) throws IOException {
    installSkin(new File(SKIN_PATH, skinFolderName));
  }

  /** Install specific skin from SkinFolder. */
  private void installSkin(File skinFolder) throws IOException {
    // Web builds always get the fixed jar skin, whatever folder was asked for.
    if (web) {
      installSkinWeb();
      return;
    }
    // An unreadable folder is reported in a dialog and then thrown as an IOException.
    if (!skinFolder.canRead()) {
      String msgString = String.format(labelsBundle.getString("gui.message.SkinNotFoundError"), skinFolder.toString());
      JLabel msg = new JLabel(msgString);
      JOptionPane.showMessageDialog(null, msg, "Info", JOptionPane.ERROR_MESSAGE);
      throw new IOException();
    }
    Properties props = new Properties();
    try {
      FileInputStream in = new FileInputStream(new File(skinFolder, "skin.properties"));
      props.load(in);
      in.close();
    } catch (IOException e) {
      // Missing properties on the default skin are thrown, which stops the fallback below from
      // recursing forever.
      if (skinFolder.equals(defaultSkinFolder)) {
        throw e;
      }
      // skin.properties not found, so skin cannot run
      String msgString = String.format(labelsBundle.getString("gui.message.SkinPropertiesNotFoundWarning"),
          skinFolder.toString());
      JLabel msg = new JLabel(msgString);
      JOptionPane.showMessageDialog(null, msg, "Info", JOptionPane.WARNING_MESSAGE);
      // Any other skin without properties is replaced by the default skin after a warning.
      installSkin(defaultSkinFolder);
      return;
    }

    skin = new Skin(skinFolder, props.getProperty("BaseSkin") != null ? new File(SKIN_PATH, props
        .getProperty("BaseSkin")) : null, props.getProperty("Name"), props.getProperty("Description"),
        props.getProperty("Creator"), Long.parseLong(props.getProperty("FileFormat")),
        Integer.parseInt(props.getProperty("GridSize")), props.getProperty("LookAndFeel"));
    int size = skin.getGridSize();
    // Image lookups for this skin fall back to the default skin folder, not to the BaseSkin named
    // in the properties.
    String skinFolderPrefix = skinFolder.toString() + File.separator;

    String baseSkinFolderPrefix = defaultSkinFolder + File.separator;
    for (char tile = 'A'; tile <= 'Z'; tile++) {
      String tileString = "" + tile;
      // A tile is taken from the skin first. If missing, it is rotated from its base letter, then
      // taken from the default skin, and last copied from tile A.
      Image img = loadImage(skinFolderPrefix + "tile-" + tileString + ".png");
      if (img != null) {
        skin.put(tileString, new Animation(img, 100L, true, true, true));
      } else { // try to find rotation
        char rbc = getBaseRotationChar(tile);
        if (rbc != 0) {
          Image baseImg = skin.getImage(rbc);
          // The quarter-turn count comes from the letter distance, as in the web variant: 'H' from
          // 'F' turns by π.
          img = ImageUtil.getRotatedImage(gc, baseImg, (tile - rbc) * 0.5 * Math.PI);
          skin.put(tileString, img);
        } else {
          if (baseSkinFolderPrefix != null) { // try fallback
            img = loadImage(baseSkinFolderPrefix + "tile-" + tileString + ".png");
            if (img != null) {
              skin.put(tileString, img);
            } else {
              skin.put(tileString, skin.getImage('A'));
            }
          }
        }
      }
    }
    // Only files starting with "extra-" in this skin folder are read. Extras that exist only in
    // the default skin are not loaded.
    File[] extra = new File(skinFolderPrefix).listFiles((File dir, String fileName) -> fileName.startsWith("extra-"));
    for (File file : extra) {
      String name = file.getName();
      name = name.substring("extra-".length(), name.length() - ".png".length());
      Image img = loadImage(file.getPath());
      if (img != null) {
        // An image whose width is a whole multiple of its height counts as an animation strip. A
        // 400×100 image is animated, while a 150×100 image is stored as a still.
        boolean ani = img.getWidth(null) % img.getHeight(null) == 0;
        if (ani) {
          skin.put(name, new Animation(img, 100L, true, true, true));
        } else {
          skin.put(name, img);
        }
      } else { // try to find fallback
        img = loadImage(new File(defaultSkinFolder, file.getName()).getPath());
        if (img != null) {
          boolean ani = img.getWidth(null) % img.getHeight(null) == 0;
          if (ani) {
            skin.put(name, new Animation(img, 100L, true, true, true));
          } else {
            skin.put(name, img);
          }
        }
      }
    }

    // special tiles:
    Image img = loadImage(skinFolderPrefix, baseSkinFolderPrefix, "tile-@.png");
    skin.put("@", new Animation(img, size, size, 100L, true, true, true));
    skinPutImg(skin, skinFolderPrefix, baseSkinFolderPrefix,  "bg.png", "background");
    // The desktop skin also loads "clouds.png", which the web variant does not.
    skinPutImg(skin, skinFolderPrefix, baseSkinFolderPrefix,  "clouds.png");
    skinPutImg(skin, skinFolderPrefix, baseSkinFolderPrefix, "robotBody.png");
    skinPutImg(skin, skinFolderPrefix, baseSkinFolderPrefix, "robotShadow.png");
    skinPutImg(skin, skinFolderPrefix, baseSkinFolderPrefix, "robotHead.png");
    skinPutImg(skin, skinFolderPrefix, baseSkinFolderPrefix, "robotGripperOpen.png");
    skinPutImg(skin, skinFolderPrefix, baseSkinFolderPrefix, "robotGripperClosed.png");

    img = loadImage(skinFolderPrefix, baseSkinFolderPrefix, "paintWhite.png");
    Animation paintWhite = new Animation(img, size, size, 100L, false, false, false);
    skin.put("paintWhite", paintWhite);
    skin.put("paintWhiteOff", Animation.createReversed(paintWhite));
    img = loadImage(skinFolderPrefix, baseSkinFolderPrefix, "paintBlack.png");
    Animation paintBlack = new Animation(img, size, size, 100L, false, false, false);
    skin.put("paintBlack", paintBlack);
    skin.put("paintBlackOff", Animation.createReversed(paintBlack));

    img = loadImage(skinFolderPrefix, baseSkinFolderPrefix, "coinFlip.png");
    // Same frame size as the web variant, computed in floating point and then truncated. For a
    // grid size of 64, 200/64 is 3, and 30.0/3 gives 10.
    Animation coinFlip = new Animation(img, (int) (30.0 / (200 / size)), (int) (30.0 / (200 / size)), 100L, false,
        false, false);
    coinFlip.stop();
    skin.put("coinFlip", coinFlip);

    skinPutImg(skin, skinFolderPrefix, baseSkinFolderPrefix, "strokeWhiteDot.png");
    skinPutImg(skin, skinFolderPrefix, baseSkinFolderPrefix, "strokeWhiteRight.png");
    skinPutImg(skin, skinFolderPrefix, baseSkinFolderPrefix, "strokeWhiteDown.png");
    skinPutImg(skin, skinFolderPrefix, baseSkinFolderPrefix, "strokeBlackDot.png");
    skinPutImg(skin, skinFolderPrefix, baseSkinFolderPrefix, "strokeBlackRight.png");
    skinPutImg(skin, skinFolderPrefix, baseSkinFolderPrefix, "strokeBlackDown.png");

    skinPutImg(skin, skinFolderPrefix, baseSkinFolderPrefix, "beacon.png");
  }

  /** Check for a given skin tile whether it could/should be made by rotating another. */
  private char getBaseRotationChar(char c) {
    // A letter one to three places after a base gets that base. For example 'C' gives 'B', while
    // 'F' itself and 'N' give 0, meaning no rotation.
    for (char rbc : rotBaseChars) {
      int cx = c - rbc;
      if (cx >= 1 && cx <= 3) {
        return rbc;
      }
    }
    return (char) 0;
  }

  /**
   * Either put the file from the skin, or from the basedir, under the given key.
   */
  private void skinPutImg(Skin skin, String skinFolder, String baseSkinFolder, String file, String key) {
    Image img = loadImage(skinFolder + file);
    if (img != null) {
      skin.put(key, img);
    } else {
      // If both images are missing, the key is stored with the base folder's result, which may be
      // null.
      skin.put(key, loadImage(baseSkinFolder + file));
    }
  }

  /**
   * Either put the file from the skin, or from the basedir, under its own name (minus the extension .png).
   */
  private void skinPutImg(Skin skin, String skinFolder, String baseSkinFolder, String file) {
    Image img = loadImage(skinFolder + file);
    // Cuts four characters, so "robotHead.png" is stored as "robotHead", the key
    // `getRobotHeadImage` falls back to.
    String key = file.substring(0, file.length() - 4);
    if (img != null) {
      skin.put(key, img);
    } else {
      skin.put(key, loadImage(baseSkinFolder + file));
    }
  }

  public String[] getMapGeneratorNames() {
    MapGenerator[] mapGeneratorIDs = MapGeneratorUtil.AVAILABLE_GENERATORS;
    String[] names = new String[mapGeneratorIDs.length];
    for (int i = 0; i < names.length; i++) {
      // Names come in the order of AVAILABLE_GENERATORS, from the label "mapGeneratorID.<id>".
      // `getMapGeneratorDescriptions` returns a parallel array.
      names[i] = getLabel("mapGeneratorID." + mapGeneratorIDs[i].getID());
    }
    return names;
  }

  public String[] getMapGeneratorDescriptions() {
    MapGenerator[] mapGeneratorIDs = MapGeneratorUtil.AVAILABLE_GENERATORS;
    String[] names = new String[mapGeneratorIDs.length];
    for (int i = 0; i < names.length; i++) {
      // Same order as `getMapGeneratorNames`, using the label key with "Desc" appended.
      names[i] = getLabel("mapGeneratorID." + mapGeneratorIDs[i].getID() + "Desc");
    }
    return names;
  }

  void loadSoundTheme(String themeFolderName) throws IOException {
    // Records the value as given, null included, before the null is replaced by "defaultTheme".
    soundThemeName = themeFolderName;
    if (themeFolderName == null) {
      themeFolderName = "defaultTheme";
    }
    File themeFolder = new File(SFX_THEME_PATH, themeFolderName);
    // A missing theme folder clears the current theme. An unreadable theme.properties returns
    // early and keeps the previous theme.
    if (!themeFolder.exists()) {
      soundTheme = null;
      return;
    }
    Properties props = new Properties();
    try {
      Reader in = new BufferedReader(
          new InputStreamReader(new FileInputStream(new File(themeFolder, "theme.properties"))));
      props.load(in);
      in.close();
    } catch (IOException e) {
      System.err.println(e.getMessage());
      return;
    }
    soundTheme = new SoundTheme();
    // Every .wav in the folder is loaded as music. Then each property maps a sound name to a file
    // in the folder, and only names whose file exists are defined.
    for (File wav : FileUtil.listLocalFiles(themeFolder, ".*?\\.wav$")) {
      soundTheme.loadMusic(wav);
    }

    for (Object key : props.keySet()) {
      String name = (String) key;
      File file = new File(themeFolder, props.getProperty(name));
      if (file.exists() && file.isFile()) {
        soundTheme.define(name, file, true);
      }
    }
    // "Ambient" is always defined last, with the flag false, whether or not the file exists.
    soundTheme.define("Ambient", new File(themeFolder, "Ambient.wav"), false);
  }

  public SoundTheme getSoundTheme() {
    return soundTheme;
  }

  public File[] getAvailableSoundThemeFolders() {
    return new File(SFX_THEME_PATH).listFiles();
  }

  private File[] getRobotHeadImageFiles() {
    return FileUtil.listLocalFiles(new File(GFX_ROBOTS_PATH), "head-.*");
  }

  public String[] getRobotHeadImageNames() {
    File[] files = getRobotHeadImageFiles();
    String[] names = new String[files.length];
    for (int i = 0; i < files.length; i++) {
      String name = files[i].getName();
      // Strips the five-character "head-" prefix and a four-character extension, so
      // "head-round.png" lists as "round".
      names[i] = name.substring(5, name.length() - 4);
    }
    return names;
  }

  public Image setRobotHeadImage(String name) {
    // Gives null for an unknown name. `getRobotHeadImage` then falls back to the skin.
    robotHeadImage = loadImage((new File(GFX_ROBOTS_PATH, "head-" + name + ".png")).toString());
    return robotHeadImage;
  }

  public Image getRobotHeadImage() {
    if (robotHeadImage == null) {
      // Falls back lazily to the skin's "robotHead" image, which needs an installed skin.
      robotHeadImage = getSkin().getImage("robotHead");
    }
    return robotHeadImage;
  }

  private File[] getRobotBodyImageFiles() {
    return FileUtil.listLocalFiles(new File(GFX_ROBOTS_PATH), "body-.*");
  }

  public String[] getRobotBodyImageNames() {
    File[] files = getRobotBodyImageFiles();
    String[] names = new String[files.length];
    for (int i = 0; i < files.length; i++) {
      String name = files[i].getName();
      // "body-" is also five characters, so the same cut gives the bare name.
      names[i] = name.substring(5, name.length() - 4);
    }
    return names;
  }

  public Image setRobotBodyImage(String name) {
    robotBodyImage = loadImage((new File(GFX_ROBOTS_PATH, "body-" + name + ".png")).toString());
    // The shadow is chosen with the body. "shadow-default.png" stands in when the body has no
    // shadow of its own.
    robotShadowImage = loadImage((new File(GFX_ROBOTS_PATH, "shadow-" + name + ".png")).toString());
    if (robotShadowImage == null) {
      // give default shadow image
      robotShadowImage = loadImage((new File(GFX_ROBOTS_PATH, "shadow-default.png")).toString());
    }
    return robotBodyImage;
  }

  public Image getRobotBodyImage() {
    if (robotBodyImage == null) {
      // Falls back lazily to the skin's "robotBody" image, which needs an installed skin.
      robotBodyImage = getSkin().getImage("robotBody");
    }
    return robotBodyImage;
  }

  public Image getRobotShadowImage() {
    // Set only by `setRobotBodyImage`, so it stays null until a body has been chosen.
    return robotShadowImage;
  }

}
