/*
 * Provides a non-resizable, always-on-top search dialog that hands the search text and three
 * options to the script panel's find, or asks it for findNext. The search string and option states
 * are static, so each new dialog opens with the values left by the previous one. Every button
 * press first copies the checkbox states into those statics. Enter in the field clicks Find, and
 * Escape disposes the dialog.
 */
package net.lanvomex.gui;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.lanvomex.Controller;
import net.lanvomex.ResourceManager;
import net.lanvomex.util.GuiUtil;

public class FindFrame extends JFrame implements ActionListener, KeyListener {
	
	private JButton find, findNext, close;
	private JTextField searchField;
	/**
	 * This is shared across instances and updated only when Find runs, so text typed but never
	 * searched is not restored next time.
	 */
	private static String searchString = "";
	private JCheckBox useRegex, caseSensitive, wholeWordsOnly;
	/**
	 * Last checkbox states, stored on every button press, Close included, and used as the initial
	 * selections for the next dialog.
	 */
	private static boolean  useRegexValue = false,
							caseSensitiveValue = false,
							wholeWordsOnlyValue = false;
	
	public FindFrame() {
        ResourceManager rm = Controller.getInstance().getResourceManager();

		// sets title for the frame
		setTitle(rm.getLabel("find.FindTitle"));
		
		// prevent resizing
		setResizable(false);
		
		// always on top
		setAlwaysOnTop(true);
		
		// get the content pane
		Container contentPane = getContentPane();
		GridBagLayout cpGbl = new GridBagLayout();
		contentPane.setLayout(cpGbl);
		
		JPanel container = new JPanel();
		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		container.setLayout(gridbag);
		c.fill = GridBagConstraints.HORIZONTAL;
		// label for the field "text to find"
		JLabel ttf = new JLabel(rm.getLabel("find.TextToFind"), JLabel.RIGHT);
		c.weightx = 0.5;
		c.gridwidth = 1;
		c.gridx=0;
		c.gridy=0;
		// The constraints object is reused for every cell, so insets, width and position are reset
		// explicitly before each component is added.
		c.insets = new Insets(0, 0, 0, 10);
		gridbag.setConstraints(ttf, c);
		container.add(ttf);
		//field where you type the text to find
		searchField = new JTextField(searchString, 20);
		c.gridwidth = 2;
		c.insets = new Insets(0, 0, 0, 0);
		c.gridx = 1;
		c.gridy = 0;
		gridbag.setConstraints(searchField, c);
		container.add(searchField);
		// Enter finds, Esc closes (keyReleased)
		searchField.addKeyListener(this);
		
		//checkboxes (regex, case-sensitive, whole words only)
		JPanel panel = new JPanel(new GridLayout(3, 1));
		useRegex = new JCheckBox(rm.getLabel("find.FindUseRegex"), useRegexValue);
		caseSensitive = new JCheckBox(rm.getLabel("find.FindCaseSensitive"), caseSensitiveValue);
		wholeWordsOnly = new JCheckBox(rm.getLabel("find.FindWholeWordsOnly"), wholeWordsOnlyValue);
		panel.add(wholeWordsOnly);
		panel.add(caseSensitive);
		panel.add(useRegex);
		panel.setBorder(BorderFactory.createTitledBorder(rm.getLabel("find.FindOptions")));
		c.gridx = 0;
		c.gridy = 1;
		// Spans all three columns, under both the label and the two-column search field.
		c.gridwidth = 3;
		c.insets = new Insets(20, 0, 20, 0);
		gridbag.setConstraints(panel, c);
		container.add(panel);
		
		// buttons
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
		find = new JButton(rm.getLabel("find.FindButton"));
		findNext = new JButton(rm.getLabel("find.FindNextButton"));
		close = new JButton(rm.getLabel("common.Close"));
		buttonPanel.add(close);
		buttonPanel.add(Box.createHorizontalGlue());
		buttonPanel.add(find);
		buttonPanel.add(findNext);
		c.gridx = 0;
		// Rows 2 and 3 hold nothing, so GridBagLayout collapses them and the buttons sit directly
		// under the options panel.
		c.gridy = 4;
		c.gridwidth = 3;
		c.insets = new Insets(0, 0, 0, 0);
		gridbag.setConstraints(buttonPanel, c);
		container.add(buttonPanel);
		
		// The same constraints, still three columns wide and filling horizontally, place the whole
		// container in the content pane with a 10-pixel margin.
		c.gridx = 0;
		c.gridy = 0;
		c.insets = new Insets(10, 10, 10, 10);
		cpGbl.setConstraints(container, c);
		contentPane.add(container);
		
		//adding listeners
		find.addActionListener(this);
		findNext.addActionListener(this);
		close.addActionListener(this);
		
		//make escapable
		GuiUtil.makeEscapable(this);

		pack();
		// Orientation is applied to the whole component tree after packing, so right-to-left
		// layouts are mirrored before the frame is centered and shown.
		applyComponentOrientation(Controller.getInstance().getComponentOrientation());
		GuiUtil.center(this);
		setVisible(true);
		
		// Focus is requested after setVisible, once the field is displayed and can take it.
		searchField.requestFocus();

	}

	@Override
	public void actionPerformed(ActionEvent e) {
		useRegexValue = useRegex.isSelected();
		caseSensitiveValue = caseSensitive.isSelected();
		wholeWordsOnlyValue = wholeWordsOnly.isSelected();
		if(e.getSource() == find)
			doFind();
		if(e.getSource() == findNext)
			Controller.getInstance().getScriptPanel().findNext();
		if(e.getSource() == close)
			dispose();
	}

	private void doFind() {
		searchString = searchField.getText();
		if(searchString != null)
			Controller.getInstance().getScriptPanel().find(searchString, useRegexValue, caseSensitiveValue, wholeWordsOnlyValue);
	}

	@Override
	public void keyPressed(KeyEvent e) {
	}

	@Override
	public void keyReleased(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_ENTER) {
			// Pressing Find takes the ticked options first, as the button does.
			find.doClick(0);
		} else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
			dispose();
		}
	}

	@Override
	public void keyTyped(KeyEvent e) {
	}

}
