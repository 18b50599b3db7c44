package net.lanvomex.gui;

import com.jidesoft.swing.SearchableUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

import net.lanvomex.Controller;
import net.lanvomex.ResourceManager;
import net.lanvomex.LanvoMex;
import net.lanvomex.util.GuiUtil;

/**
 * This is the panel with application settings (themes, sound effects, language and start up). It is setup like a JFrame, has
 * different tabs and has OK and cancel buttons at the bottom.
 */
public class SettingsPanel extends JFrame implements ActionListener {

	private Controller controller = Controller.getInstance();

	private ResourceManager rm = controller.getResourceManager();
	private SettingsTab[] tabs;
	private GeneralTab generalTab;
	private ViewTab viewTab;
	private EditorTab editorTab;
	private SoundTab soundTab;

	private JButton okButton;
	private JButton cancelButton;

	/**
	 * Create and show the settings panel
	 */
	public SettingsPanel() {
		initGui();
		GuiUtil.makeEscapable(this);
		// This runs after initGui so the orientation reaches every child component of the tabs.
		applyComponentOrientation(controller.getComponentOrientation());
		setVisible(true);
		// Deferred through the event queue so the frame is raised after the pending show events.
		SwingUtilities.invokeLater(() -> toFront());
	}


	/**
	 * Create Titled border with empty space around
	 * 
	 * @param key the key for the title
	 * @return Border object
	 */
	public Border createTitledBorder(String key) {

		Border margin = new EmptyBorder(10, 10, 10, 10);
		// The titled border is outer and the 10-pixel margin inner, so the margin sits between the
		// title line and the content.
		return new CompoundBorder(BorderFactory.createTitledBorder(rm.getLabel(key)), margin);
	}

	private void initGui() {

		setTitle(rm.getLabel("settings.SettingsTitle"));
		setSize(500, 500);
		setIconImage(rm.getApplicationImage("ico32"));
		GuiUtil.center(this);
		JTabbedPane tabbedPane = new JTabbedPane();

		generalTab = new GeneralTab();
		tabbedPane.addTab(rm.getLabel("settings.GeneralTab"), rm.getIcon("generalEditor-lg", 32), generalTab, rm.getLabel("settings.GeneralTabDesc"));

		viewTab = new ViewTab();
		tabbedPane.addTab(rm.getLabel("settings.ViewTab"), rm.getIcon("robotEditor-lg", 32), viewTab, rm.getLabel("settings.ViewTabDesc"));

		editorTab = new EditorTab();
		tabbedPane.addTab(rm.getLabel("settings.EditorTab"), rm.getIcon("codeEditor-lg", 32), editorTab,rm.getLabel("settings.EditorTabDesc"));

		soundTab = new SoundTab();
		tabbedPane.addTab(rm.getLabel("settings.SoundTab"), rm.getIcon("soundEditor-lg", 32), soundTab,rm.getLabel("settings.SoundTabDesc"));

		tabbedPane.setSelectedIndex(0);
		
		// This order is the order in which tabs are checked and saved in actionPerformed.
		tabs = new SettingsTab[]{generalTab, viewTab, editorTab, soundTab};

		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		okButton = new JButton(rm.getLabel("common.OK"));
		cancelButton = new JButton(rm.getLabel("common.Cancel"));

		buttonPanel.add(cancelButton);
		buttonPanel.add(okButton);

		Container container = getContentPane();
		container.setLayout(new BorderLayout());
		container.add(tabbedPane, BorderLayout.CENTER);
		container.add(buttonPanel, BorderLayout.SOUTH);

		okButton.addActionListener(this);
		cancelButton.addActionListener(this);
	}
	

	/**
	 * Button clicks
	 */
	@Override
	public void actionPerformed(ActionEvent e) {

		Object source = e.getSource();
		
		if (source == cancelButton) {
			
			// The preview set the robot images in the resource manager; the saved ones come back.
			rm.setRobotHeadImage(rm.getPreference("RobotHeadImageName"));
			rm.setRobotBodyImage(rm.getPreference("RobotBodyImageName"));
			// simply close the panel
			dispose();
		} else if (source == okButton) {
			// An IOException from any save stops the loop, so later tabs are not saved. It also
			// skips the color and image updates and the restart prompt, and is shown while the
			// window stays open with the user's choices.
			try {
				
				boolean needsRestart = false;
				
				// store all panels and see if a restart is needed
				for (SettingsTab tab : tabs) {
					// Each tab is asked before its save runs, while its flags still describe this
					// session's edits. Because |= does not short-circuit, needsRestart() is called
					// on every tab.
					needsRestart |= tab.needsRestart();
					tab.save();
				}
				// The window is disposed once every tab is saved, but the tab objects and their
				// fields stay readable for the updates below.
				dispose();
				
				controller.getScriptPanel().setTextColor(editorTab.codeTextColor);
				controller.getScriptPanel().setBackgroundColor(editorTab.codeBackgroundColor);
				controller.getRunPanel().setColorTheme(editorTab.codeBackgroundColor, editorTab.codeTextColor);

				// The robot images are re-applied from the preferences that ViewTab.save has just
				// written, not from the combo boxes.
				rm.setRobotHeadImage(rm.getPreference("RobotHeadImageName"));
				rm.setRobotBodyImage(rm.getPreference("RobotBodyImageName"));
				
                 controller.getMonitor().updateRobotImages();
				
				// offer a restart when a changed setting requires one
				if (needsRestart) {
					int option = JOptionPane.showConfirmDialog(controller.getFrame(), rm.getLabel("settings.SettingsRequireRestart"), rm.getLabel("settings.SettingsTitle"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE, rm.getIcon("informationDialog"));
					if (option == JOptionPane.OK_OPTION) {
						LanvoMex.restartApplication();
					}
				}
			} catch (IOException e1) {
				JOptionPane.showMessageDialog(this, e1.getLocalizedMessage(), rm.getLabel("common.Error"), JOptionPane.ERROR_MESSAGE, rm.getIcon("errorDialog"));
			}
		}
	}
	/**
	 * Each tab writes only its own keys through savePreferences. needsRestart is read before save.
	 */
	public interface SettingsTab {
		
		public void save() throws IOException ;
		public boolean needsRestart();
	}

	
	/**
	 * The settings tab for the general program settings and directories.
	 *
	 */
	private class GeneralTab extends JPanel implements SettingsTab, ActionListener, ItemListener {

		private JFileChooser fileChooser;

		// checkboxes etc.
		private LanguageComboBox languageBox;
		private LanguageComboBox RLDBox;
		private JCheckBox useRLDDetection;
		private JCheckBox checkForUpdates;
		private FileSelector scriptFileSelector;
		private FileSelector mapFileSelector;
		private FileSelector snapshotFileSelector;
		
		private boolean needsRestart = false;

		/**
		 * Store the general settings in the preferences.
		 * 
		 * @throws IOException if saving the preferences fails.
		 */
		
		public void save() throws IOException {
			
			HashMap<String, String> properties = new HashMap<>();
			properties.put("Language", languageBox.getSelectedLanguage());
			properties.put("RoboLanguageDefinition", RLDBox.getSelectedLanguage());
			properties.put("DefaultScriptDir", scriptFileSelector.getFileName());
			properties.put("DefaultMapDir", mapFileSelector.getFileName());
			properties.put("DefaultSnapshotDir", snapshotFileSelector.getFileName());
			properties.put("UseRLDDetection", Boolean.toString(useRLDDetection.isSelected()));
			properties.put("CheckForUpdates", Boolean.toString(checkForUpdates.isSelected()));
			rm.savePreferences(properties);
		}

		/**
		 * Panel where user can select default Language, directories where program stores scripts, snapshots and maps and check for updates
		 * 
		 */
		public GeneralTab() {
			
			this.fileChooser = new JFileChooser();
			// One chooser is shared by all three directory selectors, and it accepts directories
			// only.
			fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			GridBagLayout gridbag = new GridBagLayout();
			GridBagConstraints c = new GridBagConstraints();
			setLayout(gridbag);
			JLabel label;
			
			// language and script definition category
			c.fill = GridBagConstraints.HORIZONTAL;
			c.weightx = 0.5;
			c.gridwidth = 1;
			c.gridx = 0;
			c.gridy = 0;
			c.insets = new Insets(5, 20, 5, 5);
			
			JPanel langPanel = new JPanel(new GridLayout(3, 1, 10, 10));
			langPanel.setBorder(createTitledBorder("settings.Language"));

			// GUI language
			JPanel guiLangPanel = new JPanel(new BorderLayout(5, 0));
			label = rm.getJLabel("settings.GuiLanguage");
			// Every label in this group gets the same 100-pixel preferred width so the boxes line
			// up. The blank label below keeps the check box in the same column.
			label.setPreferredSize(new java.awt.Dimension(100, 10));
			languageBox = new LanguageComboBox(rm.getSupportedLocales(), rm.getCurrentLocale());
						
			// In right-to-left layouts the label goes on the east, which is the leading side.
			if (controller.isGuiLeftToRight()) {
				guiLangPanel.add(label, BorderLayout.WEST);
			} else {
				guiLangPanel.add(label, BorderLayout.EAST);
			}
	
			guiLangPanel.add(languageBox, BorderLayout.CENTER);
			langPanel.add(guiLangPanel);

			// script language
			JPanel rldLangPanel = new JPanel(new BorderLayout(5, 0));
			JLabel rldlabel = rm.getJLabel("settings.ScriptDefinition");
			rldlabel.setPreferredSize(new java.awt.Dimension(100, 10));
			RLDBox = new LanguageComboBox(rm.getSupportedRLDLocales(), rm.getRLDLocale());
			
			if (controller.isGuiLeftToRight()) {
				rldLangPanel.add(rldlabel, BorderLayout.WEST);
			} else {
				rldLangPanel.add(rldlabel, BorderLayout.EAST);
			}
			
			rldLangPanel.add(RLDBox, BorderLayout.CENTER);
			langPanel.add(rldLangPanel);

			// detect script language check box
			JPanel guessPanel = new JPanel(new BorderLayout(5, 0));
			label = new JLabel(" ");
			label.setPreferredSize(new java.awt.Dimension(100, 10));
			guessPanel.add(label, BorderLayout.WEST);
			useRLDDetection = new JCheckBox(rm.getLabel("settings.UseRLDDetection"));
			useRLDDetection.setSelected(rm.getBooleanPreference("UseRLDDetection"));
			guessPanel.add(useRLDDetection, BorderLayout.CENTER);
			langPanel.add(guessPanel);

			c.gridwidth = 1;
			c.gridx = 0;
			c.gridy = 0;
			c.insets = new Insets(5, 10, 5, 10);
			gridbag.setConstraints(langPanel, c);
			add(langPanel);

			
			// directories category
			JPanel directoriesPanel = new JPanel(new GridLayout(3, 1, 10, 10));
			directoriesPanel.setBorder(createTitledBorder("settings.DefaultDirectories"));

			// Directory for scripts
			label = rm.getJLabel("settings.DefaultScriptDirectory");
			scriptFileSelector = new FileSelector(label, rm.getPreference("DefaultScriptDir"), fileChooser);
			directoriesPanel.add(scriptFileSelector);

			// Directory for maps
			label = rm.getJLabel("settings.DefaultMapDirectory");
			mapFileSelector = new FileSelector(label, rm.getPreference("DefaultMapDir"), fileChooser);
			directoriesPanel.add(mapFileSelector);

			// Directory for snapshots 
			label = rm.getJLabel("settings.DefaultSnapshotDirectory");
			snapshotFileSelector = new FileSelector(label, rm.getPreference("DefaultSnapshotDir"), fileChooser);
			directoriesPanel.add(snapshotFileSelector);
			c.weightx = 1;
			c.gridx = 0;
			c.gridy = 1;
			c.insets = new Insets(5, 10, 5, 10);
			gridbag.setConstraints(directoriesPanel, c);
			add(directoriesPanel);

			checkForUpdates = new JCheckBox(rm.getLabel("settings.CheckForUpdates"), rm.getBooleanPreference("CheckForUpdates"));
			c.weightx = 1;
			c.gridx = 0;
			// GridBagLayout does not reserve space for the unused row 2.
			c.gridy = 3;
			c.insets = new Insets(5, 10, 5, 10);
			gridbag.setConstraints(checkForUpdates, c);
			add(checkForUpdates);

			languageBox.addItemListener(this);
			RLDBox.addItemListener(this);
		}

		/**
		 * Should the GUI be restarted?
		 * 
		 * @return true if GUI should restart
		 */
		
		public boolean needsRestart() {
			// A changed default directory also requires a restart, not only a language change.
			return needsRestart || scriptFileSelector.isValueChanged() || mapFileSelector.isValueChanged() || snapshotFileSelector.isValueChanged();
		}

		@Override
		public void actionPerformed(ActionEvent e) {}

		@Override
		public void itemStateChanged(ItemEvent e) {
			// Any item event on either language box sets the flag for good, even if the user
			// switches back to the original language.
			needsRestart = true;
		}
	}

	/**
	 * The settings tab for all view options.
	 *
	 */
	private class ViewTab extends JPanel implements SettingsTab, ItemListener {

		private JComboBox<String> robotHeadBox;
		private JComboBox<String> robotBodyBox;
		private JComboBox<String> skinBox;
		private RobotPanel robotPanel;
		private boolean needsRestart = false;

		/**
		 * Tab with which a user selects the robot head and body images and the skin of the program.
		 * 
		 */
		public ViewTab() {

			robotPanel = new RobotPanel();
			JPanel robotImgSelectPanel = new JPanel(new java.awt.BorderLayout());
			robotImgSelectPanel.add(robotPanel, BorderLayout.CENTER);
			robotImgSelectPanel.setBorder(createTitledBorder("settings.SelectRobotImages"));
			JPanel robotImgComboboxes = new JPanel(new FlowLayout(FlowLayout.CENTER));
			robotHeadBox = new JComboBox<>(rm.getRobotHeadImageNames());
			robotBodyBox = new JComboBox<>(rm.getRobotBodyImageNames());
			SearchableUtils.installSearchable(robotHeadBox);
			SearchableUtils.installSearchable(robotBodyBox);
			// The listeners are attached before the initial selection, so selecting the stored
			// names already loads them into the preview. If a name is not in the list, the
			// non-editable box keeps its current selection.
			robotHeadBox.addItemListener(this);
			robotBodyBox.addItemListener(this);
			String headPref = rm.getPreference("RobotHeadImageName");
			// When no head is stored, "Gray" is selected.
			robotHeadBox.setSelectedItem(headPref == null ? "Gray" : headPref);
			String bodyPref = rm.getPreference("RobotBodyImageName");
			robotBodyBox.setSelectedItem(bodyPref == null ? "Gray" : bodyPref);
			robotImgComboboxes.add(rm.getJLabel("settings.SelectRobotHead"));
			robotImgComboboxes.add(robotHeadBox);
			robotImgComboboxes.add(rm.getJLabel("settings.SelectRobotBody"));
			robotImgComboboxes.add(robotBodyBox);
			robotImgSelectPanel.add(robotImgComboboxes, BorderLayout.SOUTH);

			GridBagLayout gridbag = new GridBagLayout();
			GridBagConstraints c = new GridBagConstraints();
			setLayout(gridbag);
			c.fill = GridBagConstraints.HORIZONTAL;
			c.weightx = 1;
			c.gridwidth = 1;
			c.gridx = 0;
			c.gridy = 0;
			c.insets = new Insets(5, 10, 5, 10);
			gridbag.setConstraints(robotImgSelectPanel, c);
			add(robotImgSelectPanel);

			c.gridx = 0;
			c.gridy = 1;
			c.weightx = .5;

			JPanel skinPanel = new JPanel(new GridLayout(1, 2, 10, 10));
			skinPanel.add(rm.getJLabel("settings.SelectSkin"));
			File[] skinFolders = rm.getAvailableSkinFolders();
			String[] skinNames = new String[skinFolders.length];
			int skinIx = 0;
			
			for (int ix = 0; ix < skinFolders.length; ix++) {
				File skin = skinFolders[ix];
				if (skinFolders[ix].getName().equals(rm.getSkin().getSkinFolder().getName())) {
					skinIx = ix;
				}
				skinNames[ix] = skin.getName();
			}
			
			skinBox = new JComboBox<>(skinNames);
			SearchableUtils.installSearchable(skinBox);
			// The selection is made before the listener is added at the end of the constructor, so
			// it does not flag a restart. skinIx stays 0 when the current skin folder is not
			// listed. An empty folder list makes setSelectedIndex(0) throw
			// IllegalArgumentException.
			skinBox.setSelectedIndex(skinIx);
			skinPanel.add(skinBox);
			skinPanel.setBorder(createTitledBorder("settings.SelectSkinPanel"));
			gridbag.setConstraints(skinPanel, c);
			add(skinPanel);

			skinBox.addItemListener(this);

		}

	
		/**
		 * @throws IOException when saving the preferences fails 
		 */
		public void save() throws IOException {
			
			HashMap<String, String> properties = new HashMap<>();
			properties.put("Skin", skinBox.getSelectedItem().toString());
			properties.put("RobotHeadImageName", (String) robotHeadBox.getSelectedItem());
			properties.put("RobotBodyImageName", (String) robotBodyBox.getSelectedItem());
			rm.savePreferences(properties);
		}

		
		/**
		 * Determine if new skin was selected
		 * 
		 * @return true if GUI should restart
		 */
		public boolean needsRestart() {
			return needsRestart;
		}

		@Override
		public void itemStateChanged(ItemEvent e) {
			
			if (e.getSource() == robotHeadBox) {
				int selectedIndex = robotHeadBox.getSelectedIndex();
				
				// update the robot panel
				if (selectedIndex >= 0) {
					// Item events fire for deselection too, and a negative index means nothing is
					// selected. Each real change reloads the image through the resource manager,
					// so the preview shows it before OK.
					String name = (String) robotHeadBox.getSelectedItem();
					robotPanel.headImg = rm.setRobotHeadImage(name);
					robotPanel.repaint();
				}
			} else if (e.getSource() == robotBodyBox) {
				int selectedIndex = robotBodyBox.getSelectedIndex();
				
				// update the robot panel
				if (selectedIndex >= 0) {
					String name = (String) robotBodyBox.getSelectedItem();
					robotPanel.bodyImg = rm.setRobotBodyImage(name);
					// The shadow is fetched again after the new body is set, and only on a body
					// change.
					robotPanel.shadowImg = rm.getRobotShadowImage();
					robotPanel.repaint();
				}
			} else if (e.getSource() == skinBox) {
				needsRestart = true;
			}
		}

		private class RobotPanel extends JPanel {

			Image shadowImg;
			Image bodyImg;
			Image headImg;

			/**
			 * Create a robot panel showing the current robot images
			 * 
			 */
			public RobotPanel() {

				// Minimum, maximum and preferred sizes are all fixed at 210 so layouts keep the
				// preview at the size paintComponent assumes.
				Dimension d = new Dimension(210, 210);
				setMaximumSize(d);
				setMinimumSize(d);
				setPreferredSize(d);
				setSize(d);

				
				// Get the current robot images
				shadowImg = rm.getRobotShadowImage();
				bodyImg = rm.getRobotBodyImage();
				headImg = rm.getRobotHeadImage();

				
			}

			
			@Override
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				// This centers the 210-pixel drawing area; for example, a width of 400 gives x =
				// 95.
				int x = (this.getWidth() - 210) / 2;

				// draw the images on the robot panel
				if (shadowImg != null) {
					// The shadow is drawn first, offset by 10 pixels, so the body and then the
					// head paint over it.
					g.drawImage(shadowImg, x + 10, 10, this);
				}

				if (bodyImg != null) {
					g.drawImage(bodyImg, x, 0, this);
				}

				if (headImg != null) {
					g.drawImage(headImg, x, 0, this);
				}
			}
		}

	}

	/**
	 * The settings tab for the script editor options.
	 *
	 */
	private class EditorTab extends JPanel implements SettingsTab, ActionListener, ItemListener {

		private JComboBox<ColorTheme> themeBox;

		private ColorSelector bgColorSelector;
		private ColorSelector textColorSelector;

		// temporary color settings
		Color codeTextColor;
		Color codeBackgroundColor;
		
		private JCheckBox useRibbonCheckBox;
		private JCheckBox useSyntaxCheckBox;
		private boolean needsRestart = false;

		/**
		 * Tab with which a user picks a predefined color theme for the script panel or sets its text and background
		 * colors, and switches the ribbon and syntax highlighting on or off.
		 * 
		 */
		public EditorTab() {

			// The stored value is six hex digits without alpha, so OR-ing in 0xFF000000 makes the
			// color opaque; for example "333333" parses to 0x333333 and becomes 0xFF333333. A
			// missing or non-hex preference makes parseInt throw NumberFormatException out of the
			// constructor.
			this.codeTextColor = new Color(Integer.parseInt(rm.getPreference("ScriptTextColor"), 16) | 0xFF000000, false);
			this.codeBackgroundColor = new Color(Integer.parseInt(rm.getPreference("ScriptBackgroundColor"), 16) | 0xFF000000, false);
			GridBagLayout gridbag = new GridBagLayout();
			GridBagConstraints c = new GridBagConstraints();
			setLayout(gridbag);
			c.fill = GridBagConstraints.HORIZONTAL;
			c.weightx = .5;
			c.gridwidth = 1;
			c.gridx = 0;
			c.gridy = 0;
			c.insets = new Insets(5, 10, 5, 10);

			JPanel skinPanel = new JPanel(new GridLayout(1, 1, 10, 10));

			// setup themes
			ColorTheme[] themes = {null,
				new ColorTheme("Cool grey", new Color(0xCCCCCC), new Color(0x333333)),
				new ColorTheme("Robo Blue", new Color(0xA9DBFF),new Color(0x455D)),
				new ColorTheme("Deep Sea", new Color(0xA8BFFF), new Color(0x002B35)),
				new ColorTheme("Go Swedish", new Color(0xFFFF33), new Color(0x003399)),
				new ColorTheme("Pure Chocolate", new Color(0xFFFF99), new Color(0x543300)),
				new ColorTheme("Retro Console", new Color(0x99FF00), new Color(0x000000)),
				new ColorTheme("Sicilian Olive", new Color(0xDEF090), new Color(0x3C4900)),
				new ColorTheme("Sweet Cherry", new Color(0xFFCCCC), new Color(0xCC0033))};
			
			// Entry 0 of the themes array is null and stands for custom colors. The item listener
			// skips index 0, and picking a color by hand moves the box back to it.
			themeBox = new JComboBox<>(themes);
			SearchableUtils.installSearchable(themeBox);
			themeBox.addItemListener(this);

			JPanel colorPanel = new JPanel(new GridLayout(3, 2, 10, 10));
			colorPanel.setBorder(createTitledBorder("settings.ScriptPanel"));
			colorPanel.add(rm.getJLabel("settings.ColorTheme"));
			colorPanel.add(themeBox);
			colorPanel.add(rm.getJLabel("settings.ScriptTextColor"));
			textColorSelector = new ColorSelector(this, codeTextColor);
			colorPanel.add(textColorSelector);
			colorPanel.add(rm.getJLabel("settings.ScriptBackgroundColor"));
			bgColorSelector = new ColorSelector(this, codeBackgroundColor );
			colorPanel.add(bgColorSelector);
			gridbag.setConstraints(skinPanel, c);
			add(skinPanel);

			c.gridx = 0;
			c.gridy = 1;
			gridbag.setConstraints(colorPanel, c);
			add(colorPanel);

			useRibbonCheckBox = new JCheckBox(rm.getLabel("settings.UseRibbon"), rm.getBooleanPreference("UseRibbon"));
			useRibbonCheckBox.addActionListener(this);
			useRibbonCheckBox.setBorder(BorderFactory.createEtchedBorder());
			c.gridx = 0;
			c.gridy = 2;
			gridbag.setConstraints(useRibbonCheckBox, c);
			add(useRibbonCheckBox);

			useSyntaxCheckBox = new JCheckBox(rm.getLabel("settings.UseSyntaxHighLighting"), rm.getBooleanPreference("UseSyntaxHighLighting"));
			useSyntaxCheckBox.setBorder(BorderFactory.createEtchedBorder());
			useSyntaxCheckBox.addActionListener(this);
			c.gridx = 0;
			c.gridy = 3;
			gridbag.setConstraints(useSyntaxCheckBox, c);
			add(useSyntaxCheckBox);
		}

		
		@Override
		public void actionPerformed(ActionEvent e) {
	
			Object src = e.getSource();
			if (src == textColorSelector.getChooseButton()) {
				this.codeTextColor = textColorSelector.getCurrentColor();
				if ( themeBox.getSelectedIndex() != 0) {
					themeBox.setSelectedIndex(0);
				}
			} else if (src == bgColorSelector.getChooseButton()) {
				this.codeBackgroundColor = bgColorSelector.getCurrentColor();
				// Unlike the text color branch, this resets the theme box without first checking
				// its index.
				themeBox.setSelectedIndex(0);
			} else if (src == useRibbonCheckBox || src == useSyntaxCheckBox) {
				// Toggling either check box flags a restart even if it ends up back in its
				// original state.
				needsRestart = true;
			}
		}

		/**
		 * @throws IOException when saving the preferences fails
		 */
		public void save() throws IOException {
			
			HashMap<String, String> properties = new HashMap<>();
			// getRGB returns ARGB, so an opaque color gives eight hex digits and substring(2, 8)
			// drops the alpha pair; for example 0xFF333333 becomes "FF333333" and then "333333".
			// This is the format the constructor parses back.
			properties.put("ScriptTextColor", Integer.toHexString(codeTextColor.getRGB()).toUpperCase().substring(2, 8));
			properties.put("ScriptBackgroundColor", Integer.toHexString(codeBackgroundColor.getRGB()).toUpperCase().substring(2, 8));
			properties.put("UseRibbon", Boolean.toString(useRibbonCheckBox.isSelected()));
			properties.put("UseSyntaxHighLighting", Boolean.toString(useSyntaxCheckBox.isSelected()));
			rm.savePreferences(properties);
		}

		
		/**
		 * Determine if the ribbon or syntax highlighting setting was changed
		 * 
		 * @return true if GUI should restart
		 */
		public boolean needsRestart() {
			return needsRestart;
		}

		@Override
		public void itemStateChanged(ItemEvent e) {
			
			// Index 0 holds the null entry, so skipping it avoids casting and dereferencing null.
			// Selecting that entry leaves the current colors unchanged.
			if (e.getSource() == themeBox && themeBox.getSelectedIndex() != 0) {
				ColorTheme ct = (ColorTheme) themeBox.getSelectedItem();
				this.codeTextColor = ct.fg;
				textColorSelector.setCurrentColor(codeTextColor);
				this.codeBackgroundColor = ct.bg;
				bgColorSelector.setCurrentColor(codeBackgroundColor);
			}
		}

		/**
		 * A color theme. The name is typically shown in the combo box. The \textbf{fg} color is shown as text on the \textbf{bg} colored
		 * background.
		 */
		private class ColorTheme {

			String name;
			Color fg;
			Color bg;

			public ColorTheme(String name, Color fg, Color bg) {
				this.name = name;
				this.fg = fg;
				this.bg = bg;
			}

			@Override
			public String toString() {
				return name;
			}
		}
	}

	

	/**
	 * The settings tab for the sound theme.
	 *
	 */
	
	private class SoundTab extends JPanel implements SettingsTab, ItemListener {
		
		private JComboBox<String> themeBox;
		private boolean needsRestart;

		/**
		 * Tab with which a user selects a sound theme or disables the sound theme.
		 * 
		 */
		public SoundTab() {
			
			GridBagLayout gridbag = new GridBagLayout();
			GridBagConstraints c = new GridBagConstraints();
			setLayout(gridbag);
			c.fill = GridBagConstraints.HORIZONTAL;
			c.weightx = .5;
			c.gridwidth = 1;
			c.gridx = 0;
			c.gridy = 0;
			c.insets = new Insets(5, 10, 5, 10);

			JPanel themePanel = new JPanel(new GridLayout(1, 2, 10, 10));
			themePanel.add(rm.getJLabel("settings.SelectSoundTheme"));
			File[] themeFolders = rm.getAvailableSoundThemeFolders();
			// "defaultTheme" is used when SfxTheme is not stored.
			String currentTheme = rm.getPreference("SfxTheme", "defaultTheme");
			int n = themeFolders.length;
			String[] themeNames = new String[n+1];
			// The extra last slot holds the localized "disable" entry. It is also the default when
			// the stored theme matches no folder.
			int themeIx = n;
			
			for (int ix = 0; ix < n; ix++) {
				File skin = themeFolders[ix];
				if (themeFolders[ix].getName().equals(currentTheme)) {
					themeIx = ix;
				}
				themeNames[ix] = skin.getName();
			}
			themeNames[n] = rm.getLabel("settings.DisableSoundTheme");
			themeBox = new JComboBox<>(themeNames);
			SearchableUtils.installSearchable(themeBox);
			themeBox.setSelectedIndex(themeIx);
			// The listener is added after the initial selection, so only user changes set
			// needsRestart.
			themeBox.addItemListener(this);
			themePanel.add(themeBox);
			themePanel.setBorder(createTitledBorder("settings.SoundThemePanel"));
			gridbag.setConstraints(themePanel, c);
			add(themePanel);



		}
		
		/**
		 * @throws IOException when saving the preferences fails 
		 */
		public void save() throws IOException {
			
			HashMap<String, String> properties = new HashMap<>();
			// The displayed text is stored, so choosing the disable entry saves the localized
			// label as SfxTheme.
			properties.put("SfxTheme", themeBox.getSelectedItem().toString());
			rm.savePreferences(properties);
		}
		
		/**
		 * Determine if new theme was selected
		 * 
		 * @return true if GUI should restart
		 */
		public boolean needsRestart() {
			return needsRestart;
		}

		@Override
		public void itemStateChanged(ItemEvent e) {

			needsRestart = true;
		}
	}

}
