/*
 * Builds and runs the main editor window, holding it as a single instance made by the first call
 * to init. The constructor reads mode flags from a Logic object and loads skin, sound, map and
 * fonts. It then creates the world, robot, actions, menus and a Swing Timer whose Update listener
 * moves the world, monitor and virtual machine forward on each tick. The inner actions share the
 * controller's fields (script panel, world, vm, monitor, current file) and call each other.
 * Execute, pause, step, stop and to-start switch one another's enabled state, and new, open and
 * exit go through maybeSaveCurrentFile first. initActions must run before initGui, because menus
 * and toolbar wrap the action objects it creates.
 */
package net.lanvomex;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.SplashScreen;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.print.PrinterException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.JobName;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.undo.UndoManager;

import net.lanvomex.gui.BasicTextPane;
import net.lanvomex.gui.DummyMonitor;
import net.lanvomex.gui.ExportFrame;
import net.lanvomex.gui.GenerateMapFrame;
import net.lanvomex.gui.IMonitor;
import net.lanvomex.gui.InfoFrame;
import net.lanvomex.gui.LanguageComboBox;
import net.lanvomex.gui.Monitor;
import net.lanvomex.gui.PluginLogFrame;
import net.lanvomex.gui.RemoteControl;
import net.lanvomex.gui.ReplaceFrame;
import net.lanvomex.gui.RunPanel;
import net.lanvomex.gui.ScriptPanel;
import net.lanvomex.gui.SettingsPanel;
import net.lanvomex.gui.StatusBar;
import net.lanvomex.script.compile.Program;
import net.lanvomex.script.compile.RoboCompiler5;
import net.lanvomex.script.hook.CountingProfiler;
import net.lanvomex.script.hook.ExecutionListener;
import net.lanvomex.script.hook.SoundEffects;
import net.lanvomex.script.runtime.RunMessage;
import net.lanvomex.script.runtime.VisualVM;
import net.lanvomex.server.ExecResult;
import net.lanvomex.sound.SoundTheme;
import net.lanvomex.util.BrowserLaunch;
import net.lanvomex.util.ColladaBitmapExporter;
import net.lanvomex.util.ColorUtil;
import net.lanvomex.util.FileDrop;
import net.lanvomex.util.FileUtil;
import net.lanvomex.util.GuiUtil;
import net.lanvomex.util.ListStrings;
import net.lanvomex.util.collection.ArraysUtil;
import net.lanvomex.util.collection.MapUtil;
import net.lanvomex.util.logic.Logic;
import net.lanvomex.world.Robot;
import net.lanvomex.world.TileMap;
import net.lanvomex.world.World;

/**
 * Extends WindowAdapter so that a close request from the window goes through the exit action,
 * which can still be cancelled. The ComponentListener methods it implements are empty.
 */
public class Controller extends WindowAdapter implements ComponentListener {

    /**
     * The single instance, set at the start of the constructor and returned by getInstance; it
     * stays null until init is first called.
     */
    private static Controller thisController;

    /**
     * Supplies labels, icons, preferences, skins, maps and script-language settings, so it must
     * exist before any RoboAction is built, since their constructors read labels and icons from
     * it.
     */
    private ResourceManager resourceManager;
    /**
     * Timer listener that advances the simulation; its clock starts in the constructor through
     * initTime.
     */
    private Update task;
    private NewScriptAction newScriptAction;
    private OpenScriptAction openScriptAction;
    private OpenMapAction openMapAction;
    private SaveMapAsAction saveMapAsAction;
    private GenerateMapAction generateMapAction;
    private SettingsAction settingsAction;
    private SaveAction saveAction;
    private SaveAsAction saveAsAction;
    private TranslateAction translateAction;

    private ExportAction exportAction;
    private PrintAction printAction;

    private ExitAction exitAction;

    private FindAction findAction;
    private ReplaceAction replaceAction;
    private FindNextAction findNextAction;

    private ZoomInAction zoomInAction;
    private ZoomOutAction zoomOutAction;

    private ToggleGridAction toggleGridAction;
    private ToggleRadarAction toggleRadarAction;
    private ToggleStatsAction toggleStatsAction;
    private ToggleTrackRobotAction toggleTrackRobotAction;
    private ToggleSoundAction toggleSoundAction;

    private ScreenDumpAction screenDumpAction;
    private WWWAction wwwAction;

    private ExecuteAction executeAction;
    private StepAction stepAction;
    private PauseAction pauseAction;
    private StopAction stopAction;
    private ToStartAction toStartAction;
    private RemoteControlAction remoteControlAction;

    private InfoAction infoAction;
    private HelpAction helpAction;

    private FacebookLikeAction facebookLikeAction;

    private MapEditorAction mapEditorAction;

    /**
     * The actions initAccelerators compares each pressed key against, using the ACCELERATOR_KEY
     * value each one carries.
     */
    private Action[] acceleratedActions;

    /**
     * The main window; every dialog shown through showError, showWarning and showMessage uses it
     * as parent unless another component is given.
     */
    private JFrame frame;
    /**
     * The open remote-control window, or null when none is open; RemoteControlAction reuses it,
     * and a new run disposes it and sets it back to null.
     */
    private RemoteControl remoteControl;

    /**
     * A DummyMonitor in headless mode and a Monitor drawing the world otherwise, so the code below
     * can call monitor methods in both modes.
     */
    private IMonitor monitor;
    private ScriptPanel scriptPanel;
    private StatusBar statusBar;
    private RunPanel runPanel;
    private JFileChooser scriptFileChooser;
    private JFileChooser mapOpenFileChooser;
    private JFileChooser mapExportFileChooser;
    private ExportFrame exportFrame;
    private GenerateMapFrame generateMapFrame;

    /**
     * Read and written only through its getter and setter; the constructor leaves it null.
     */
    private ScriptPanel currentScriptPanel;
    /**
     * The view flags below start the check-box menu items created in createMenuBar, and the toggle
     * actions flip a flag and its item together.
     */
    private boolean showGrid = true;
    private JCheckBoxMenuItem showGridMenuItem;
    private boolean showRadar = true;
    private JCheckBoxMenuItem showRadarMenuItem;
    /**
     * Statistics start hidden, unlike the grid, radar and robot tracking, which start on unless
     * eco mode turns the radar off.
     */
    private boolean showStats = false;
    private JCheckBoxMenuItem showStatsMenuItem;
    private boolean trackRobot = true;
    private JCheckBoxMenuItem trackRobotMenuItem;
    /**
     * Mirrors the sound check box and toolbar toggle; only setSound changes it together with the
     * sound theme's mute state.
     */
    private boolean soundOn = true;
    private JCheckBoxMenuItem soundMenuItem;

    private boolean APP_RESOURCES_SUCCESFULLY_LOADED = false;

    /**
     * Holds up to 1000 edits; openFile discards all of them when a new script is loaded so undo
     * cannot reach the previous file.
     */
    protected UndoManager undoManager;

    /**
     * Null while the script has never been saved; SaveAction then falls through to SaveAsAction,
     * and the print job is named with a fixed text.
     */
    private File currentFile;

    private Logic logic;

    /**
     * Mode flags read from the Logic object; headless suppresses every dialog and skips world and
     * monitor updates.
     */
    public boolean headless = false;
    public boolean demo = false;
    public boolean web = false;
    public boolean local = false;
    private boolean alpha = false;

    /**
     * Replaced by a new VisualVM for every successful compile in ExecuteAction; the constructor
     * creates an idle one so that the timer and the pause and stop actions always have a VM to
     * call.
     */
    private VisualVM vm;
    private World world;

    /**
     * Timer period in milliseconds; the constructor replaces this default with the UpdateInterval
     * preference.
     */
    private int updateInterval = 75; // ms

    /**
     * When true, a script whose text contains a map-definition header is loaded as a map instead
     * of being compiled.
     */
    private boolean doPreprocessing;

    private boolean doKeepAliveLicense;
    /**
     * Delay in milliseconds passed to monitor.start and vm.startProgram before a run begins: 0 in
     * headless mode, 1000 otherwise.
     */
    private long executionStartDelay;
    private File[] webScripts;
    private File[] webMaps;

    /**
     * Stays null unless useCustomFont is true for the GUI language and the font could be built.
     */
    private Font customFont;

    /**
     * The order below matters: resources first, then the frame and fonts, then world, script
     * panel, actions and GUI, and the timer last once vm and task exist.
     */
    private Controller(final Logic logic) {
        // Set first because createInsertMenu, reached through initGui, builds InsertActions whose
        // constructor calls getInstance; a null here would fail there.
        thisController = this;
        this.logic = logic;
        // These four values are cast and unboxed to boolean, so the Logic object must hold Boolean
        // values under these keys; demo and eco are read through is instead.
        headless = (Boolean) logic.get("headless");
        web = (Boolean) logic.get("web");
        local = (Boolean) logic.get("local");
        alpha = (Boolean) logic.get("alpha");
        demo = logic.is("demo");
        // A visible run waits 1000 ms before starting; headless runs start at once.
        executionStartDelay = headless ? 0 : 1000;
        // Eco mode also skips the sound theme below and sets a 100 ms timer period.
        showRadar = !logic.is("eco");

        resourceManager = new ResourceManager(null, logic);
        JOptionPane.setDefaultLocale(resourceManager.getCurrentLocale());

        // The frame must exist before setGc, which hands its graphics configuration to the
        // resource manager.
        frame = new JFrame();
        frame.setOpacity(1.0f);

        resourceManager.setGc(frame.getGraphicsConfiguration());

        // Only for the languages listed in useCustomFont. Bengali loads a TrueType file from the
        // application directory and derives a plain 14-point font; the others use a named system
        // font at 12 points.
        if (useCustomFont()) {
            if ("bn".equals(resourceManager.getRLDLocale().getLanguage())) {
                try (FileInputStream input = new FileInputStream(new File(resourceManager.getApplicationDir(),"app/Akaash.ttf"))) {
                    customFont = Font.createFont(Font.TRUETYPE_FONT, input);
                    customFont = customFont.deriveFont(Font.PLAIN, 14);
                    // If loading the font file throws, the stack trace is printed and the GUI
                    // keeps its default fonts; the failure is not fatal.
                    setGuiFont(customFont);
                } catch (Exception e) {
                   e.printStackTrace();
                }
            }
            else {
                customFont = new Font("Arial Unicode MS", Font.PLAIN, 12);
                setGuiFont(customFont);
            }
        }

        // A failure installing the skin or robot images shows the error and ends the process with
        // status 1, since the monitor needs them.
        resourceManager.loadApplicationImages();
        try {
            resourceManager.installSkin(resourceManager.getPreference("Skin"));
            resourceManager.setRobotHeadImage(resourceManager.getPreference("RobotHeadImageName"));
            resourceManager.setRobotBodyImage(resourceManager.getPreference("RobotBodyImageName"));
        } catch (Exception e) {
            showError(e);
            System.exit(1);
        }

        // The sound theme loads only with a GUI and outside eco mode, and starts the looping
        // "Ambient" sound; a failure is reported but startup goes on without sound.
        if (!headless && !logic.is("eco")) {
            try {
                resourceManager.loadSoundTheme(resourceManager.getPreference("SfxTheme"));
                if (resourceManager.getSoundTheme() != null) {
                    resourceManager.getSoundTheme().play("Ambient", true);
                }
            } catch (Exception e) {
                showError(e);
            }
        }

        // Server mode creates the world without a map. Otherwise default.map is required with a
        // GUI, while a headless start goes on with a null map if loading it fails.
        TileMap map = null;
        if (!logic.is("server")) {
            try {
                map = resourceManager.loadMapFromMapPath("default.map");
            } catch (IOException e) {
                if (!headless) {
                    showError(resourceManager.getLabel("gui.message.OpenMapError"));
                    System.exit(1);
                }
            }
            // The robot starts at 3,3 facing north, then the world is asked to move it to its
            // start position.
            Robot robot = new Robot(3, 3, Robot.NORTH);
            world = new World(robot, map);
            world.setRobotToStartPosition();
        } else {
            Robot robot = new Robot(3, 3, Robot.NORTH);
            world = new World(robot, null);
        }

        undoManager = new UndoManager();
        undoManager.setLimit(1000);
        // The script panel must exist before initActions, which sets accelerators on its copy,
        // paste, cut, undo and redo actions.
        scriptPanel = new ScriptPanel(true);

        initActions();
        initGui();


        // The splash screen closes only after the frame and its components are built.
        SplashScreen splash = SplashScreen.getSplashScreen();
        if (splash != null) {
            splash.close();
        }

        // The look and feel is applied later on the event thread; a null class name or the text
        // "null" keeps the current one, otherwise the component tree is refreshed and the frame
        // repacked.
        SwingUtilities.invokeLater(() -> {
            try {
                String lookAndFeel = resourceManager.getSkin().getLookAndFeel();
                if (lookAndFeel != null && !lookAndFeel.equals("null")) {
                    UIManager.setLookAndFeel(lookAndFeel);
                    SwingUtilities.updateComponentTreeUI(frame);
                    frame.pack();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });

        // Runs after initGui because the monitor is created there.
        monitor.updateRobotImages();

        updateInterval = resourceManager.getIntPreference("UpdateInterval");

        // An idle, stopped VM so that the timer's vm.update and the step action's isStopped check
        // work before any script runs.
        vm = new VisualVM();
        vm.stopExe();
        doPreprocessing = true;

        // initTime sets the starting timestamp so the first tick measures the gap from now rather
        // than from zero.
        task = new Update();
        task.initTime();

        // For example, with an UpdateInterval preference of 75 the timer fires every 75 ms;
        // headless mode overrides it with 1000 ms and eco mode with 100 ms.
        int interval = updateInterval;
        if (logic.is("headless")) {
            interval = 1000; // check for stop events only
        } else if (logic.is("eco")) {
            interval = 100;
        }

        // The first tick comes after 50 ms, then every interval milliseconds.
        Timer timer = new Timer(interval, task);
        timer.setInitialDelay(50);
        timer.start();

        // try to load a robo script supplied on the command line
        String roboFile = (String) logic.get("lastCommandLineArgument", null);
        // A last command-line argument that does not start with '-' is opened as a script through
        // openFile, without any dialog.
        if ((roboFile != null) && (!roboFile.startsWith("-"))) { // arguments starting with '-' are options, not files
            openScriptAction.openFile(new File(roboFile));
        }

        frame.applyComponentOrientation(ComponentOrientation.getOrientation(resourceManager.getCurrentLocale()));
        // The check on "robo" has no dot, so both "a.robo" and "a.irobo" open as scripts; maps
        // need the ".map" suffix, and any other file is ignored.
        FileDrop.Listener fileDropListener = (File[] files) -> {
            if ((files == null) || (files.length == 0)) {
                return;
            }
            // only the first dropped file is used
            File f = files[0];
            if (f.getName().toLowerCase().endsWith("robo")) {
                // The preselected file makes the action skip its file chooser; openFile clears it
                // after a successful read.
                openScriptAction.preselectedFile = f;
                openScriptAction.actionPerformed(null);
            } else if (f.getName().toLowerCase().endsWith(".map")) {
                openMapAction.preselectedFile = f;
                openMapAction.actionPerformed(null);
            }
        };
        // The drop listener is registered on the monitor component, so files must be dropped onto
        // the world view.
        new FileDrop(monitor, BorderFactory.createLoweredBevelBorder(), true, fileDropListener);
    }

    /**
     * Shows the localized message above a scrollable text area holding the exception and its stack
     * trace, one frame per line.
     */
    private void showError(Exception e) {
        JPanel errorPanel = new JPanel(new BorderLayout(10, 10));
        errorPanel.add(new JLabel("<html><p>" + resourceManager.getLabel("gui.message.UnexpectedError") + "</p><p>" + e.getLocalizedMessage() + "</p></html>"), BorderLayout.NORTH);
        JTextArea errorArea = new JTextArea(e.toString() + "\n" + ListStrings.toString(e.getStackTrace(), "", "", "\n"), 10, 40);
        // Caret at 0 keeps the text area scrolled to the top, where the exception itself is.
        errorArea.setCaretPosition(0);
        errorArea.setLineWrap(false);
        errorArea.setBorder(BorderFactory.createTitledBorder("Debug info"));
        errorPanel.add(new JScrollPane(errorArea), BorderLayout.CENTER);

        showError(errorPanel);
    }

    private void showError(Object msg) {
        showError(frame, msg);
    }

    /**
     * Every dialog helper returns at once in headless mode, so nothing blocks a run without a
     * screen.
     */
    private void showError(Component parentComponent, Object msg) {
        if (headless) {
            return;
        }

        if (APP_RESOURCES_SUCCESFULLY_LOADED) {
            JOptionPane.showMessageDialog(parentComponent, msg, resourceManager.getLabel("common.Error"), JOptionPane.ERROR_MESSAGE, resourceManager.getIcon("errorDialog"));
        } else {
            JOptionPane.showMessageDialog(parentComponent, msg, resourceManager.getLabel("common.Error"), JOptionPane.ERROR_MESSAGE, resourceManager.getIcon("errorDialog"));
        }
    }

    /**
     * Same parent and headless rule as showError, with the warning title and icon.
     */
    private void showWarning(Object msg) {
        showWarning(frame, msg);
    }

    private void showWarning(Component parentComponent, Object msg) {
        if (headless) {
            return;
        }

        JOptionPane.showMessageDialog(parentComponent, msg, resourceManager.getLabel("common.Warning"), JOptionPane.ERROR_MESSAGE, resourceManager.getIcon("warningDialog"));
    }

    private void showMessage(Object msg) {
        showMessage(frame, msg);
    }

    /**
     * Same parent and headless rule as showError, with the message title and the information icon.
     */
    private void showMessage(Component parentComponent, Object msg) {
        if (headless) {
            return;
        }

        JOptionPane.showMessageDialog(parentComponent, msg, resourceManager.getLabel("common.Message"), JOptionPane.ERROR_MESSAGE, resourceManager.getIcon("informationDialog"));
    }

    /**
     * Registers the font, turns on text antialiasing through system properties, and puts the font
     * into the UIManager defaults for each listed component type. This must run before components
     * are created, since they read these defaults when built.
     */
    private void setGuiFont(Font f) {
        GraphicsEnvironment genv = GraphicsEnvironment.getLocalGraphicsEnvironment();
        genv.registerFont(f);

        System.setProperty("awt.useSystemAAFontSettings", "lcd");
        System.setProperty("swing.aatext", "true");

        UIManager.put("InternalFrame.titleFont", f);
        UIManager.put("Frame.titleFont", f);
        UIManager.put("Frame.font", f);
        UIManager.put("MenuBar.font", f);
        UIManager.put("MenuItem.font", f);
        UIManager.put("Menu.font", f);
        UIManager.put("Menu.acceleratorFont", f);
        UIManager.put("PopupMenu.font", f);
        UIManager.put("MenuItem.acceleratorFont", f);
        UIManager.put("OptionPane.messageFont", f);
        UIManager.put("OptionPane.font", f);
        UIManager.put("OptionPane.buttonFont", f);
        UIManager.put("TextPane.font", f);
        UIManager.put("TextField.font", f);
        UIManager.put("FormattedTextField.font", f);
        UIManager.put("PasswordField.font", f);
        UIManager.put("TextArea.font", f);
        UIManager.put("RadioButton.font", f);
        UIManager.put("EditorPane.font", f);
        UIManager.put("CheckBox.font", f);
        UIManager.put("ComboBox.font", f);
        UIManager.put("CheckBoxMenuItem.acceleratorFont", f);
        UIManager.put("CheckBoxMenuItem.font", f);
        UIManager.put("RadioButtonMenuItem.acceleratorFont", f);
        UIManager.put("RadioButtonMenuItem.font", f);
        UIManager.put("Tree.font", f);
        UIManager.put("Panel.font", f);
        UIManager.put("Label.font", f);
        UIManager.put("ScrollPane.font", f);
        UIManager.put("Viewport.font", f);
        UIManager.put("TableHeader.font", f);
        UIManager.put("Table.font", f);
        UIManager.put("TabbedPane.font", f);
        UIManager.put("List.font", f);
        UIManager.put("ToolBar.font", f);
        UIManager.put("ToggleButton.font", f);
        UIManager.put("Button.font", f);
        UIManager.put("InternalFrame.titleFont", f);
        UIManager.put("ToolTip.font", f);
        UIManager.put("TitledBorder.font", f);
        UIManager.put("Ribbon.font", f);

    }

    /**
     * Only the first call builds the controller; later calls, even with another Logic object,
     * change nothing.
     */
    public static void init(Logic logic) {
        if (thisController == null) {
            new Controller(logic);
        }
    }

    private void initActions() {

        // The platform's menu shortcut modifier, so the same keystrokes use Ctrl or Command
        // depending on the system.
        int controlMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();

        // file
        newScriptAction = new NewScriptAction("action.NewScript", "new", null, KeyStroke.getKeyStroke(KeyEvent.VK_N, controlMask));
        openScriptAction = new OpenScriptAction("action.Open", "open", null, KeyStroke.getKeyStroke(KeyEvent.VK_O, controlMask));
        saveAction = new SaveAction("action.Save", "save", null, KeyStroke.getKeyStroke(KeyEvent.VK_S, controlMask));
        // Save As is Save with Shift added, and the map actions below follow the same pattern on
        // M.
        saveAsAction = new SaveAsAction("action.SaveAs", "saveAs", null, KeyStroke.getKeyStroke(KeyEvent.VK_S, controlMask | KeyEvent.SHIFT_MASK));
        openMapAction = new OpenMapAction("action.OpenMap", "map", null, KeyStroke.getKeyStroke(KeyEvent.VK_M, controlMask));
        saveMapAsAction = new SaveMapAsAction("action.SaveMapAs", "saveMap", null, KeyStroke.getKeyStroke(KeyEvent.VK_M, controlMask | KeyEvent.SHIFT_MASK));
        generateMapAction = new GenerateMapAction("action.GenerateMap", "generateMap", null, KeyStroke.getKeyStroke(KeyEvent.VK_G, controlMask | KeyEvent.SHIFT_MASK));
        settingsAction = new SettingsAction("action.Settings", "settings", null, null);
        translateAction = new TranslateAction("action.Translate", "translate", null, null);

        printAction = new PrintAction("action.Print", "document-print", null, null);
        exportAction = new ExportAction("action.Export", "robot", null, KeyStroke.getKeyStroke(KeyEvent.VK_E, controlMask));

        exitAction = new ExitAction("action.Exit", "exit", null, KeyStroke.getKeyStroke(KeyEvent.VK_Q, controlMask));

        // view
        findAction = new FindAction("action.Find", "find", null, KeyStroke.getKeyStroke(KeyEvent.VK_F, controlMask));
        replaceAction = new ReplaceAction("action.Replace", "replace", null, KeyStroke.getKeyStroke(KeyEvent.VK_R, controlMask));
        // F3 alone, with no modifier, repeats the last search.
        findNextAction = new FindNextAction("action.FindNext", "findNext", null, KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0));
        // Zoom in is bound to the key carrying '=', which also carries '+', so no Shift is needed.
        zoomInAction = new ZoomInAction("action.ZoomIn", "zoomIn", KeyEvent.VK_I, KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, controlMask));
        zoomOutAction = new ZoomOutAction("action.ZoomOut", "zoomOut", KeyEvent.VK_O, KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, controlMask));

        toggleGridAction = new ToggleGridAction("action.ToggleGrid", "showGrid", KeyEvent.VK_G, KeyStroke.getKeyStroke(KeyEvent.VK_G, controlMask));
        toggleRadarAction = new ToggleRadarAction("action.ToggleRadar", "showRadar", KeyEvent.VK_R, KeyStroke.getKeyStroke(KeyEvent.VK_W, controlMask));
        toggleStatsAction = new ToggleStatsAction("action.ToggleStats", "stats", KeyEvent.VK_J, KeyStroke.getKeyStroke(KeyEvent.VK_J, controlMask));
        toggleTrackRobotAction = new ToggleTrackRobotAction("action.TrackRobot", "trackRobot", null, KeyStroke.getKeyStroke(KeyEvent.VK_T, controlMask));
        // Alt+P here; createMenuBar gives the menu item Ctrl+PrintScreen, which only changes the
        // item, not this action value.
        screenDumpAction = new ScreenDumpAction("action.ScreenDump", "dump", null, KeyStroke.getKeyStroke(KeyEvent.VK_P, KeyEvent.ALT_MASK));

        // With no sound theme the action is disabled, which also keeps setSound from reaching a
        // null theme.
        toggleSoundAction = new ToggleSoundAction("action.ToggleSound", "volumeHigh", null, null);
        if (resourceManager.getSoundTheme() == null) {
            toggleSoundAction.setEnabled(false);
        }

        // run
        executeAction = new ExecuteAction("action.Execute", "execute", KeyEvent.VK_E, KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));
        stepAction = new StepAction("action.Step", "step", null, KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0));

        // Pause, stop and to-start start disabled, since nothing runs yet; ExecuteAction and
        // StopAction switch them.
        pauseAction = new PauseAction("action.Pause", "pause", null, KeyStroke.getKeyStroke(KeyEvent.VK_P, controlMask));
        pauseAction.setEnabled(false);

        stopAction = new StopAction("action.Stop", "stop", null, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0));
        stopAction.setEnabled(false);

        // Uses the remote-control reset label; ToStartAction shows it only as a tooltip.
        toStartAction = new ToStartAction("remoteControl.RcResetWorld", "toStart", null, null);
        toStartAction.setEnabled(false);
        remoteControlAction = new RemoteControlAction("action.RemoteControl", "remoteControl", null, KeyStroke.getKeyStroke(KeyEvent.VK_F10, 0));

        // help
        infoAction = new InfoAction("action.Info", "info", KeyEvent.VK_I, null);
        helpAction = new HelpAction("action.HelpTopics", "documentation", KeyEvent.VK_H, KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));
        wwwAction = new WWWAction("action.ToWeb", "www", null, null);
        // The like action has no icon key and uses the constructor without an icon.
        facebookLikeAction = new FacebookLikeAction("action.FacebookLike", null, null, null);

        // tools
        mapEditorAction = new MapEditorAction("action.MapEditor", "mapEditor", null, null);

        // script text actions
        scriptPanel.getCopyAction().putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_C, controlMask));
        // Accelerators are written into the panel's own actions, so menu items and toolbar buttons
        // built from them pick the keys up.
        scriptPanel.getPasteAction().putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_V, controlMask));
        scriptPanel.getCutAction().putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_X, controlMask));
        scriptPanel.getUndoAction().putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_Z, controlMask));
        scriptPanel.getRedoAction().putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_Y, controlMask));

        // Print, sound toggle, to-start, map editor, like, cut, copy and paste are left out of
        // this list.
        acceleratedActions = new Action[]{newScriptAction, openScriptAction, openMapAction, saveMapAsAction, generateMapAction,
            settingsAction, saveAction, saveAsAction, translateAction, exitAction, exportAction,
            findAction, replaceAction, findNextAction, zoomInAction, zoomOutAction, toggleGridAction, toggleRadarAction, toggleStatsAction, toggleTrackRobotAction,
            screenDumpAction,
            wwwAction, executeAction, stepAction, pauseAction, stopAction, remoteControlAction,
            infoAction, helpAction, scriptPanel.getUndoAction(), scriptPanel.getRedoAction()
        };

    }

    /**
     * Builds the window: file choosers, the editor and monitor split, the run panel, status bar,
     * menu bar and toolbar, then key bindings, layout and visibility.
     */
    private void initGui() {
        frame.setTitle(resourceManager.getLabel("frame.MainTitle"));
        // The 1024x768 size is the size to restore to from the maximized state set on the next
        // line.
        frame.setSize(1024, 768);
        frame.setIconImage(resourceManager.getApplicationImage("ico32"));
        frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
        // Closing does nothing by itself; windowClosing sends it to ExitAction, which can cancel
        // when the script is unsaved.
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        final Container container = frame.getContentPane();

        // file choosers
        scriptFileChooser = new JFileChooser(resourceManager.getScriptsDir());
        // The script chooser lists folders and files ending in .robo or .irobo in any case,
        // starting in the scripts directory.
        scriptFileChooser.applyComponentOrientation(getComponentOrientation());
        scriptFileChooser.setLocale(resourceManager.getCurrentLocale());
        scriptFileChooser.setFileHidingEnabled(true);
        scriptFileChooser.setFileFilter(new FileFilter() {
            @Override
            public boolean accept(File f) {
                return f.isDirectory() || f.getName().toLowerCase().endsWith(".robo") || f.getName().toLowerCase().endsWith(".irobo");
            }

            @Override
            public String getDescription() {
                return "Robo script";
            }
        });

        // The open chooser accepts only folders and .map files.
        mapOpenFileChooser = new JFileChooser(resourceManager.getMapsDir());
        mapOpenFileChooser.applyComponentOrientation(getComponentOrientation());
        mapOpenFileChooser.setFileHidingEnabled(true);
        mapOpenFileChooser.setFileFilter(new FileFilter() {
            @Override
            public boolean accept(File f) {
                return f.isDirectory() || f.getName().toLowerCase().endsWith(".map");
            }

            @Override
            public String getDescription() {
                return "Robo map";
            }
        });

        // The export chooser offers two filters; SaveMapAsAction picks the output format from the
        // selected filter's description.
        mapExportFileChooser = new JFileChooser(resourceManager.getMapsDir());
        mapExportFileChooser.applyComponentOrientation(getComponentOrientation());
        mapExportFileChooser.setFileHidingEnabled(true);
        mapExportFileChooser.addChoosableFileFilter(new FileNameExtensionFilter("Robo map (.map)", "map"));
        mapExportFileChooser.addChoosableFileFilter(new FileNameExtensionFilter("3D Collada model (.dae)", "dae"));

        // main components
        final JPanel monitorContainer = new JPanel(new BorderLayout());
        // Headless mode uses a DummyMonitor so the world is never drawn.
        monitor = (headless ? new DummyMonitor() : new Monitor(world, resourceManager.getSkin()));
        monitorContainer.add(monitor, BorderLayout.CENTER);

        // various panels
        JSplitPane scriptMonitorDiv;
        // The editor goes on the left for left-to-right GUI languages and on the right otherwise.
        if (isGuiLeftToRight()) {
            scriptMonitorDiv = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, scriptPanel, monitorContainer);
        } else {
            scriptMonitorDiv = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, monitorContainer, scriptPanel);
        }
        scriptMonitorDiv.setDividerSize(10);
        scriptMonitorDiv.setContinuousLayout(true);
        scriptMonitorDiv.setOneTouchExpandable(true);
        scriptMonitorDiv.setBorder(null);

        // The welcome label is a Formatter pattern given the operating system's user name.
        runPanel = new RunPanel();
        runPanel.showMessage(new Formatter().format(resourceManager.getLabel("gui.message.Welcome"), System.getProperty("user.name")).toString());
        // Only when the CheckForUpdates preference is on; a value from VersionChecker above
        // ApplicationInfo.VERSION adds a notice to the run panel.
        if (resourceManager.getBooleanPreference("CheckForUpdates")) {
            double latestVersion = VersionChecker.getLatestVersion();
            if (latestVersion > ApplicationInfo.VERSION) {
                runPanel.showMessage(resourceManager.getLabel("info.NewVersionAvailable"));
            }
        }

        runPanel.addComponentListener(this);

        // The editor and monitor split sits above the run panel; resize weight 1.0 gives all extra
        // height to the top part.
        JSplitPane mainRunDiv = new JSplitPane(JSplitPane.VERTICAL_SPLIT, scriptMonitorDiv, runPanel);
        mainRunDiv.setDividerSize(10);
        mainRunDiv.setContinuousLayout(true);
        mainRunDiv.setOneTouchExpandable(true);
        mainRunDiv.setResizeWeight(1.0);
        mainRunDiv.setBorder(null);

        container.add(mainRunDiv, BorderLayout.CENTER);

        statusBar = new StatusBar();
        container.add(statusBar, BorderLayout.SOUTH);

        // divider positions
        if (isGuiLeftToRight()) {
            // Left-to-right puts the divider 400 pixels from the left. Right-to-left uses 65
            // percent of the frame width, for example 1024 * 0.65 = 665.6, stored as 665.
            scriptMonitorDiv.setDividerLocation(400);
        } else {
            scriptMonitorDiv.setDividerLocation((int) (frame.getSize().getWidth() * 0.65));
        }

        // Built after initActions because every menu item wraps one of its actions.
        frame.setJMenuBar(createMenuBar());
        // The look and feel binds F10 to the menu bars (also the title pane's), which come before
        // menu accelerators; a binding on the root pane comes before both.
        frame.getRootPane().getInputMap(JMenuBar.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_F10, 0), "remoteControl");
        frame.getRootPane().getActionMap().put("remoteControl", remoteControlAction);
        // It binds F6 (toggleFocus) on split panes too, which come before menu accelerators while
        // the editor has focus; "none" names no action, so F6 reaches the step action.
        scriptMonitorDiv.getInputMap(JSplitPane.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0), "none");
        mainRunDiv.getInputMap(JSplitPane.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0), "none");
        // Toolbar across the top, status bar at the bottom, split panes in the center.
        container.add(createToolBar(), BorderLayout.NORTH);

        initWindowKeys();

        // Centered first, then shown only when a screen is used.
        GuiUtil.center(frame);
        if (!headless) {
            frame.setVisible(true);
        }

        // Listeners are added after the frame is shown; the component callbacks are empty.
        frame.addComponentListener(this);

        monitor.addComponentListener(this);
        frame.addWindowListener(this);

        frame.toFront();
        // Leaves 380 pixels under the divider for the run panel; a frame 768 pixels high puts it
        // at 388.
        mainRunDiv.setDividerLocation(frame.getHeight() - 380);
        mainRunDiv.revalidate();

        // Demo mode uses fixed dividers, a blank status label, a zoomed-in editor with no welcome
        // text, and a centered, non-maximized 800x600 window.
        if (demo) {
            scriptMonitorDiv.setDividerLocation(300);
            scriptMonitorDiv.revalidate();

            mainRunDiv.setDividerLocation(310);
            mainRunDiv.revalidate();

            statusBar.setMainLabel(new JLabel(" "));
            scriptPanel.zoomIn();
            runPanel.clearMessages();

            frame.setSize(800, 600);
            GuiUtil.center(frame);
            frame.setExtendedState(JFrame.NORMAL);
        }

        // let the button work also with space in case it has focus
        UIManager.put("Button.defaultButtonFollowsFocus", Boolean.TRUE);
    }

    /**
     * On every key press anywhere in the application, compares the pressed keystroke to each
     * action's accelerator and fires each action that matches, with an event of ID -1.
     */
    private void initAccelerators() {
        Toolkit.getDefaultToolkit().addAWTEventListener((AWTEvent awtEvent) -> {
            if (awtEvent instanceof KeyEvent) {
                KeyEvent keyEvent = (KeyEvent) awtEvent;
                if (keyEvent.getID() == KeyEvent.KEY_PRESSED) {
                    for (Action action : acceleratedActions) {
                        if (KeyStroke.getKeyStrokeForEvent(keyEvent).equals(action.getValue(Action.ACCELERATOR_KEY))) {
                            action.actionPerformed(new ActionEvent(keyEvent, -1, "Accelerator key"));
                        }
                    }
                }
            }
        }, AWTEvent.KEY_EVENT_MASK);
    }

    /**
     * Tracks the Windows key with a global key listener and, while it is held, acts when another
     * key is released. Left and right place the frame on a half of the screen, for example 960
     * pixels wide on a 1920 screen and as tall as the usable window area. Up maximizes, down
     * restores a maximized window or iconifies it. F1, F2 and F3 set fixed sizes at the top-left
     * corner, F5 moves it there, and F6 centers it.
     */
    private void initWindowKeys() {
        Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() {

            // The state belongs to this listener and is only cleared when a Windows key release is
            // seen.
            boolean isWindowsKeyDown = false;

            @Override
            public void eventDispatched(AWTEvent awtEvent) {
                if (awtEvent instanceof KeyEvent) {
                    KeyEvent keyEvent = (KeyEvent) awtEvent;
                    final int id = keyEvent.getID();
                    final int code = keyEvent.getKeyCode();

                    // A press only records the Windows key; a layout change happens on release of
                    // the other key, and a release of the Windows key itself clears the flag.
                    if (id == KeyEvent.KEY_PRESSED) {
                        if (code == KeyEvent.VK_WINDOWS) {
                            isWindowsKeyDown = true;
                        }
                    } else if (id == KeyEvent.KEY_RELEASED) {
                        if (code == KeyEvent.VK_WINDOWS) {
                            isWindowsKeyDown = false;
                        } else if (isWindowsKeyDown) {
                            Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
                            GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
                            Rectangle bounds = ge.getMaximumWindowBounds();
                            if (code == KeyEvent.VK_LEFT) {
                                frame.setLocation(0, 0);
                                frame.setExtendedState(JFrame.MAXIMIZED_VERT);
                                frame.setSize(d.width / 2, bounds.height);
                            } else if (code == KeyEvent.VK_RIGHT) {
                                frame.setLocation(d.width / 2, 0);
                                frame.setExtendedState(JFrame.MAXIMIZED_VERT);
                                frame.setSize(d.width / 2, bounds.height);
                            } else if (code == KeyEvent.VK_UP) {
                                frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
                            } else if (code == KeyEvent.VK_DOWN) {
                                // Down pressed twice goes from maximized to normal, then from
                                // normal to iconified.
                                if (frame.getExtendedState() == JFrame.MAXIMIZED_BOTH) {
                                    frame.setExtendedState(JFrame.NORMAL);
                                } else {
                                    frame.setExtendedState(JFrame.ICONIFIED);
                                }
                            }
                            else if (code == KeyEvent.VK_F1) {
                                frame.setLocation(0, 0);
                                frame.setSize(1280, 640);
                            } else if (code == KeyEvent.VK_F2) {
                                frame.setLocation(0, 0);
                                frame.setSize(800, 400);
                            } else if (code == KeyEvent.VK_F3) {
                                frame.setLocation(0, 0);
                                frame.setSize(1280, 720);
                            } else if (code == KeyEvent.VK_F5) {
                                frame.setLocation(0, 0);
                            } else if (code == KeyEvent.VK_F6) {
                                GuiUtil.center(frame);
                            }
                        }
                    }
                }
            }
        }, AWTEvent.KEY_EVENT_MASK);
    }

    /**
     * Builds the File, Edit, View, Run and Help menus from the actions; the accelerator set on an
     * item only changes how that item is shown and bound.
     */
    private JMenuBar createMenuBar() {
        JMenuBar menuBar = new JMenuBar();
        menuBar.setOpaque(true);
        int controlMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();

        // file
        JMenu fileMenu = new JMenu(resourceManager.getLabel("menu.File"));

        JMenuItem menuItem = new JMenuItem(newScriptAction);
        fileMenu.add(menuItem);
        setAccelerator(menuItem, KeyStroke.getKeyStroke(KeyEvent.VK_N, controlMask));

        menuItem = new JMenuItem(openScriptAction);
        fileMenu.add(menuItem);
        setAccelerator(menuItem, KeyStroke.getKeyStroke(KeyEvent.VK_O, controlMask));
        menuItem = new JMenuItem(saveAction);
        fileMenu.add(menuItem);
        setAccelerator(menuItem, KeyStroke.getKeyStroke(KeyEvent.VK_S, controlMask));
        menuItem = new JMenuItem(saveAsAction);
        fileMenu.add(menuItem);
        setAccelerator(menuItem, KeyStroke.getKeyStroke(KeyEvent.VK_S, controlMask | KeyEvent.SHIFT_MASK));
        fileMenu.addSeparator();

        menuItem = new JMenuItem(printAction);
        fileMenu.add(menuItem);
        // The export entry appears only when the resource manager has export templates.
        if (resourceManager.hasExportTemplates()) {
            menuItem = new JMenuItem(exportAction);
            fileMenu.add(menuItem);
        }
        menuItem = new JMenuItem(translateAction);
        fileMenu.add(menuItem);
        fileMenu.addSeparator();

        fileMenu.add(new JMenuItem(openMapAction));
        fileMenu.add(new JMenuItem(saveMapAsAction));
        fileMenu.add(new JMenuItem(generateMapAction));
        fileMenu.add(new JMenuItem(mapEditorAction));

        fileMenu.addSeparator();

        // Settings are left out of the File menu in web mode.
        if (!web) {
            fileMenu.add(settingsAction);
            fileMenu.addSeparator();
        }

        fileMenu.add(new JMenuItem(exitAction));

        // edit
        JMenu editMenu = new JMenu(resourceManager.getLabel("menu.Edit"));

        menuItem = new JMenuItem(scriptPanel.getUndoAction());
        editMenu.add(menuItem);
        setAccelerator(menuItem, KeyStroke.getKeyStroke(KeyEvent.VK_Z, controlMask));
        menuItem = new JMenuItem(scriptPanel.getRedoAction());
        editMenu.add(menuItem);
        // The redo item uses Ctrl+Shift+Z, while the redo action keeps Ctrl+Y from initActions,
        // the key initAccelerators compares against.
        setAccelerator(menuItem, KeyStroke.getKeyStroke(KeyEvent.VK_Z, controlMask | KeyEvent.SHIFT_MASK));
        editMenu.addSeparator();

        menuItem = new JMenuItem(scriptPanel.getCutAction());
        editMenu.add(menuItem);
        setAccelerator(menuItem, KeyStroke.getKeyStroke(KeyEvent.VK_X, controlMask));
        // Cut and copy start disabled, since no text is selected yet.
        scriptPanel.getCutAction().setEnabled(false);

        menuItem = new JMenuItem(scriptPanel.getCopyAction());
        editMenu.add(menuItem);
        setAccelerator(menuItem, KeyStroke.getKeyStroke(KeyEvent.VK_C, controlMask));
        scriptPanel.getCopyAction().setEnabled(false);

        menuItem = new JMenuItem(scriptPanel.getPasteAction());
        editMenu.add(menuItem);
        setAccelerator(menuItem, KeyStroke.getKeyStroke(KeyEvent.VK_V, controlMask));
        editMenu.addSeparator();

        menuItem = new JMenuItem(scriptPanel.getSelectAllAction());
        editMenu.add(menuItem);
        setAccelerator(menuItem, KeyStroke.getKeyStroke(KeyEvent.VK_A, controlMask));
        editMenu.addSeparator();

        JMenu insertMenu = createInsertMenu();
        editMenu.add(insertMenu);
        editMenu.addSeparator();
        menuItem = new JMenuItem(findAction);
        editMenu.add(menuItem);
        setAccelerator(menuItem, KeyStroke.getKeyStroke(KeyEvent.VK_F, controlMask));
        menuItem = new JMenuItem(findNextAction);
        editMenu.add(menuItem);
        setAccelerator(menuItem, KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0));
        menuItem = new JMenuItem(replaceAction);
        editMenu.add(menuItem);
        setAccelerator(menuItem, KeyStroke.getKeyStroke(KeyEvent.VK_R, controlMask));

        // view
        JMenu viewMenu = new JMenu(resourceManager.getLabel("menu.View"));

        menuItem = new JMenuItem(zoomInAction);
        viewMenu.add(menuItem);
        setAccelerator(menuItem, KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, controlMask));
        menuItem = new JMenuItem(zoomOutAction);
        viewMenu.add(menuItem);
        setAccelerator(menuItem, KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, controlMask));
        viewMenu.addSeparator();

        // Each check box starts from its flag; the toggle actions keep both in step afterwards.
        showGridMenuItem = new JCheckBoxMenuItem(toggleGridAction);
        showGridMenuItem.setSelected(showGrid);
        viewMenu.add(showGridMenuItem);
        setAccelerator(showGridMenuItem, KeyStroke.getKeyStroke(KeyEvent.VK_G, controlMask));

        showRadarMenuItem = new JCheckBoxMenuItem(toggleRadarAction);
        showRadarMenuItem.setSelected(showRadar);
        viewMenu.add(showRadarMenuItem);
        setAccelerator(showRadarMenuItem, KeyStroke.getKeyStroke(KeyEvent.VK_W, controlMask));

        showStatsMenuItem = new JCheckBoxMenuItem(toggleStatsAction);
        showStatsMenuItem.setSelected(showStats);
        viewMenu.add(showStatsMenuItem);
        setAccelerator(showStatsMenuItem, KeyStroke.getKeyStroke(KeyEvent.VK_J, controlMask));

        trackRobotMenuItem = new JCheckBoxMenuItem(toggleTrackRobotAction);
        trackRobotMenuItem.setSelected(trackRobot);
        viewMenu.add(trackRobotMenuItem);
        setAccelerator(trackRobotMenuItem, KeyStroke.getKeyStroke(KeyEvent.VK_T, controlMask));

        viewMenu.addSeparator();

        menuItem = new JMenuItem(screenDumpAction);
        viewMenu.add(menuItem);
        // The menu item gets Ctrl+PrintScreen here; the action's own accelerator stays Alt+P.
        setAccelerator(menuItem, KeyStroke.getKeyStroke(KeyEvent.VK_PRINTSCREEN, controlMask));

        viewMenu.addSeparator();

        soundMenuItem = new JCheckBoxMenuItem(toggleSoundAction);
        soundMenuItem.setSelected(soundOn);
        viewMenu.add(soundMenuItem);
        // With no sound theme the sound check box is greyed out, matching the disabled action.
        if (resourceManager.getSoundTheme() == null) {
            soundMenuItem.setEnabled(false);
        }

        // run
        JMenu runMenu = new JMenu(resourceManager.getLabel("menu.Run"));

        menuItem = new JMenuItem(executeAction);
        runMenu.add(menuItem);
        setAccelerator(menuItem, KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));
        menuItem = new JMenuItem(stepAction);
        runMenu.add(menuItem);
        setAccelerator(menuItem, KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0));
        menuItem = new JMenuItem(pauseAction);
        runMenu.add(menuItem);
        setAccelerator(menuItem, KeyStroke.getKeyStroke(KeyEvent.VK_P, controlMask));
        menuItem = new JMenuItem(stopAction);
        runMenu.add(menuItem);
        setAccelerator(menuItem, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0));

        runMenu.addSeparator();

        runMenu.add(new JMenuItem(remoteControlAction));

        // tools
        new JMenu(resourceManager.getLabel("menu.Tools"));

        // help
        JMenu helpMenu = new JMenu(resourceManager.getLabel("menu.Help"));

        menuItem = new JMenuItem(helpAction);
        helpMenu.add(menuItem);
        setAccelerator(menuItem, KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));
        helpMenu.addSeparator();

        menuItem = new JMenuItem(wwwAction);
        helpMenu.add(menuItem);
        helpMenu.addSeparator();

        helpMenu.add(new JMenuItem(infoAction));

        // Menus are added in this order, and the orientation is applied after they are added so it
        // reaches every child.
        menuBar.add(fileMenu);
        menuBar.add(editMenu);
        menuBar.add(viewMenu);
        menuBar.add(runMenu);
        menuBar.add(helpMenu);
        menuBar.applyComponentOrientation(getComponentOrientation());

        return menuBar;
    }

    private void setAccelerator(JMenuItem menuItem, KeyStroke ks) {
        menuItem.setAccelerator(ks);
    }

    /**
     * Toolbar buttons show icons only, grouped by file, undo, clipboard, search and sound, with
     * separators between groups.
     */
    private JToolBar createToolBar() {
        // toolBar
        JToolBar toolBar = new JToolBar();

        toolBar.add(createToolBarButton(newScriptAction));
        toolBar.add(createToolBarButton(openScriptAction));
        toolBar.add(createToolBarButton(saveAction));
        toolBar.add(createToolBarButton(openMapAction));
        toolBar.add(createToolBarButton(remoteControlAction));

        toolBar.addSeparator();

        toolBar.add(createToolBarButton(scriptPanel.getUndoAction()));
        toolBar.add(createToolBarButton(scriptPanel.getRedoAction()));

        toolBar.addSeparator();

        toolBar.add(createToolBarButton(scriptPanel.getCutAction()));
        toolBar.add(createToolBarButton(scriptPanel.getCopyAction()));
        toolBar.add(createToolBarButton(scriptPanel.getPasteAction()));

        toolBar.addSeparator();

        toolBar.add(createToolBarButton(findAction));
        toolBar.add(createToolBarButton(replaceAction));
        toolBar.addSeparator();

        // The sound toggle starts selected from soundOn and is disabled when no sound theme is
        // loaded.
        final JToggleButton soundButton = createToggleToolBarButton(toggleSoundAction);
        toolBar.add(soundButton);
        if (resourceManager.getSoundTheme() == null) {
            soundButton.setEnabled(false);
        }
        soundButton.setSelected(soundOn);

        // The toolbar can be dragged out of the window.
        toolBar.setFloatable(true);
        return toolBar;
    }

    /**
     * Builds the Insert Code menu. Each item's label and inserted text is the current script
     * language's name for a command plus its arguments; compound if/else entries are built here as
     * literal text.
     */
    private JMenu createInsertMenu() {
        JMenu insertMenu = new JMenu(resourceManager.getLabel("action.InsertCode"));
        insertMenu.setIcon(resourceManager.getIcon("scriptInsert"));
        insertMenu.setToolTipText(resourceManager.getLabel("action.InsertCodeDesc"));
        JMenu insertMoveMenu = new JMenu(resourceManager.getLabel("action.InsertCodeMove"));
        // For example, a MoveForward item shows and inserts the language's command name followed
        // by "(1)".
        JMenuItem menuItem = new JMenuItem(new InsertAction("MoveForward", "(1)"));
        insertMoveMenu.add(menuItem);
        menuItem = new JMenuItem(new InsertAction("MoveBackward", "(1)"));
        insertMoveMenu.add(menuItem);
        menuItem = new JMenuItem(new InsertAction("RotateLeft", ""));
        insertMoveMenu.add(menuItem);
        menuItem = new JMenuItem(new InsertAction("RotateRight", ""));
        insertMoveMenu.add(menuItem);
        insertMoveMenu.addSeparator();
        menuItem = new JMenuItem(new InsertAction("MoveNorth", "(1)"));
        insertMoveMenu.add(menuItem);
        menuItem = new JMenuItem(new InsertAction("MoveSouth", "(1)"));
        insertMoveMenu.add(menuItem);
        menuItem = new JMenuItem(new InsertAction("MoveEast", "(1)"));
        insertMoveMenu.add(menuItem);
        menuItem = new JMenuItem(new InsertAction("MoveWest", "(1)"));
        insertMoveMenu.add(menuItem);

        insertMenu.add(insertMoveMenu);

        JMenu insertSeeMenu = new JMenu(resourceManager.getLabel("action.InsertCodeSee"));
        JMenu insertSeeFrontMenu = new JMenu(resourceManager.getLabel("action.InsertCodeSeeFront"));
        menuItem = new JMenuItem(new InsertAction("FrontIsClear", ""));
        insertSeeFrontMenu.add(menuItem);
        menuItem = new JMenuItem(new InsertAction("FrontIsObstacle", ""));
        insertSeeFrontMenu.add(menuItem);
        menuItem = new JMenuItem(new InsertAction("FrontIsBeacon", ""));
        insertSeeFrontMenu.add(menuItem);
        menuItem = new JMenuItem(new InsertAction("FrontIsWhite", ""));
        insertSeeFrontMenu.add(menuItem);
        menuItem = new JMenuItem(new InsertAction("FrontIsBlack", ""));
        insertSeeFrontMenu.add(menuItem);

        insertSeeMenu.add(insertSeeFrontMenu);
        JMenu insertSeeLeftMenu = new JMenu(resourceManager.getLabel("action.InsertCodeSeeLeft"));
        menuItem = new JMenuItem(new InsertAction("LeftIsClear", ""));
        insertSeeLeftMenu.add(menuItem);
        menuItem = new JMenuItem(new InsertAction("LeftIsObstacle", ""));
        insertSeeLeftMenu.add(menuItem);
        menuItem = new JMenuItem(new InsertAction("LeftIsBeacon", ""));
        insertSeeLeftMenu.add(menuItem);
        menuItem = new JMenuItem(new InsertAction("LeftIsWhite", ""));
        insertSeeLeftMenu.add(menuItem);
        menuItem = new JMenuItem(new InsertAction("LeftIsBlack", ""));
        insertSeeLeftMenu.add(menuItem);

        insertSeeMenu.add(insertSeeLeftMenu);
        JMenu insertSeeRightMenu = new JMenu(resourceManager.getLabel("action.InsertCodeSeeRight"));
        menuItem = new JMenuItem(new InsertAction("RightIsClear", ""));
        insertSeeRightMenu.add(menuItem);
        menuItem = new JMenuItem(new InsertAction("RightIsObstacle", ""));
        insertSeeRightMenu.add(menuItem);
        menuItem = new JMenuItem(new InsertAction("RightIsBeacon", ""));
        insertSeeRightMenu.add(menuItem);
        menuItem = new JMenuItem(new InsertAction("RightIsWhite", ""));
        insertSeeRightMenu.add(menuItem);
        menuItem = new JMenuItem(new InsertAction("RightIsBlack", ""));
        insertSeeRightMenu.add(menuItem);

        insertSeeMenu.add(insertSeeRightMenu);

        insertMenu.add(insertSeeMenu);
        JMenu insertPaintMenu = new JMenu(resourceManager.getLabel("action.InsertCodePaint"));
        menuItem = new JMenuItem(new InsertAction("PaintWhite", ""));
        insertPaintMenu.add(menuItem);
        menuItem = new JMenuItem(new InsertAction("PaintBlack", ""));
        insertPaintMenu.add(menuItem);
        menuItem = new JMenuItem(new InsertAction("StopPainting", ""));
        insertPaintMenu.add(menuItem);

        insertMenu.add(insertPaintMenu);

        JMenu insertGrabMenu = new JMenu(resourceManager.getLabel("action.InsertCodeGrab"));
        menuItem = new JMenuItem(new InsertAction("GripperGet", ""));
        insertGrabMenu.add(menuItem);
        menuItem = new JMenuItem(new InsertAction("GripperPut", ""));
        insertGrabMenu.add(menuItem);
        menuItem = new JMenuItem(new InsertAction("GripperEat", ""));
        insertGrabMenu.add(menuItem);

        insertMenu.add(insertGrabMenu);

        insertMenu.addSeparator();

        JMenu insertIfMenu = new JMenu(resourceManager.getLabel("action.InsertCodeIf"));
        menuItem = new JMenuItem(new InsertAction("If", "( ){\n    \n}"));
        insertIfMenu.add(menuItem);
        // A literal entry: If with an empty condition and block, then Else with a block, each
        // keyword taken from the current script language.
        menuItem = new JMenuItem(new InsertAction(resourceManager.getCommandName("If") + "( ){\n    \n}" + resourceManager.getCommandName("Else") + "{\n    \n}"));
        insertIfMenu.add(menuItem);
        menuItem = new JMenuItem(new InsertAction(resourceManager.getCommandName("If") + "( ){\n    \n}" + resourceManager.getCommandName("Else") + " " + resourceManager.getCommandName("If") + "( ){\n    \n}"));
        insertIfMenu.add(menuItem);
        menuItem = new JMenuItem(new InsertAction(resourceManager.getCommandName("If") + "( ){\n    \n}" + resourceManager.getCommandName("Else") + " " + resourceManager.getCommandName("If") + "( ){\n    \n}" + resourceManager.getCommandName("Else") + "{\n    \n}"));
        insertIfMenu.add(menuItem);

        insertMenu.add(insertIfMenu);

        JMenu insertLoopMenu = new JMenu(resourceManager.getLabel("action.InsertCodeLoop"));
        // The first loop entry repeats a given count of 3; the second has no count.
        menuItem = new JMenuItem(new InsertAction("Repeat", "(3){\n    \n}"));
        insertLoopMenu.add(menuItem);
        menuItem = new JMenuItem(new InsertAction("Repeat", "{\n    \n}"));
        insertLoopMenu.add(menuItem);
        menuItem = new JMenuItem(new InsertAction("RepeatWhile", "{\n    \n}"));
        insertLoopMenu.add(menuItem);

        insertLoopMenu.addSeparator();

        menuItem = new JMenuItem(new InsertAction("Break", ""));
        insertLoopMenu.add(menuItem);

        insertMenu.add(insertLoopMenu);

        JMenu insertProcMenu = new JMenu(resourceManager.getLabel("action.InsertCodeProcedure"));
        // A procedure template with the placeholder name p and an empty body.
        menuItem = new JMenuItem(new InsertAction("Procedure", " p( ){\n    \n}"));
        insertProcMenu.add(menuItem);

        insertProcMenu.addSeparator();

        menuItem = new JMenuItem(new InsertAction("Break", ""));
        insertProcMenu.add(menuItem);
        insertMenu.add(insertProcMenu);

        // A Swing component has only one parent, so adding this item to insertMenu below moves it
        // out of the procedure submenu; the same happens to the End item.
        menuItem = new JMenuItem(new InsertAction("RandomBool", ""));
        insertProcMenu.add(menuItem);
        insertMenu.addSeparator();
        insertMenu.add(menuItem);
        menuItem = new JMenuItem(new InsertAction("End", ""));
        insertProcMenu.add(menuItem);
        insertMenu.addSeparator();
        insertMenu.add(menuItem);

        return insertMenu;
    }

    /**
     * The text is cleared so only the icon shows; the tooltip still comes from the action's short
     * description.
     */
    private JButton createToolBarButton(Action action) {
        JButton button = new JButton(action);
        button.setText("");
        button.setBorderPainted(false);
        button.setContentAreaFilled(false);
        button.setFocusPainted(true);
        return button;
    }

    private JToggleButton createToggleToolBarButton(Action action) {
        JToggleButton button = new JToggleButton(action);
        button.setText("");
        button.setBorderPainted(false);
        button.setContentAreaFilled(false);
        button.setFocusPainted(true);
        return button;
    }

    /**
     * Orientation of the GUI language; isRldLeftToRight below instead checks the script's
     * language, which can differ.
     */
    public ComponentOrientation getComponentOrientation() {
        return ComponentOrientation.getOrientation(resourceManager.getCurrentLocale());
    }

    public boolean isGuiLeftToRight() {
        return getComponentOrientation().isLeftToRight();
    }

    public boolean isRldLeftToRight() {
        return ComponentOrientation.getOrientation(resourceManager.getRLDLocale()).isLeftToRight();
    }

    /**
     * Languages for which the constructor swaps in a custom GUI font.
     */
    public boolean useCustomFont() {
        final String language = resourceManager.getCurrentLocale().getLanguage();
        return language.equals("zh")
        || language.equals("th")
        || language.equals("iw")  //hebrew
        || language.equals("ko")  //korean
        || language.equals("bn")  //bengali
        || language.equals("ja");  //japanese
    }

    public Logic getLogic() {
        return logic;
    }

    public Font getCustomFont() {
        return customFont;
    }

    /**
     * Null before init has run.
     */
    public static Controller getInstance() {
        return thisController;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public RemoteControl getRemoteControl() {
        return remoteControl;
    }

    public void setRemoteControl(RemoteControl remoteControl) {
        this.remoteControl = remoteControl;
    }

    public World getWorld() {
        return world;
    }

    public void setWorld(World world) {
        this.world = world;
    }

    public VisualVM getVirtualMachine() {
        return vm;
    }

    /**
     * The timer's next tick uses whichever VM this field holds.
     */
    public void setVirtualMachine(VisualVM gfxVM) {
        vm = gfxVM;
    }

    public long getUpdateInterval() {
        return updateInterval;
    }

    public IMonitor getMonitor() {
        return monitor;
    }

    public RunPanel getRunPanel() {
        return runPanel;
    }

    public boolean isShowGrid() {
        return showGrid;
    }

    public boolean isShowRadar() {
        return showRadar;
    }

    public boolean isTrackRobot() {
        return trackRobot;
    }

    public JFrame getFrame() {
        return frame;
    }

    public ScriptPanel getScriptPanel() {
        return scriptPanel;
    }

    public ScriptPanel getCurrentScriptPanel() {
        return currentScriptPanel;
    }

    public void setCurrentScriptPanel(ScriptPanel currentScriptPanel) {
        this.currentScriptPanel = currentScriptPanel;
    }

    public File getCurrentFile() {
        return currentFile;
    }

    public OpenScriptAction getOpenScriptAction() {
        return openScriptAction;
    }

    public OpenMapAction getOpenMapAction() {
        return openMapAction;
    }

    public SaveMapAsAction getSaveMapAsAction() {
        return saveMapAsAction;
    }

    public StopAction getStopAction() {
        return stopAction;
    }

    public ExecuteAction getExecuteAction() {
        return executeAction;
    }

    public StepAction getStepAction() {
        return stepAction;
    }

    public PauseAction getPauseAction() {
        return pauseAction;
    }

    public ToggleGridAction getToggleGridAction() {
        return toggleGridAction;
    }

    public ToggleRadarAction getToggleRadarAction() {
        return toggleRadarAction;
    }

    public ToggleStatsAction getToggleStatsAction() {
        return toggleStatsAction;
    }

    public ToggleTrackRobotAction getToggleTrackRobotAction() {
        return toggleTrackRobotAction;
    }

    public ZoomInAction getZoomInAction() {
        return zoomInAction;
    }

    public ZoomOutAction getZoomOutAction() {
        return zoomOutAction;
    }

    public ToStartAction getToStartAction() {
        return toStartAction;
    }

    public UndoManager getUndoManager() {
        return undoManager;
    }

    public StatusBar getStatusBar() {
        return statusBar;
    }

    /**
     * 0 in headless mode and 1000 ms otherwise unless changed here; ExecuteAction reads the field
     * on each run.
     */
    public long getExecutionStartDelay() {
        return executionStartDelay;
    }

    public void setExecutionStartDelay(long executionStartDelay) {
        this.executionStartDelay = executionStartDelay;
    }

    /**
     * Read by ExecuteAction to decide whether a map-definition header turns the script into a map.
     */
    public boolean isDoPreprocessing() {
        return doPreprocessing;
    }

    public void setDoPreprocessing(boolean doPreprocessing) {
        this.doPreprocessing = doPreprocessing;
    }

    /**
     * Goes through ExitAction, so an unsaved script prompts first and the window stays open on
     * cancel.
     */
    @Override
    public void windowClosing(WindowEvent e) {
        exitAction.actionPerformed(new ActionEvent(e.getSource(), e.getID(), e.toString()));
    }

    @Override
    public void componentHidden(ComponentEvent e) {
    }

    @Override
    public void componentMoved(ComponentEvent e) {
    }

    @Override
    public void componentResized(ComponentEvent e) {
    }

    @Override
    public void componentShown(ComponentEvent e) {
    }

    /**
     * Demo mode keeps its title. Otherwise the title becomes "LanvoMex - " plus the path, or just
     * "LanvoMex" for null.
     */
    private void setCurrentFile(File file) {
        currentFile = file;
        if (!demo) {
            frame.setTitle(ApplicationInfo.NAME + (file != null ? " - " + file.toString() : ""));
        }
    }

    /**
     * Gets called by the timer.
     */
    private class Update implements ActionListener {

        /**
         * Time of the previous tick in milliseconds.
         */
        private long prev;

        public void initTime() {
            prev = System.currentTimeMillis();
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // The time passed since the last tick, for example 76 ms when the timer fires a little
            // late for a 75 ms interval.
            final long cur = System.currentTimeMillis();
            final long duration = cur - prev;
            // Headless mode passes a fixed 1,000,000 instead of the measured gap of about 1000 ms.
            update(headless ? 1000000L : duration);
            prev = cur;
        }

        private void update(long deltaT) {
            // World and monitor advance only with a GUI; the VM is updated in every mode.
            if (!headless) {
                world.update(deltaT);
                monitor.update(deltaT);
                monitor.repaint();
            }
            // Any exception from the VM stops the run through StopAction with ID 0, which forces
            // the stop even in interactive mode.
            try {
                vm.update(deltaT);
            } catch (Exception e) {
                System.out.println("Controller.Update exception");
                e.printStackTrace();
                // stop all execution
                stopAction.actionPerformed(new ActionEvent(this, 0, null));
            }
        }
    }

    /**
     * Returns true only when the user cancels or closes the prompt, meaning the caller should
     * abort. Yes runs SaveAction and returns false, No returns false, and an unmodified script
     * returns false with no prompt.
     */
    public boolean maybeSaveCurrentFile() {
        if (scriptPanel.isModified()) {
            int confirm = JOptionPane.showConfirmDialog(frame, resourceManager.getLabel("gui.message.ScriptNotSaved"), resourceManager.getLabel("common.Warning"), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, resourceManager.getIcon("warningDialog"));
            if (confirm == JOptionPane.YES_OPTION) {
                saveAction.actionPerformed(null);
            } else if (confirm == JOptionPane.CANCEL_OPTION || confirm == JOptionPane.CLOSED_OPTION) {
                return true;
            }
        }
        return false;
    }

    /**
     * Base for the window's actions. Constructors that take a label key read the name from that
     * key and the tooltip from the key plus "Desc", for example "action.Open" and
     * "action.OpenDesc".
     */
    public abstract class RoboAction extends AbstractAction {

        /**
         * Leaves every value unset; ToStartAction uses it and fills the values itself.
         */
        public RoboAction() {
        }

        public RoboAction(String labelKey, String iconKey) {
            this(labelKey, iconKey, null, null);
        }

        public RoboAction(String labelKey, String iconKey, Integer mnemonic) {
            this(labelKey, iconKey, mnemonic, null);
        }

        /**
         * Copies name, large icon, tooltip, mnemonic and accelerator from another action.
         */
        public RoboAction(RoboAction that) {
            putValue(AbstractAction.NAME, that.getValue(AbstractAction.NAME));
            putValue(AbstractAction.LARGE_ICON_KEY, that.getValue(AbstractAction.LARGE_ICON_KEY));
            putValue(AbstractAction.SHORT_DESCRIPTION, that.getValue(AbstractAction.SHORT_DESCRIPTION));
            putValue(AbstractAction.MNEMONIC_KEY, that.getValue(AbstractAction.MNEMONIC_KEY));
            putValue(AbstractAction.ACCELERATOR_KEY, that.getValue(AbstractAction.ACCELERATOR_KEY));
        }

        /**
         * Same as the next constructor but without an icon.
         */
        public RoboAction(String labelKey, Integer mnemonic, KeyStroke accelerator) {
            super(resourceManager.getLabel(labelKey));
            putValue(AbstractAction.SHORT_DESCRIPTION, resourceManager.getLabel(labelKey + "Desc"));
            putValue(AbstractAction.MNEMONIC_KEY, mnemonic);
            putValue(AbstractAction.ACCELERATOR_KEY, accelerator);
        }

        public RoboAction(String labelKey, String iconKey, Integer mnemonic, KeyStroke accelerator) {
            super(resourceManager.getLabel(labelKey), resourceManager.getIcon(iconKey));
            putValue(AbstractAction.SHORT_DESCRIPTION, resourceManager.getLabel(labelKey + "Desc"));
            putValue(AbstractAction.MNEMONIC_KEY, mnemonic);
            putValue(AbstractAction.ACCELERATOR_KEY, accelerator);
        }

        /**
         * Takes the texts as given rather than as label keys.
         */
        public RoboAction(String text, ImageIcon icon, String description, Integer mnemonic, KeyStroke accelerator) {
            super(text, icon);
            putValue(AbstractAction.SHORT_DESCRIPTION, description);
            putValue(AbstractAction.MNEMONIC_KEY, mnemonic);
            putValue(AbstractAction.ACCELERATOR_KEY, accelerator);
        }
    }

    /**
     * Stops any run, asks whether to save, then clears the editor, run panel, status label and
     * world for a new unnamed script.
     */
    public class NewScriptAction extends RoboAction {

        public NewScriptAction(String labelKey, String iconKey, Integer mnemonic, KeyStroke accelerator) {
            super(labelKey, iconKey, mnemonic, accelerator);
        }

        @Override
        public void actionPerformed(ActionEvent e) {

            // The menu or key event passes its own ID rather than 0, so in interactive mode
            // StopAction does nothing here.
            stopAction.actionPerformed(e);

            // On cancel the run stays stopped but the script and file are kept.
            if (maybeSaveCurrentFile()) {
                return; // cancelled
            }

            // initialize a new file
            setCurrentFile(null);

            scriptPanel.reset();
            runPanel.clearMessages();

            statusBar.setMainLabel(null);
            world.restore();
            monitor.start();

        }
    }

    /**
     * Asks whether to save, takes the dropped file or one from the chooser, resets editor, run
     * panel and world, then loads the file.
     */
    public class OpenScriptAction extends RoboAction {

        /**
         * Public so the file-drop listener can set it before calling actionPerformed.
         */
        public File preselectedFile; // set when a file is dropped

        /**
         * Copies the label, icon and key values of an existing open action.
         */
        public OpenScriptAction(OpenScriptAction original) {
            super(original);
        }

        public OpenScriptAction(String labelKey, String iconKey, Integer mnemonic, KeyStroke accelerator) {
            super(labelKey, iconKey, mnemonic, accelerator);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (maybeSaveCurrentFile()) {
                return; // cancelled
            }

            File file;
            // A dropped file skips the chooser.
            if (preselectedFile != null) {
                file = preselectedFile;
            } else {

                int returnVal = scriptFileChooser.showOpenDialog(frame);
                if (returnVal != JFileChooser.APPROVE_OPTION) {
                    return; // cancelled
                }

                file = scriptFileChooser.getSelectedFile();
            }

            // Panels and world are reset before the read, so if the read fails the editor is left
            // empty.
            runPanel.clearMessages();

            scriptPanel.reset();
            statusBar.setMainLabel(null);
            world.restore();
            monitor.start();

            if (file != null) {
                openFile(file);
            }
        }

        /**
         * Loads a script file without prompting: .robo is read as UTF-8, .irobo as UTF-16, and any
         * other suffix takes the error path. On success the text replaces the editor content,
         * becomes the current unmodified file and drops the undo history.
         */
        public void openFile(File file) {
            String script;
            try {
                if (file.getName().toLowerCase().endsWith(".robo")) {
                    script = FileUtil.readFile(file, "UTF-8", web);
                } else if (file.getName().toLowerCase().endsWith(".irobo")) {
                    script = FileUtil.readFile(file, "UTF-16", web);
                } else {
                    throw new IOException("Unknown file extension.");
                }

                // Marked unmodified right after setText, since setting the text counts as an edit.
                scriptPanel.setText(script);
                scriptPanel.setModified(false);

                setCurrentFile(file);

                preselectedFile = null;
                // The chooser opens next time in the folder of the last loaded script.
                scriptFileChooser.setCurrentDirectory(file.getParentFile());

                // clean undo history
                undoManager.discardAllEdits();

                // stop any current run
                if (stopAction.isEnabled()) {
                    stopAction.actionPerformed(new ActionEvent(this, 0, null));
                }

                // After loading, the script is preprocessed and its language guessed, and the
                // highlight patterns are rebuilt for that language.
                RoboCompiler5.preprocess(resourceManager, script);
                resourceManager.guessRLD(script);
                scriptPanel.updateHighLightPatterns();
            } catch (IOException e1) {
                showError(resourceManager.getLabel("gui.message.OpenScriptError"));
                System.err.println("file = " + file);
                e1.printStackTrace();
            }
        }
    }

    /**
     * Opens a map from the chooser or a dropped file after stopping any run, then puts it into
     * world and monitor.
     */
    public class OpenMapAction extends RoboAction {

        public File preselectedFile; // set when a file is dropped

        public OpenMapAction(OpenMapAction original) {
            super(original);
        }

        public OpenMapAction(String labelKey, String iconKey, Integer mnemonic, KeyStroke accelerator) {
            super(labelKey, iconKey, mnemonic, accelerator);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // A dropped map skips the chooser.
            File file;
            if (preselectedFile != null) {
                file = preselectedFile;
            } else {
                int returnVal = mapOpenFileChooser.showOpenDialog(frame);
                if (returnVal != JFileChooser.APPROVE_OPTION) {
                    return; //cancelled
                }

                file = mapOpenFileChooser.getSelectedFile();
            }

            // A running program is stopped with ID 0 before its map is replaced.
            if (stopAction.isEnabled()) {
                stopAction.actionPerformed(new ActionEvent(this, 0, null));
            }

            if (file != null) {
                openMap(file);
            }
        }

        /**
         * Picks a format from the text. It is read as JSON when the whole string is optional
         * whitespace then "{" with no line break after, for example "{\"w\":1}". Otherwise text
         * with a newline is read as map text and anything else as a file path. Null input and load
         * failures return null, the latter after printing the trace.
         */
        public TileMap getTileMap(String map) {
            if (map == null) {
                return null;
            } else if (map.matches("\\s*\\{.*")) {
                return TileMap.fromJsonString(map);
            } else {
                if (map.contains("\n")) { //defines the map itself
                    try {
                        return resourceManager.loadMap(map);
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        return null;
                    }
                } else {
                    try {
                        return resourceManager.loadMap(new File(map));
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        return null;
                    }
                }
            }
        }

        /**
         * Returns false when no map could be built, true after it was opened.
         */
        public boolean openAnyMapFormat(String map) {
            TileMap tileMap = getTileMap(map);
            if (tileMap == null) {
                return false;
            } else {
                openMap(tileMap);
                return true;
            }
        }

        /**
         * Reads map text; a load failure shows an error dialog and returns false.
         */
        public boolean openMap(String smap) {
            try {
                TileMap map = resourceManager.loadMap(smap);
                openMap(map);
                return true;
            } catch (IOException e1) {
                showError(resourceManager.getLabel("gui.message.OpenMapError"));
                return false;
            }
        }

        /**
         * Reads a map file; a load failure shows an error dialog and returns false.
         */
        public boolean openMap(File file) {
            try {
                TileMap map = resourceManager.loadMap(file);
                openMap(map);
                return true;
            } catch (IOException e1) {
                showError(resourceManager.getLabel("gui.message.OpenMapError"));
                return false;
            }
        }

        /**
         * Sets the map on world and monitor, then restarts the world so the robot begins on the
         * new map.
         */
        public void openMap(TileMap map) {
            world.setMap(map);
            monitor.setMap(map);

            world.restore();
            monitor.start();

            // A map carrying an initial script replaces the editor text with it.
            if (map.getInitialScript() != null) {
                scriptPanel.setText(map.getInitialScript());
            }

            preselectedFile = null;

            // Loading a map turns robot tracking back on if it was off.
            if (!trackRobot) {
                toggleTrackRobotAction.setTracking(true);
            }
        }
    }

    /**
     * Saves the current world map as a .map text file or, when the Collada filter is selected, as
     * a .dae model of one chosen map layer.
     */
    public class SaveMapAsAction extends RoboAction {

        public File preselectedFile;

        public SaveMapAsAction(String labelKey, String iconKey, Integer mnemonic, KeyStroke accelerator) {
            super(labelKey, iconKey, mnemonic, accelerator);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            int returnVal = mapExportFileChooser.showSaveDialog(frame);
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                File file = mapExportFileChooser.getSelectedFile();
                String text;
                FileFilter fileFilter = mapExportFileChooser.getFileFilter();
                // The filter description decides the format: "3D Collada model (.dae)" contains
                // ".dae"; any other filter, such as "Robo map (.map)", writes a .map file.
                if (fileFilter.getDescription().contains(".dae")) { // export as Collada
                    final String[] parts = {resourceManager.getLabel("mapexport.whitePaint"), resourceManager.getLabel("mapexport.blackPaint"), resourceManager.getLabel("mapexport.walls")};
                    // Asks which layer to export; cancelling returns null and nothing is written.
                    final String part = (String) JOptionPane.showInputDialog(frame, resourceManager.getLabel("mapexport.askParts"),
                            resourceManager.getLabel("mapexport.title"), JOptionPane.QUESTION_MESSAGE, null, parts, parts[0]);

                    if (part != null) {
                        // Normalizes the suffix: "Room.DAE" becomes "Room.dae" and "room" becomes
                        // "room.dae"; the 4 removed characters are ".dae".
                        if (file.getName().toLowerCase().endsWith(".dae")) {
                            String fileName = file.getPath();
                            file = new File(fileName.substring(0, fileName.length() - 4) + ".dae");
                        } else {
                            file = new File(file.getPath() + ".dae");
                        }
                        // The arrays are parallel: white paint maps to 'w', black paint to 'b' and
                        // walls to '#', so reordering one array needs the same change in the
                        // other.
                        final int ix = ArraysUtil.indexOf(parts, part);
                        final char[] foregrounds = {'w', 'b', '#'};
                        final String collada = new ColladaBitmapExporter().patch(world.getMap(), foregrounds[ix]);
                        try {
                            FileUtil.writeFile(file, collada);
                        } catch (IOException ex) {
                            showError(resourceManager.getLabel("gui.message.SaveMapError"));
                        }
                    }
                } else { // export as .map
                    // Same suffix rule for maps: "level.MAP" becomes "level.map" and "level"
                    // becomes "level.map".
                    if (file.getName().toLowerCase().endsWith(".map")) {
                        String fileName = file.getPath();
                        file = new File(fileName.substring(0, fileName.length() - 4) + ".map");
                    } else {
                        file = new File(file.getPath() + ".map");
                    }
                    // The map text is written as UTF-8; a write failure shows an error dialog.
                    text = world.getMap().toMapString();
                    try {
                        FileUtil.writeFile(file, text, "UTF8");
                    } catch (IOException ex) {
                        showError(resourceManager.getLabel("gui.message.SaveMapError"));
                    }
                }
            }
        }
    }

    /**
     * Keeps one map generator window: the first call creates it, later calls restore and raise it
     * on the event thread.
     */
    public class GenerateMapAction extends RoboAction {

        public GenerateMapAction(String labelKey, String iconKey, Integer mnemonic, KeyStroke accelerator) {
            super(labelKey, iconKey, mnemonic, accelerator);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // only one GenerateMapFrame is allowed!
            if (generateMapFrame == null) {
                generateMapFrame = new GenerateMapFrame();
            } else {
                SwingUtilities.invokeLater(() -> {
                    generateMapFrame.setVisible(true);
                    generateMapFrame.setExtendedState(JFrame.NORMAL);
                    generateMapFrame.toFront();
                });
            }
        }
    }

    /**
     * Writes the editor text to the current file, or runs Save As when there is none.
     */
    public class SaveAction extends RoboAction {

        public SaveAction(String labelKey, String iconKey, Integer mnemonic, KeyStroke accelerator) {
            super(labelKey, iconKey, mnemonic, accelerator);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // update current file
            if (currentFile != null) {
                // Any file name containing "readonly" in any case, such as "Demo_ReadOnly.robo",
                // is refused with an error.
                if (currentFile.getName().toLowerCase().contains("readonly")) {
                    showError(resourceManager.getLabel("gui.message.ReadOnlyScriptCannotBeSaved"));
                    return;
                }
                String text = scriptPanel.getText();
                try {
                    // The charset follows the suffix as openFile reads it: ".robo" UTF-8, else
                    // UTF-16. The modified flag clears only when the write succeeds.
                    FileUtil.writeFile(currentFile, text, currentFile.getName().toLowerCase().endsWith(".robo") ? "UTF-8" : "UTF-16");
                    scriptPanel.setModified(false);
                } catch (IOException e1) {
                    System.err.println(e1);
                    showError(resourceManager.getLabel("gui.message.SaveScriptError"));
                }
            } // save new file as ..
            else {
                // No file yet, so the Save As dialog chooses one.
                saveAsAction.actionPerformed(e);
            }
        }
    }

    /**
     * Opens a new plugin log window on each call.
     */
    public class PluginLogAction extends RoboAction {

        public PluginLogAction(String labelKey, String iconKey, Integer mnemonic, KeyStroke accelerator) {
            super(labelKey, iconKey, mnemonic, accelerator);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            new PluginLogFrame();
        }
    }

    /**
     * Translates the script's commands from one script language to another chosen in a dialog,
     * then switches the current script language to the target.
     */
    public class TranslateAction extends RoboAction {

        public TranslateAction(String labelKey, String iconKey, Integer mnemonic, KeyStroke accelerator) {
            super(labelKey, iconKey, mnemonic, accelerator);
        }

        @Override
        public void actionPerformed(ActionEvent e) {

            // The guessed language of the current text preselects the source list; the target list
            // starts on English.
            String guess = resourceManager.guessRLD(scriptPanel.getText());
            final Locale guessLocale = new Locale(guess);
            final LanguageComboBox fromList = new LanguageComboBox(resourceManager.getSupportedRLDLocales(), guessLocale);
            final LanguageComboBox toList = new LanguageComboBox(resourceManager.getSupportedRLDLocales(), Locale.ENGLISH);

            final JPanel labelPanel = new JPanel(new GridLayout(2, 1, 10, 20));
            labelPanel.add(new JLabel(resourceManager.getLabel("translate.TranslateFrom")));
            labelPanel.add(new JLabel(resourceManager.getLabel("translate.TranslateTo")));
            final JPanel comboPanel = new JPanel(new GridLayout(2, 1, 10, 20));
            comboPanel.add(fromList);
            comboPanel.add(toList);

            JPanel panel = new JPanel(new BorderLayout(10, 10));
            panel.add(labelPanel, BorderLayout.WEST);
            panel.add(comboPanel, BorderLayout.CENTER);
            panel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));

            // Focus is requested on the target list after the dialog has appeared.
            SwingUtilities.invokeLater(() -> toList.requestFocus());
            // offer the language dialog
            int result = JOptionPane.showConfirmDialog(frame, panel, resourceManager.getLabel("translate.TranslateTitle"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, resourceManager.getIcon("questionDialog"));
            if (result == JOptionPane.OK_OPTION) {
                String from = fromList.getSelectedLanguage();
                String to = toList.getSelectedLanguage();

                // Translator receives the language definitions for both choices, and its output
                // replaces the editor text.
                String trans = Translator.translate(scriptPanel.getText(), resourceManager.getRLD(from), resourceManager.getRLD(to));
                scriptPanel.setText(trans);
                // The target becomes the current language so highlighting follows the translated
                // commands.
                resourceManager.setRLD(to);
                scriptPanel.updateHighLightPatterns();
            }
        }
    }

    /**
     * Always saves as .irobo in UTF-16, whichever suffix was typed, and makes that file the
     * current one.
     */
    public class SaveAsAction extends RoboAction {

        public SaveAsAction(String labelKey, String iconKey, Integer mnemonic, KeyStroke accelerator) {
            super(labelKey, iconKey, mnemonic, accelerator);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            int returnVal = scriptFileChooser.showSaveDialog(frame);

            if (returnVal == JFileChooser.APPROVE_OPTION) {
                // get file and ensure it ends with the .irobo suffix
                File file = scriptFileChooser.getSelectedFile();
                // The "readonly" check runs on the chosen name before any suffix change.
                if (file.getName().toLowerCase().contains("readonly")) {
                    showError(resourceManager.getLabel("gui.message.ReadOnlyScriptCannotBeSaved"));
                    return;
                }
                // "a.robo" becomes "a.irobo" (the 5 removed characters are ".robo"); "a.txt"
                // becomes "a.txt.irobo"; "a.IROBO" is kept as typed.
                if (file.getName().toLowerCase().endsWith(".robo")) {
                    String fileName = file.getPath();
                    file = new File(fileName.substring(0, fileName.length() - 5) + ".irobo");
                } else if (!file.getName().toLowerCase().endsWith(".irobo")) {
                    file = new File(file.getPath() + ".irobo");
                }

                // update current file
                setCurrentFile(file);
                String text = scriptPanel.getText();
                // currentFile already names the new path here, so later saves target it even when
                // this write fails.
                try {
                    FileUtil.writeFile(currentFile, text, "UTF16");
                    scriptPanel.setModified(false);
                } catch (IOException e1) {
                    showError(resourceManager.getLabel("gui.message.SaveScriptError"));
                }
            }
        }
    }

    /**
     * Ends the process with status 0 unless the save prompt is cancelled.
     */
    public class ExitAction extends RoboAction {

        public ExitAction(String labelKey, String iconKey, Integer mnemonic, KeyStroke accelerator) {
            super(labelKey, iconKey, mnemonic, accelerator);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            final boolean cancel = maybeSaveCurrentFile();
            if (!cancel) {
                System.exit(0);
            }
        }
    }

    /**
     * Keeps one export window: the first call creates it, later calls restore and raise it on the
     * event thread.
     */
    public class ExportAction extends RoboAction {

        public ExportAction(String labelKey, String iconKey, Integer mnemonic, KeyStroke accelerator) {
            super(labelKey, iconKey, mnemonic, accelerator);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // only one ExportFrame is allowed!
            if (exportFrame == null) {
                exportFrame = new ExportFrame();
            } else {
                SwingUtilities.invokeLater(() -> {
                    exportFrame.setVisible(true);
                    exportFrame.setExtendedState(JFrame.NORMAL);
                    exportFrame.toFront();
                });
            }
        }
    }

    /**
     * Inserts a command at the caret. Static, so it reaches the controller through getInstance,
     * which must be set before one is built.
     */
    public static class InsertAction extends AbstractAction {

        /**
         * A command id to translate, or the full text to insert when literal is true.
         */
        String commandId;
        String args;
        boolean literal;

        /**
         * The given text is both the menu label and the inserted text, unchanged.
         */
        public InsertAction(String literal) {
            super(literal);
            this.commandId = literal;
            this.literal = true;
            this.args = "";
        }

        /**
         * The label uses the command name of the script language current at construction.
         */
        public InsertAction(String commandId, String args) {
            super(Controller.getInstance().getResourceManager().getCommandName(commandId) + args);
            this.literal = false;
            this.commandId = commandId;
            this.args = args;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // The name is looked up again on each click, so after a language change the inserted
            // text follows the new language while the menu label keeps the old one.
            String command = literal ? commandId
                    : Controller.getInstance().getResourceManager().getCommandName(commandId) + args;
            BasicTextPane textArea = Controller.getInstance().scriptPanel.getTextArea();
            // A newline is appended, so the caret line ends after the inserted command.
            textArea.insert(command + "\n", textArea.getCaretPosition());
        }
    }

    /**
     * Opens a new info window on each call.
     */
    private class InfoAction extends RoboAction {

        public InfoAction(String labelKey, String iconKey, Integer mnemonic, KeyStroke accelerator) {
            super(labelKey, iconKey, mnemonic, accelerator);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            new InfoFrame();
        }
    }

    /**
     * Opens the help address from the resource manager in the system browser.
     */
    private class HelpAction extends RoboAction {

        public HelpAction(String labelKey, String iconKey, Integer mnemonic, KeyStroke accelerator) {
            super(labelKey, iconKey, mnemonic, accelerator);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            String helpURL = resourceManager.getHelpURL();
            BrowserLaunch.openURL(helpURL);
        }
    }

    private class FacebookLikeAction extends RoboAction { // not in use yet

        public FacebookLikeAction(String labelKey, String iconKey, Integer mnemonic, KeyStroke accelerator) {
            // The icon key is ignored, so this action has no icon.
            super(labelKey, mnemonic, accelerator);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            String likeURL = resourceManager.getFacebookLikeURL();
            BrowserLaunch.openURL(likeURL);
        }
    }

    public class ToolsAction extends RoboAction {

        public ToolsAction(String labelKey, String iconKey, Integer mnemonic, KeyStroke accelerator) {
            super(labelKey, iconKey, mnemonic, accelerator);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
        }
    }

    /**
     * Runs the editor's script, or resumes a paused or stepping run, with the GUI's listeners; the
     * execute methods also serve callers that pass their own script, options and listeners.
     */
    public class ExecuteAction extends RoboAction {

        public ExecuteAction(String labelKey, String iconKey, Integer mnemonic, KeyStroke accelerator) {
            super(labelKey, iconKey, mnemonic, accelerator);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            SoundTheme soundTheme = resourceManager.getSoundTheme();
            // The counting profiler always listens; sound effects are added only when a sound
            // theme is loaded.
            if (soundTheme == null) { // some might not have audio devices set up
                execute(scriptPanel.getText(), new CountingProfiler());
            } else {
                execute(scriptPanel.getText(), new CountingProfiler(), new SoundEffects(soundTheme));
            }
        }

        /**
         * @return the result of the run, telling whether compilation was successful
         */
        public ExecResult execute(String script, ExecutionListener... executionListeners) {
            // Passes no options map.
            return execute(script, null, executionListeners);
        }

        /**
         * Stores the command limit as a string option, for example 500 becomes "500".
         */
        public ExecResult execute(String script, int maxCommandsToExecute, ExecutionListener... executionListeners) {
            HashMap<String, String> options = new HashMap<>();
            options.put("maxCommandsToExecute", "" + maxCommandsToExecute);
            return execute(script, options, executionListeners);
        }

        /**
         * Three paths: resume a paused VM, switch a stepping VM to running, or start fresh. A
         * fresh start either loads the script as a map or compiles it into a new VM. Returns a
         * successful result only when a new program starts.
         */
        public ExecResult execute(String script, Map<String, String> options, ExecutionListener... executionListeners) {
            // Buttons switch to the running state first; the map and compile-failure paths switch
            // them back.
            executeAction.setEnabled(false);
            pauseAction.setEnabled(true);
            stopAction.setEnabled(true);
            toStartAction.setEnabled(false);

            // An open remote control is closed and its execution stopped before a script runs.
            if (remoteControl != null) {
                vm.stopExe();
                remoteControl.dispose();
                remoteControl = null;
            }

            // Stays empty on the resume, step and map paths; the compile-failure path fills it.
            RunMessage[] runMessages = new RunMessage[0];

            if (vm.isPaused()) {
                // continue paused program
                vm.resumeExe();
                vm.setCurrentMode(VisualVM.Mode.run);
                monitor.resume();
                scriptPanel.lock();
            } else if (vm.getCurrentMode() == VisualVM.Mode.step) {
                // continue stepping
                vm.setCurrentMode(VisualVM.Mode.run);
                // The step action will have disabled pause; a normal run can be paused again.
                pauseAction.setEnabled(true);
            } else {
                // Matches "#", optional spaces, then "map", ":", "def" with spaces allowed around
                // the colon, ignoring case after "#", for example "# MAP : def". find searches the
                // whole script, and the word boundary rejects "#map:define".
                Pattern mapdef = Pattern.compile("\\s*# *(?i)map *: *def\\b", Pattern.MULTILINE);
                Matcher m = mapdef.matcher(script);
                // Needs both the header and preprocessing on; otherwise the script is compiled
                // normally.
                if (m.find() && doPreprocessing) {
                    // No program starts here, so the buttons go back to the stopped state.
                    executeAction.setEnabled(true);
                    pauseAction.setEnabled(false);
                    stopAction.setEnabled(false);

                    runPanel.clearMessages();
                    runPanel.showMessage("#map:def", "Map editing mode.");
                    scriptPanel.clearHighlights();
                    world.restore();
                    monitor.start();
                    monitor.resume();
                    try {
                        openMapAction.openMap(script);
                    } catch (Exception ex) {
                        runPanel.showError(ex.getMessage(), 1);
                    }
                } else {
                    // Options may name allowed languages. For example "['en', 'de']" loses
                    // brackets, quotes and spaces to become "en,de", and the guess from that list
                    // becomes the current locale.
                    if (MapUtil.containsKey(options, "language")) {
                        // provide language to compiler
                        String lang = options.get("language");
                        lang = lang.replaceAll("[\\[\\] '\"]", "");
                        lang = resourceManager.guessRLD(script, lang.split(","));
                        resourceManager.setCurrentLocale(new Locale(lang));
                    } else if (resourceManager.getBooleanPreference("UseRLDDetection")) {
                        // automatically detect language of script
                        resourceManager.guessRLD(script);
                        // Automatic detection only when the UseRLDDetection preference is on;
                        // highlighting is rebuilt for the detected language.
                        scriptPanel.updateHighLightPatterns();
                    }

                    // Old messages and highlights are cleared and the world restored before
                    // compiling, so errors appear on a fresh panel.
                    runPanel.clearMessages();
                    scriptPanel.clearHighlights();

                    // restore world
                    world.restore();

                    // compile
                    RoboCompiler5 compiler5 = new RoboCompiler5(script, false);

                    // Start position from options, defaulting to where the robot stands; the
                    // orientation is always reset to "n" unless an option gives one.
                    Robot robot = world.getRobot();
                    robot.setX(MapUtil.getInt(options, "robotStartX", robot.getX()));
                    robot.setY(MapUtil.getInt(options, "robotStartY", robot.getY()));
                    robot.setOrientation(MapUtil.get(options, "robotStartOrientation", "n"));

                    // In headless mode showError returns at once, so a compile error only shows up
                    // through the run messages.
                    Program program = null;
                    try {
                        program = compiler5.compile();
                    } catch (Exception compileEx) {
                        if (!headless) {
                            showError(compileEx);
                        } else {
                            showError(compileEx.getMessage());
                        }
                    }
                    if (program != null) {
                        // The monitor waits the same start delay as the VM.
                        monitor.start(executionStartDelay);
                        monitor.resume();

                        // The new VM replaces the field, so the timer, pause and stop act on this
                        // run from here on.
                        vm = new VisualVM(program);
                        // The command and heap limits default to -1; the call stack limit keeps
                        // the VM's own default unless an option sets it.
                        vm.setMaxCommandsToExecute(MapUtil.getInt(options, "maxCommandsToExecute", -1));
                        vm.setMaxCallStackSize(MapUtil.getInt(options, "maxCallStackSize", vm.getMaxCallStackSize()));
                        vm.setMaxHeapSize(MapUtil.getInt(options, "maxHeapSize", -1));

                        // Each listener is attached to both the VM and the monitor.
                        for (ExecutionListener executionListener : executionListeners) {
                            vm.addExecutionListener(executionListener);
                            monitor.addExecutionListener(executionListener);
                        }

                        // The editor stays locked until StopAction unlocks it.
                        scriptPanel.lock();
                        vm.startProgram(executionStartDelay);

                        // A started run returns success with the run panel's current messages and
                        // the compiler's level-1 program.
                        ExecResult execResult = new ExecResult(true, runPanel.getMessages(), null, null, null, null);
                        execResult.level1Program = compiler5.getLevel1Program();
                        return execResult;
                    } else {
                        // Messages are taken before stopping, then ID 0 forces StopAction;
                        // to-start is disabled again after StopAction enabled it.
                        runMessages = runPanel.getMessages();
                        monitor.start(0);
                        monitor.resume();
                        stopAction.actionPerformed(new ActionEvent(this, 0, null));
                        toStartAction.setEnabled(false);
                    }
                }
            }

            // Also returned by the resume, step and map paths, where false does not mean a compile
            // error.
            return new ExecResult(false, runMessages, null, null, null, null);
        }

    }

    /**
     * Starts a program in single-step mode, resumes a paused one, or executes one more step.
     */
    public class StepAction extends RoboAction {

        public StepAction(String labelKey, String iconKey, Integer mnemonic, KeyStroke accelerator) {
            super(labelKey, iconKey, mnemonic, accelerator);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (vm == null) {
                return;
            } else if (vm.isStopped()) {
                // start stepping
                vm.setCurrentMode(VisualVM.Mode.run);
                // Run mode is set first so that ExecuteAction takes its fresh-start path; that
                // call replaces vm, so the following calls act on the new VM.
                executeAction.actionPerformed(e);
                vm.setCurrentMode(VisualVM.Mode.step);
                vm.step();
            } else if (vm.isPaused()) {
                // continue paused program
                vm.resumeExe();
                monitor.resume();
            } else {
                // continue stepping
                vm.step();
            }

            // After every branch the VM is left stepping, with execute enabled to run on, pause
            // disabled and stop enabled.
            vm.setCurrentMode(VisualVM.Mode.step);
            executeAction.setEnabled(true);
            pauseAction.setEnabled(false);
            stopAction.setEnabled(true);
        }
    }

    /**
     * Pauses VM and monitor; ignored while the VM is in interactive mode.
     */
    public class PauseAction extends RoboAction {

        public PauseAction(String labelKey, String iconKey, Integer mnemonic, KeyStroke accelerator) {
            super(labelKey, iconKey, mnemonic, accelerator);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (!vm.isInteractiveMode()) {
                executeAction.setEnabled(true);
                pauseAction.setEnabled(false);
                stopAction.setEnabled(true);

                vm.pause();
                monitor.pause();
            }
        }
    }

    /**
     * Stops the run and returns the buttons to the stopped state, with to-start enabled so the
     * world can be reset.
     */
    public class StopAction extends RoboAction {

        public StopAction(String labelKey, String iconKey, Integer mnemonic, KeyStroke accelerator) {
            super(labelKey, iconKey, mnemonic, accelerator);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Internal callers pass ID 0 so the stop works even in interactive mode; ordinary menu
            // or key events have other IDs and are ignored there.
            if (!vm.isInteractiveMode() || e.getID() == 0) { // it is 0 when invoked internally
                // Run mode and resume come before stopExe, so a paused or stepping run is stopped
                // from the same state as a running one.
                vm.setCurrentMode(VisualVM.Mode.run);
                vm.resumeExe();
                monitor.resume();
                vm.stopExe();
                // An event with ID PROGRAM_FINISHED skips monitor.stop.
                if (e.getID() != VisualVM.PROGRAM_FINISHED) {
                    monitor.stop();
                }

                executeAction.setEnabled(true);
                pauseAction.setEnabled(false);
                // Disables the stop action itself.
                setEnabled(false);

                if (!headless) {
                    scriptPanel.unlock();
                }

                // Enabled after each stop, so the world can be reset to its start.
                toStartAction.setEnabled(true);
            }
        }
    }

    /**
     * Resets the world to its starting state after stopping; enabled only after a stop.
     */
    public class ToStartAction extends RoboAction {

        public ToStartAction(String labelKey, String iconKey, Integer mnemonic, KeyStroke accelerator) {
            // Shows no text: the label goes to the tooltip and the icon is set as the large icon.
            putValue(AbstractAction.NAME, "");
            putValue(AbstractAction.SHORT_DESCRIPTION, resourceManager.getLabel(labelKey));
            putValue(AbstractAction.LARGE_ICON_KEY, resourceManager.getIcon(iconKey));
            putValue(AbstractAction.MNEMONIC_KEY, mnemonic);
            putValue(AbstractAction.ACCELERATOR_KEY, accelerator);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // The incoming event ID decides whether StopAction acts in interactive mode.
            stopAction.actionPerformed(e);
            world.restore();
            monitor.start();
            monitor.resume();
            runPanel.clearMessages();

            toStartAction.setEnabled(false);
        }
    }

    /**
     * Keeps one remote-control window: creates it on first use, otherwise restores it and raises
     * it on the event thread.
     */
    public class RemoteControlAction extends RoboAction {

        public RemoteControlAction(String labelKey, String iconKey, Integer mnemonic, KeyStroke accelerator) {
            super(labelKey, iconKey, mnemonic, accelerator);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (remoteControl == null) {
                remoteControl = new RemoteControl();
            } else {
                remoteControl.setExtendedState(JFrame.NORMAL);
                SwingUtilities.invokeLater(() -> {
                    remoteControl.toFront();
                });
            }
        }
    }

    /**
     * Opens a new settings panel on each call.
     */
    private class SettingsAction extends RoboAction {

        public SettingsAction(String labelKey, String iconKey, Integer mnemonic, KeyStroke accelerator) {
            super(labelKey, iconKey, mnemonic, accelerator);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            new SettingsPanel();
        }
    }

    /**
     * Opens the script panel's search bar.
     */
    private class FindAction extends RoboAction {

        public FindAction(String labelKey, String iconKey, Integer mnemonic, KeyStroke accelerator) {
            super(labelKey, iconKey, mnemonic, accelerator);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            scriptPanel.openSearchBar();
        }
    }

    /**
     * Opens a new replace window on each call.
     */
    private class ReplaceAction extends RoboAction {

        public ReplaceAction(String labelKey, String iconKey, Integer mnemonic, KeyStroke accelerator) {
            super(labelKey, iconKey, mnemonic, accelerator);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            new ReplaceFrame();
        }
    }

    /**
     * Repeats the last search in the script panel.
     */
    private class FindNextAction extends RoboAction {

        public FindNextAction(String labelKey, String iconKey, Integer mnemonic, KeyStroke accelerator) {
            super(labelKey, iconKey, mnemonic, accelerator);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            scriptPanel.findNext();
        }
    }

    /**
     * Flips the grid flag and passes it to the check box and the monitor.
     */
    private class ToggleGridAction extends RoboAction {

        public ToggleGridAction(String labelKey, String iconKey, Integer mnemonic, KeyStroke accelerator) {
            super(labelKey, iconKey, mnemonic, accelerator);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            showGrid = !showGrid;
            // The menu items exist only after createMenuBar, so the toggles check for null.
            if (showGridMenuItem != null) {
                showGridMenuItem.setSelected(showGrid);
            }

            monitor.setShowGrid(showGrid);
        }
    }

    private class ToggleRadarAction extends RoboAction {

        public ToggleRadarAction(String labelKey, String iconKey, Integer mnemonic, KeyStroke accelerator) {
            super(labelKey, iconKey, mnemonic, accelerator);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            showRadar = !showRadar;
            if (showRadarMenuItem != null) {
                showRadarMenuItem.setSelected(showRadar);
            }
            monitor.setShowRadar(showRadar);
        }
    }

    private class ToggleStatsAction extends RoboAction {

        public ToggleStatsAction(String labelKey, String iconKey, Integer mnemonic, KeyStroke accelerator) {
            super(labelKey, iconKey, mnemonic, accelerator);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            showStats = !showStats;
            if (showStatsMenuItem != null) {
                showStatsMenuItem.setSelected(showStats);
            }
            monitor.setShowStats(showStats);
        }
    }

    /**
     * Turns following the robot in the monitor on or off; OpenMapAction also calls setTracking
     * directly.
     */
    public class ToggleTrackRobotAction extends RoboAction {

        public ToggleTrackRobotAction(String labelKey, String iconKey, Integer mnemonic, KeyStroke accelerator) {
            super(labelKey, iconKey, mnemonic, accelerator);
        }

        /**
         * Sets flag, check box and monitor to the same value.
         */
        public void setTracking(boolean doTrack) {
            trackRobot = doTrack;
            if (trackRobotMenuItem != null) {
                trackRobotMenuItem.setSelected(doTrack);
            }
            monitor.setTrackRobot(doTrack);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            trackRobot = !trackRobot;
            setTracking(trackRobot);
        }
    }

    /**
     * Mutes or unmutes the sound theme and keeps the check box in step.
     */
    public class ToggleSoundAction extends RoboAction {

        public ToggleSoundAction(String labelKey, String iconKey, Integer mnemonic, KeyStroke accelerator) {
            super(labelKey, iconKey, mnemonic, accelerator);
        }

        public void setSound(boolean enabled) {
            soundOn = enabled;
            if (soundMenuItem != null) {
                soundMenuItem.setSelected(soundOn);
            }
            // Requires a loaded sound theme; the action and its controls are disabled when there
            // is none.
            resourceManager.getSoundTheme().mute(!soundOn);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            soundOn = !soundOn;
            setSound(soundOn);
        }
    }

    /**
     * Zooms the monitor view in one step.
     */
    public class ZoomInAction extends RoboAction {

        public ZoomInAction(String labelKey, String iconKey, Integer mnemonic, KeyStroke accelerator) {
            super(labelKey, iconKey, mnemonic, accelerator);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            monitor.zoomIn();
        }
    }

    /**
     * Zooms the monitor view out one step.
     */
    public class ZoomOutAction extends RoboAction {

        public ZoomOutAction(String labelKey, String iconKey, Integer mnemonic, KeyStroke accelerator) {
            super(labelKey, iconKey, mnemonic, accelerator);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            monitor.zoomOut();
        }
    }

    /**
     * Saves a snapshot of the monitor and reports the file path, or an error when no file exists
     * at that path.
     */
    private class ScreenDumpAction extends RoboAction {

        public ScreenDumpAction(String labelKey, String iconKey, Integer mnemonic, KeyStroke accelerator) {
            super(labelKey, iconKey, mnemonic, accelerator);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            File dest = resourceManager.saveSnapShot(monitor.createSnapShot());

            if (!dest.exists()) {
                runPanel.showError("error: " + dest.getAbsolutePath(), -1);
            } else {
                runPanel.showMessage(dest.getAbsolutePath());
            }
        }
    }

    /**
     * Opens the program's web site in the system browser.
     */
    private class WWWAction extends RoboAction {

        public WWWAction(String labelKey, String iconKey, Integer mnemonic, KeyStroke accelerator) {
            super(labelKey, iconKey, mnemonic, accelerator);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            BrowserLaunch.openURL("http://www.vendor-site.example");
        }
    }

    /**
     * Opens the map editor address from the resource manager in the system browser.
     */
    private class MapEditorAction extends RoboAction {

        public MapEditorAction(String labelKey, String iconKey, Integer mnemonic, KeyStroke accelerator) {
            super(labelKey, iconKey, mnemonic, accelerator);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            BrowserLaunch.openURL(resourceManager.getMapEditorURL());
        }
    }

    /**
     * The <code>Action</code> responsible for printing.
     */
    private class PrintAction extends RoboAction {

        /**
         * Always false, so actionPerformed calls run, which runs the print on the calling thread,
         * for a menu click the event thread; execute would use a worker thread.
         */
        private boolean background = false;

        public PrintAction(String labelKey, String iconKey, Integer mnemonic, KeyStroke accelerator) {
            super(labelKey, iconKey, mnemonic, accelerator);
        }

        @Override
        public void actionPerformed(ActionEvent ev) {
            PrintingTask task = new PrintingTask();
            if (background) {
                task.execute();
            } else {
                task.run();
            }
        }

        /**
         * The <code>SwingWorker</code> responsible for printing.
         */
        private class PrintingTask extends SwingWorker<Object, Object> {

            // ----- Dialogs -----
            private final MessageFormat headerFormat;
            private final MessageFormat footerFormat;
            /**
             * Makes JTextComponent.print show a progress dialog.
             */
            private final boolean interactive;

            // ----- Outcome-related -----
            private PrintRequestAttributeSet attributes;
            /**
             * Volatile because doInBackground may write these on a worker thread.
             */
            private volatile boolean complete = false;
            private volatile String message;

            /**
             * The text color before printing; done restores highlighting from it.
             */
            private Color orgColor;

            public PrintingTask() {
                // The job name and page header use the script file name, or "LanvoMex Script" when
                // the script has not been saved.
                String name = (currentFile != null ? currentFile.getName() : "LanvoMex Script");
                // The job name is the saved file's name or a fixed title for an unsaved script.
                this.attributes = new HashPrintRequestAttributeSet();
                attributes.add(new JobName(name, null));
                // The name is used as a MessageFormat pattern, so braces and apostrophes in a file
                // name follow MessageFormat quoting rules.
                this.headerFormat = new MessageFormat(name);
                // A null footer prints no footer.
                this.footerFormat = null;
                this.interactive = true;
                orgColor = scriptPanel.getTextColor(); // current coloring
            }

            @Override
            protected Object doInBackground() {
                try {
                    // Highlighting is redone with the text color lightened by 30 in luminance for
                    // the printout; done puts the original back.
                    scriptPanel.updateHighLightPatterns(ColorUtil.adjustLuminance(orgColor, 30)); // prepare coloring for print
                    // Shows the print dialog and prints the text area; the result is false when
                    // the user cancels.
                    complete = scriptPanel.getTextArea().print(headerFormat, footerFormat, true, null, attributes, interactive);
                    message = "Printing " + (complete ? "complete" : "canceled");
                } catch (PrinterException ex) {
                    // Printer and security failures are caught, so done always runs and restores
                    // the colors.
                    message = "Sorry, a printer error occurred";
                } catch (SecurityException ex) {
                    message = "Sorry, cannot access the printer due to security reasons";
                }
                return null;
            }

            @Override
            protected void done() { // revert to original coloring
                // Runs after doInBackground whether or not printing succeeded.
                scriptPanel.updateHighLightPatterns(orgColor);
            }
        }
    }
}
