/*
 * Translates script text between languages by swapping each keyword of one language's properties
 * bundle for the word under the same key in another, and shows this as a window with four tabs:
 * one pasted script, a folder of scripts, the HTML documentation, and image export of scripts. All
 * tabs share the two language combo boxes and read them only when their button is clicked. The
 * single-script buttons go through actionPerformed, while the other tabs use their own listeners
 * that call the static readString, translate and saveString helpers.
 */
package net.lanvomex;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import net.lanvomex.gui.ScriptPanel;
import net.lanvomex.util.DocTranslator;
import net.lanvomex.util.FileUtil;
import net.lanvomex.util.ListStrings;

/**
 * LanvoMex Script Translator Util
 * 
 */
public class Translator extends JFrame implements ActionListener
{
	
	/**
	 * inText and outText are the two panes of the single-script tab: Translate reads inText and
	 * writes outText, and Save and both converters act on outText only.
	 */
	private JTextArea inText;
	private JTextArea outText;
	private JButton translateButton;
	/**
	 * Both boxes list ResourceManager.supportedLocales, and the code uses only the selected
	 * Locale's language code and display name.
	 */
	private JComboBox<Locale> inLang;
	private JComboBox<Locale> outLang;
	private JButton openScript;
	private JButton saveScript;
	private JButton tabs2spaces;
	private JButton spaces2tabs;
	
	/**
	 * The Open and Save buttons share one chooser, so each dialog opens in the folder the previous
	 * one left.
	 */
	private JFileChooser fileChooser;
	
	/**
	 * Builds the whole window and then shows it, so it must run on the Swing event thread, as main
	 * arranges.
	 */
	public Translator() throws HeadlessException
	{
		super();
		setTitle("ROBO Script Translator");
		setSize(800,600);
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		
		Container container = getContentPane();
		container.setLayout(new BorderLayout(10,10));

		JPanel fromToPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		inLang = new JComboBox<>(ResourceManager.supportedLocales);
		fromToPanel.add(new JLabel("from "));
		fromToPanel.add(inLang);
		outLang = new JComboBox<>(ResourceManager.supportedLocales);
		fromToPanel.add(new JLabel("   to "));
		fromToPanel.add(outLang);
		container.add(fromToPanel,BorderLayout.NORTH);
		
		JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.TOP);
		
		// Single Script Text tab panel
		JPanel tabPanel1 = createTranslateTextTab();
	
		
		// Single Dir tab panel
		JPanel tabPanel2 = createTranslateDirTab();
		
		// HTML documentation tab:
		JPanel tabPanel3 = createTranslateDocTab();
		
		// Script images export tab:
		JPanel tabPanel4 = createScriptImagesTab();

		tabbedPane.addTab("Single Script", tabPanel1);
		tabbedPane.addTab("Entire script folder", tabPanel2);
		tabbedPane.addTab("HTML Documentation", tabPanel3);
		tabbedPane.addTab("Export script images", tabPanel4);

		container.add(tabbedPane);
		
		fileChooser = new JFileChooser();
		
		// The window is shown last, after every tab and the chooser exist.
		setVisible(true);
	}

	/**
	 * Builds the tab that draws each script of a folder with the application's ScriptPanel and
	 * saves one snapshot image per script.
	 */
	private JPanel createScriptImagesTab()
	{
		JPanel tabPanel4 = new JPanel(new BorderLayout(10,10));		
		JPanel exportScriptIm = new JPanel(new FlowLayout());
		exportScriptIm.add(new JLabel("Source script dir"));
		final JTextField srcExpField = new JTextField(15);
		exportScriptIm.add(srcExpField);
		exportScriptIm.add(new JLabel("   Destination image dir"));
		final JTextField dstImField = new JTextField(15);
		exportScriptIm.add(dstImField);
		
		JButton exportScriptButton = new JButton("Yo!");
		exportScriptIm.add(exportScriptButton);
		final JTextArea scriptExportOut = new JTextArea();
		tabPanel4.add(exportScriptIm,BorderLayout.NORTH);
		JScrollPane jScrollPaneExp = new JScrollPane(scriptExportOut);
		jScrollPaneExp.setBorder(BorderFactory.createTitledBorder("Status"));
		tabPanel4.add(jScrollPaneExp, BorderLayout.CENTER);
		
		exportScriptButton.addActionListener(new ActionListener()
		{				
			@Override
			public void actionPerformed(ActionEvent e)
			{
			    // The source language is passed to the ResourceManager before the panel's
			    // highlight patterns are refreshed below.
			    Locale from = (Locale) inLang.getSelectedItem();
			    
	            final Controller ctr = Controller.getInstance();
	            ctr.getResourceManager().setRLD(from.getLanguage());
				
				// listFiles gives null when the path does not name a readable directory, and the
				// filter accepts any name ending in "robo", so both "x.robo" and "x.irobo" pass.
				File[] files = (new File(srcExpField.getText().trim())).listFiles(new FilenameFilter()
				{					
					@Override
					public boolean accept(File dir, String name)
					{
						return name.endsWith("robo");
					}
				});
				if (files == null)
				{
					scriptExportOut.append("No script folder " + srcExpField.getText().trim() + "\n");
					return;
				}
				
				// The shared ScriptPanel is moved into a frame that is never shown, since a Swing
				// component has only one parent, and pack() there sizes it with no scroll bars or
				// border around the text.
				ScriptPanel scriptPanel = ctr.getScriptPanel();
				scriptPanel.updateHighLightPatterns();
				scriptPanel.zoomIn();
				scriptPanel.getScrollPane().setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
				scriptPanel.getScrollPane().setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
				scriptPanel.setBorder(null);
				JFrame frame = new JFrame();
				frame.getContentPane().setLayout(new BorderLayout());
				frame.getContentPane().add(scriptPanel);
				frame.pack();
				
				
				Graphics gx = null;
				for (File src : files)
				{
					String txt = readString(src);
					scriptPanel.setText(txt);
					// The panel is painted once into a 1x1 scratch image before pack(), so it has
					// drawn the new text before its size is taken.
					scriptPanel.paint(new BufferedImage(1,1,BufferedImage.TYPE_INT_RGB).getGraphics());
					frame.pack();
					// The image has the packed panel's size, so a panel packed to 640x480 gives a
					// 640x480 RGB image.
					BufferedImage img = new BufferedImage(scriptPanel.getWidth(), scriptPanel.getHeight()
					    ,BufferedImage.TYPE_INT_RGB);
					gx = img.getGraphics();
					scriptPanel.paint(gx);
					try
					{
						// The image name is the full script name plus ".jpg", so "a.robo" becomes
						// "a.robo.jpg". An empty destination keeps the images beside their scripts.
						String dst = dstImField.getText().trim();
						File imfile = new File(dst.isEmpty() ? src.getParentFile() : new File(dst), src.getName() + ".jpg");
						ctr.getResourceManager().saveSnapShot(img, imfile);
						scriptExportOut.append("Saving " + imfile.getPath()+"\n");
					}
					catch (IOException e1)
					{
						// A failed save is reported in the status area, and the loop goes on with
						// the next script.
						scriptExportOut.append(e1.getMessage() + "\n");
					}
				}
				frame.dispose();
				scriptExportOut.append("[DONE!]\n");
			}
						
		});
		return tabPanel4;
	}

	/**
	 * Builds the tab that hands both languages to DocTranslator and runs it.
	 */
	private JPanel createTranslateDocTab()
	{
		JPanel tabPanel3 = new JPanel(new BorderLayout(10,10));
		JPanel transHtmlBar = new JPanel(new FlowLayout());
		JButton translateHDir = new JButton("Go!");
		final JTextArea htmlDirOut = new JTextArea();

		tabPanel3.add(transHtmlBar,BorderLayout.NORTH);
		JScrollPane hScrollPane = new JScrollPane(htmlDirOut);
		hScrollPane.setBorder(BorderFactory.createTitledBorder("Status"));
		tabPanel3.add(hScrollPane, BorderLayout.CENTER);
		
		translateHDir.addActionListener(new ActionListener()
		{				
			@Override
			public void actionPerformed(ActionEvent e)
			{
				String from = ((Locale)inLang.getSelectedItem()).getLanguage();
				String to = ((Locale)outLang.getSelectedItem()).getLanguage();
				htmlDirOut.setText(((Locale)inLang.getSelectedItem()).getDisplayLanguage() + " -> " + 
						((Locale)outLang.getSelectedItem()).getDisplayLanguage() + "\n");
				htmlDirOut.append("...see commmand line...\n");
				// DocTranslator takes its languages through static fields, so they are set before
				// its main runs. That main runs on the event thread, so the status text may not
				// repaint until it returns, and its progress goes to standard output.
				DocTranslator.sourceLang = from;
				DocTranslator.targetLang = to;
				DocTranslator.main(new String[0]);
				htmlDirOut.append("[DONE!]\n");
			}
						
		});
		transHtmlBar.add(translateHDir);
		return tabPanel3;
	}

	/**
	 * Builds the tab that translates every script of a source folder into a destination folder.
	 */
	private JPanel createTranslateDirTab()
	{
		JPanel tabPanel2 = new JPanel(new BorderLayout(10,10));
		JPanel transScriptBar = new JPanel(new FlowLayout());
		transScriptBar.add(new JLabel("Source script dir"));
		final JTextField srcField = new JTextField(15);
		transScriptBar.add(srcField);
		transScriptBar.add(new JLabel("   Destination script dir"));
		final JTextField dstField = new JTextField(15);
		transScriptBar.add(dstField);
		JButton translateDir = new JButton("Go!");
		final JTextArea scriptDirOut = new JTextArea();
		
		tabPanel2.add(transScriptBar,BorderLayout.NORTH);
		JScrollPane jScrollPane = new JScrollPane(scriptDirOut);
		jScrollPane.setBorder(BorderFactory.createTitledBorder("Status"));
		tabPanel2.add(jScrollPane, BorderLayout.CENTER);
		
		translateDir.addActionListener(new ActionListener()
		{				
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// The destination is not checked here, and any write failure from saveString is
				// reported for that file alone.
				File dstDir = new File(dstField.getText().trim());
				scriptDirOut.setText(((Locale)inLang.getSelectedItem()).getDisplayLanguage() + " -> " + 
						((Locale)outLang.getSelectedItem()).getDisplayLanguage() + "\n");
				File[] files = (new File(srcField.getText().trim())).listFiles(new FilenameFilter()
				{					
					@Override
					public boolean accept(File dir, String name)
					{
						return name.endsWith("robo");
					}
				});
				if (files == null)
				{
					scriptDirOut.append("No script folder " + srcField.getText().trim() + "\n");
					return;
				}
				for (int i = 0, filesLength = files.length; i < filesLength; i++)
				{
					File src = files[i];
					try
					{
						// Each script goes through the file-based translate, so both bundles are
						// read again for every file, and the output keeps the source name, so
						// "a/x.robo" is written as "x.robo" in the destination.
						String translation = translate(readString(src), ((Locale)inLang.getSelectedItem()).getLanguage(),
								((Locale)outLang.getSelectedItem()).getLanguage());
						saveString(translation, new File(dstDir, src.getName()));
						// The counter is 1-based, so the third of ten files shows "[3/10]".
						scriptDirOut.append("["+ (i+1) + "/" + filesLength +"] Translated: " + src.getName()+ "\n");
					}
					catch (IOException e1)
					{
						scriptDirOut.append(e1.getMessage() + "\n");
					}
				}
				scriptDirOut.append("[DONE!]\n");
			}
						
		});
		transScriptBar.add(translateDir);
		return tabPanel2;
	}
	
	
	/**
	 * Builds the tab with the source and target panes side by side and the buttons that all report
	 * to this frame's actionPerformed.
	 */
	private JPanel createTranslateTextTab()
	{
		JPanel tabPanel1 = new JPanel(new BorderLayout());
		JSplitPane texts = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		texts.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
		// The divider starts at 400 pixels, half of the 800-pixel window width.
		texts.setDividerLocation(400);
		inText = new JTextArea(1,40);
		JScrollPane inPane = new JScrollPane(inText);
		inPane.setBorder(BorderFactory.createTitledBorder("Source script"));
		texts.add(inPane,"left");
		outText = new JTextArea(1,40);
		JScrollPane outPane = new JScrollPane(outText);
		outPane.setBorder(BorderFactory.createTitledBorder("Target script"));
		texts.add(outPane,"right");
		tabPanel1.add(texts);
		
		
		
		JPanel convertPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		translateButton = new JButton("Translate");
		translateButton.setBackground(new Color(150,255,205));
		translateButton.addActionListener(this);
		convertPanel.add(translateButton);
		
		tabs2spaces = new JButton("tabs > spaces");
		tabs2spaces.addActionListener(this);
		spaces2tabs = new JButton("spaces > tabs");
		spaces2tabs.addActionListener(this);
		convertPanel.add(new JLabel("     convert"));
		convertPanel.add(tabs2spaces);
		convertPanel.add(spaces2tabs);
		

		openScript = new JButton("Open Script");
		openScript.addActionListener(this);
		saveScript = new JButton("Save Script");
		saveScript.addActionListener(this);
		JPanel southPanel = new JPanel(new BorderLayout());
		
		southPanel.add(openScript, BorderLayout.WEST);
		southPanel.add(saveScript, BorderLayout.EAST);
		southPanel.add(convertPanel, BorderLayout.CENTER);
		southPanel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
		tabPanel1.add(southPanel, BorderLayout.SOUTH);
		return tabPanel1;
	}
	
	
	
	/**
	 * Chooses the action by comparing the event source with the button fields.
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		Object source = e.getSource();
		if (source == translateButton)
		{
			String translation = null;
			try
			{
				translation = translate(inText.getText(),((Locale)inLang.getSelectedItem()).getLanguage(),
						((Locale)outLang.getSelectedItem()).getLanguage());
			}
			catch (IOException e1)
			{
				e1.printStackTrace();
				// The target text stays as it was, and the reason, such as a missing language file, is shown.
				JOptionPane.showMessageDialog(this, e1.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
				return;
			}
			outText.setText(translation);
		}
		else if (source == openScript)
		{
			int open = fileChooser.showOpenDialog(this);
			if (open != JFileChooser.APPROVE_OPTION)
				return;
			File file = fileChooser.getSelectedFile();
			try
			{
				BufferedReader reader;
				// ".irobo" files are read as UTF-8 and ".robo" files with the platform charset.
				// Any other extension throws, and that is only printed.
				if (file.getName().toLowerCase().endsWith(".irobo"))
					reader = new BufferedReader(new InputStreamReader(new FileInputStream(file),"UTF-8"));
				else if (file.getName().toLowerCase().endsWith(".robo"))
					reader = new BufferedReader(new FileReader(file));
				else
					throw new IOException("Unknown file extension.");
				StringBuilder lines = new StringBuilder();
				while (true)
				{
					String line = reader.readLine();
					if (line == null)
						break;
					// Each line gets "\n", so the loaded text ends with a newline even when the
					// file does not.
					lines.append(line).append("\n");
				}
				reader.close();
				inText.setText(lines.toString());
			}
			catch (IOException e1)
			{
				e1.printStackTrace();
			}		
		}
		else if (source == saveScript)
		{
			int returnVal = fileChooser.showSaveDialog(this);
		    if (returnVal == JFileChooser.APPROVE_OPTION)
		    {
		    	File file = fileChooser.getSelectedFile();
		    	// Save always writes ".irobo": "s.robo" or "s.ROBO" becomes "s.irobo", "s" becomes
		    	// "s.irobo", and "s.IROBO" is kept.
		    	if (file.getName().toLowerCase().endsWith(".robo"))
		    	{
		    		String fileName = file.getPath();
		    		file = new File(fileName.substring(0, fileName.length()-5) + ".irobo");
		    	}
		    	else if(!file.getName().toLowerCase().endsWith(".irobo"))
		    		file = new File(file.getPath() + ".irobo");
		    	
		    	// The target pane is saved, not the source.
		    	String text = outText.getText();
				try
				{
					saveString(text, file);
				}
				catch (IOException e1)
				{
					e1.printStackTrace();
				}
		    }
		}
		
		else if (source == tabs2spaces)
			outText.setText(outText.getText().replaceAll("\t", "    "));
		else if (source == spaces2tabs)
			outText.setText(outText.getText().replaceAll("    ", "\t"));
		
	}
	
	/**
	 * Writes text as UTF-8, replacing the target. Failures are thrown, so the folder tab can
	 * report them.
	 */
	public static void saveString(String text, File target) throws IOException
	{
		FileUtil.writeFile(target, text, "UTF-8");

	}

	/**
	 * Reads the whole file as UTF-8, whatever its extension, and ends every line with "\n". On an
	 * IOException it prints the trace and returns what was read so far, which is empty if the open
	 * failed.
	 */
	public static String readString(File source)
	{
        BufferedReader reader;
        StringBuilder lines = new StringBuilder();
        try
        {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(source),"UTF-8"));
            while (true)
            {
                String line = reader.readLine();
                if (line == null)
                    break;
                lines.append(line).append("\n");
            }
            reader.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return lines.toString();
	}

	/**
	 * Loads the bundle for each language code and passes both to the bundle overload, and
	 * try-with-resources closes both readers even if one bundle fails to load.
	 */
	public static String translate(String in, String from, String to) throws IOException
	{
		// The bundles are read from the application folder, as ResourceManager does. For example,
		// "en" loads misc/RLD_default_en.properties there. A missing file throws
		// FileNotFoundException, and the properties are read with the platform default charset.
		String base = ResourceManager.APP_DIR + "misc/RLD_default_";
		try (FileReader reader1 = new FileReader(base + from + ".properties");
				FileReader reader2 = new FileReader(base + to + ".properties"))
		{
			ResourceBundle lang1 = new PropertyResourceBundle(reader1);
			ResourceBundle lang2 = new PropertyResourceBundle(reader2);
			return translate(in, lang1, lang2);
		}
	}
	
	/**
	 * Replaces each source-bundle word with the target word of the same key, then copies the
	 * comment part of each line back from the input.
	 */
	public static String translate(String in, ResourceBundle from, ResourceBundle to)
	{
		String out = in;
		for (String key : from.keySet())
		{
			if (key == null || key.length() == 0)
				continue;
			String w1 = from.getString(key);
			// A key that the target bundle lacks leaves its word untranslated.
			if(!to.containsKey(key))
				continue;
			String w2 = to.getString(key);
			// The match ignores case and needs no letter, mark or underscore on either side, so
			// for "move" the text "Move(" matches but "remove" and "move_x" do not. The target
			// word is inserted as written, and the keys are applied one after another to the
			// running text, so a word produced by one key can be replaced again by a later key.
			Pattern p = Pattern.compile("(?i)(?<![\\p{L}\\p{M}_])"+Pattern.quote(w1)+"(?![\\p{L}\\p{M}_])", Pattern.MULTILINE);
			Matcher m = p.matcher(out);
			out  = m.replaceAll(w2);	
		}
		// add comments back (the limit -1 keeps trailing empty lines, so a final newline stays):
		String[] inLines = in.split("\n", -1), outLines = out.split("\n", -1);
		for (int i = 0; i < outLines.length; i++)
		{
			// Lines are paired by index. When both lines hold '#', everything from the first '#'
			// onward comes from the input, so "move 5 # move" translated to "gehe 5 # gehe" ends
			// as "gehe 5 # move".
			int inIx = inLines[i].indexOf('#');
			int outIx = outLines[i].indexOf('#');
			if (inIx >= 0 && outIx >= 0)
				outLines[i] = outLines[i].substring(0, outIx) + inLines[i].substring(inIx);
		}
		out = ListStrings.toString(outLines, "", "", "\n");
		return out;
	}
	
	/**
	 * Prints a short string before and after replacing every "noot" with "wim", so " ()noot()"
	 * prints as " ()wim()".
	 */
	public static void test()
	{
		String in = "aap\nnoot\n mies\n ()noot()";
		System.out.println("in = " + in);
		Matcher m = Pattern.compile("noot", Pattern.MULTILINE).matcher(in);
		in = m.replaceAll("wim");
		System.out.println("in = " + in);
	}
	

	/**
	 * LanvoMex is started with "-headless" first, because the tabs use Controller.getInstance()
	 * and ResourceManager.
	 */
	public static void main(String[] args)
	{
        LanvoMex.main(new String[] {"-headless"});
		// The window is built on the event thread, with Nimbus set first. Any failure there is
		// only printed.
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					UIManager.setLookAndFeel("javax.swing.plaf.nimbus.NimbusLookAndFeel");
					new Translator();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
		JFrame.setDefaultLookAndFeelDecorated(true);
		JDialog.setDefaultLookAndFeelDecorated(true);
	}
	
}
