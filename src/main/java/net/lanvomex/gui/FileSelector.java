/*
 * Combines a text field and a browse button for entering a file path, optionally preceded by a
 * fixed-width label; the sides swap when the Controller reports a right-to-left interface. The
 * browse button opens the supplied JFileChooser and, on approval, writes the chosen absolute path
 * into the field. getFile and getFileName read the field's current text, so typed and chosen paths
 * are handled alike.
 */
package net.lanvomex.gui;

import com.jidesoft.hints.FileIntelliHints;
import com.jidesoft.swing.SelectAllUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.lanvomex.Controller;
import net.lanvomex.ResourceManager;

public class FileSelector extends JPanel implements ActionListener {

    /**
     * This is resolved once when the class loads, so the Controller's ResourceManager must exist
     * before any FileSelector is created.
     */
    private static ResourceManager rm = Controller.getInstance().getResourceManager();

	private JFileChooser fileChooser;
	private JLabel label;
	private JTextField textField;
	private JButton browse;
	private File file;
	/**
	 * Set by any insert, remove or attribute change to the field's document, including paths
	 * filled in by browsing, and never cleared. The default text is given to the JTextField before
	 * the listener is attached, so it does not count as a change.
	 */
	private boolean valueChanged = false;

	public FileSelector(String label, String defaultFile, JFileChooser fileChooser) {
		this(new JLabel(label), defaultFile, fileChooser);
	}
	
	public FileSelector(JLabel label, String defaultFile, JFileChooser fileChooser) {
		this.label=label;
		// A fixed 100-pixel preferred width gives each label the same width whatever its text.
		this.label.setPreferredSize(new Dimension(100, 10));
		this.fileChooser=fileChooser;
		this.textField = new JTextField(defaultFile);
		SelectAllUtils.install(textField);
		textField.getDocument().addDocumentListener(new DocumentListener(){
			@Override
			public void insertUpdate(DocumentEvent e) {
				valueChanged = true;
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				valueChanged = true;
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				valueChanged = true;
			}
		});
		browse = new JButton(rm.getIcon("open"));
		browse.addActionListener(this);
    	setLayout(new BorderLayout(5,0));

        if (Controller.getInstance().isGuiLeftToRight()) {
	        add(label, BorderLayout.WEST);
	        add(textField, BorderLayout.CENTER);
	    	add(browse, BorderLayout.EAST);
	        
        } else {
	        add(label, BorderLayout.EAST);
	        textField.setAlignmentX(Component.RIGHT_ALIGNMENT);
	        add(textField, BorderLayout.CENTER);
	    	add(browse, BorderLayout.WEST);
            
        }

	}

	/**
	 * In this label-less variant the label stays null, and FileIntelliHints pops up matching files
	 * and folders at the caret as the user types, by name rather than full path. No document
	 * listener is attached here, so isValueChanged stays false for selectors built this way.
	 */
	public FileSelector(String defaultFile, JFileChooser fileChooser) {
		this.fileChooser=fileChooser;
		this.textField = new JTextField(defaultFile);
		SelectAllUtils.install(textField);
		final FileIntelliHints fileIntelliHints = new FileIntelliHints(textField);
		fileIntelliHints.setFolderOnly(false);
		fileIntelliHints.setFollowCaret(true);
		fileIntelliHints.setShowFullPath(false);
		browse = new JButton(rm.getIcon("open"));
		browse.addActionListener(this);
    	setLayout(new BorderLayout(5,0));
        if (Controller.getInstance().isGuiLeftToRight()) {
	        add(textField, BorderLayout.CENTER);
	    	add(browse, BorderLayout.EAST);
	        
        } else {
        	textField.setAlignmentX(Component.RIGHT_ALIGNMENT);
	        add(textField, BorderLayout.CENTER);
	    	add(browse, BorderLayout.WEST);
        }

	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// A cancelled or closed dialog leaves both the field and the stored file untouched.
		if (e.getSource()==browse) {
			int returnVal = fileChooser.showOpenDialog(this);
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				file=fileChooser.getSelectedFile();
				setFileName(file.getAbsolutePath());
			}
		}
	}

	public boolean isValueChanged() {
		return valueChanged;
	}

	public JButton getBrowse() {
		return browse;
	}

	public void setBrowse(JButton browse) {
		this.browse = browse;
	}

	/**
	 * The path is built from the field text, not from the file field, so a path typed after
	 * browsing takes effect.
	 */
	public File getFile() {
		return new File(textField.getText());
	}

	public String getFileName() {
		return textField.getText();
	}

	public void setFileName(String fileName) {
		textField.setText(fileName);
	}

	public void setFile(File file) {
		this.file = file;
	}

	public JLabel getLabel() {
		return label;
	}

	public void setLabel(JLabel label) {
		this.label = label;
	}

	public JFileChooser getFileChooser() {
		return fileChooser;
	}

	public void setFileChooser(JFileChooser fileChooser) {
		this.fileChooser = fileChooser;
	}

	public JTextField getTextField() {
		return textField;
	}

	public void setTextField(JTextField textField) {
		this.textField = textField;
	}
	
	
}
