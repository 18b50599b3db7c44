/*
 * Shows a small always-on-top find-and-replace window over the script and passes its requests to
 * the controller's script panel. The constructor lays out two text fields, three option check
 * boxes and four buttons, shows the frame at once and puts focus in the search field. Each button
 * press reaches actionPerformed, which stores the option states into static fields shared by every
 * instance. The find and replace presses also store the field texts there, so a newly opened frame
 * starts from the last values used even after this one is disposed.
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
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import net.lanvomex.Controller;
import net.lanvomex.ResourceManager;
import net.lanvomex.util.GuiUtil;

public class ReplaceFrame extends JFrame implements ActionListener, KeyListener {

    private JButton replace;
    private JButton replaceAll;
    private JButton findNext;
    private JButton close;
    private JTextField searchField;
    private JTextField replaceField;
    /**
     * Last texts read from the fields on a find or replace press; static so the next frame's
     * constructor seeds its fields with them.
     */
    private static String searchString = "";
    private static String replaceString = "";
    private JCheckBox useRegex;
    private JCheckBox caseSensitive;
    private JCheckBox wholeWordsOnly;

    /**
     * Option states saved on every button press, Close included, and used as the initial check box
     * states of the next frame.
     */
    private static boolean useRegexValue = false;
    private static boolean caseSensitiveValue = false;
    private static boolean wholeWordsOnlyValue = false;

    public ReplaceFrame() {

    	ResourceManager rm = Controller.getInstance().getResourceManager();

        setTitle(rm.getLabel("replace.ReplaceTitle"));
		setResizable(false);
        setAlwaysOnTop(true);

        Container contentPane = getContentPane();
        GridBagLayout contentPaneLayout = new GridBagLayout();
        contentPane.setLayout(contentPaneLayout);

        JPanel container = new JPanel();
        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        container.setLayout(gridbag);

        // Text to find
        constraints.fill = GridBagConstraints.HORIZONTAL;
        // The one constraints object is reused for every cell, so fill HORIZONTAL and weightx 0.5
        // set here carry over to all later components.
        JLabel textToFindLabel = new JLabel(rm.getLabel("find.TextToFind"), SwingConstants.RIGHT);
        constraints.weightx = .5;
        constraints.gridwidth = 1;
        constraints.gridx = 0;
        constraints.gridy = 0;
        // A right inset of 10 parts the right-aligned labels in column 0 from the fields; it still
        // applies to the second label in row 1.
        constraints.insets = new Insets(0, 0, 0, 10);
        gridbag.setConstraints(textToFindLabel, constraints);
        container.add(textToFindLabel);

        // Replace with
        JLabel replaceWithLabel = new JLabel(rm.getLabel("replace.ReplaceWith"), SwingConstants.RIGHT);
        constraints.gridx = 0;
        constraints.gridy = 1;
        gridbag.setConstraints(replaceWithLabel, constraints);
        container.add(replaceWithLabel);
        
        // Search field
        searchField = new JTextField(searchString, 20);
        // Fields span columns 1 and 2, the same columns the action buttons occupy below, with a
        // gap of 5 under each field.
        constraints.gridwidth = 2;
        constraints.insets = new Insets(0, 0, 5, 0);
        constraints.gridx = 1;
        constraints.gridy = 0;
        gridbag.setConstraints(searchField, constraints);
        container.add(searchField);

        // Replace field
        replaceField = new JTextField(replaceString, 20);
        constraints.gridx = 1;
        constraints.gridy = 1;
        gridbag.setConstraints(replaceField, constraints);
        container.add(replaceField);

        // Replace options
        JPanel panel = new JPanel(new GridLayout(3, 1));
        useRegex = new JCheckBox(rm.getLabel("find.FindUseRegex"), useRegexValue);
        caseSensitive = new JCheckBox(rm.getLabel("find.FindCaseSensitive"), caseSensitiveValue);
        wholeWordsOnly = new JCheckBox(rm.getLabel("find.FindWholeWordsOnly"), wholeWordsOnlyValue);

        panel.add(wholeWordsOnly);
        panel.add(caseSensitive);
        panel.add(useRegex);

        panel.setBorder(BorderFactory.createTitledBorder(rm.getLabel("replace.ReplaceOptions")));
        constraints.gridx = 0;
        constraints.gridy = 2;
        // The options panel spans all three columns in row 2, with 20 above and below.
        constraints.gridwidth = 3;
        constraints.insets = new Insets(20, 0, 20, 0);
        gridbag.setConstraints(panel, constraints);
        container.add(panel);

        // Close button
        close = new JButton(rm.getLabel("common.Close"));
        // Reset the insets and width that the options panel changed, so each button sits in a
        // single cell.
        constraints.insets = new Insets(0, 0, 0, 0);
        constraints.gridwidth = 1;
        constraints.gridx = 0;
        constraints.gridy = 5;
        gridbag.setConstraints(close, constraints);
        container.add(close);

        // Space-filling JLabel
        JLabel spacer = new JLabel();
        constraints.gridx = 1;
        constraints.gridy = 5;
        gridbag.setConstraints(spacer, constraints);
        container.add(spacer);

        // Find next button
        findNext = new JButton(rm.getLabel("find.FindNextButton"));
        constraints.gridx = 2;
        constraints.gridy = 3;
        gridbag.setConstraints(findNext, constraints);
        container.add(findNext);

        // Replace button
        replace = new JButton(rm.getLabel("replace.ReplaceButton"));
        constraints.gridx = 2;
        constraints.gridy = 4;
        gridbag.setConstraints(replace, constraints);
        container.add(replace);

        // Replace all button
        replaceAll = new JButton(rm.getLabel("replace.ReplaceAllButton"));
        constraints.gridx = 2;
        constraints.gridy = 5;
        gridbag.setConstraints(replaceAll, constraints);
        container.add(replaceAll);

        // Layout
        constraints.gridx = 0;
        // The inner panel is the only cell of the content pane; the reused constraints give it a
        // 10-pixel margin on every side.
        constraints.gridy = 0;
        constraints.insets = new Insets(10, 10, 10, 10);
        contentPaneLayout.setConstraints(container, constraints);
        contentPane.add(container);

        // Add actionListeners to buttons
        replace.addActionListener(this);
        findNext.addActionListener(this);
        replaceAll.addActionListener(this);
        close.addActionListener(this);

        // Make escapable
        GuiUtil.makeEscapable(this);

        // Pack, position and display
        pack();
        // Centering follows pack so it uses the packed size; the orientation then applies to every
        // child and mirrors the layout for right-to-left settings.
        GuiUtil.center(this);
        applyComponentOrientation(Controller.getInstance().getComponentOrientation());
        setVisible(true);

        // Requested after setVisible, once the frame is showing, so typing can start at once.
        searchField.requestFocus();

    }

    /**
     * All four buttons register this frame as listener. Check box states are saved first, whatever
     * the source, so even Close records them; each branch compares the source by identity, so at
     * most one runs.
     */
    public void actionPerformed(ActionEvent e) {

        useRegexValue = useRegex.isSelected();
        caseSensitiveValue = caseSensitive.isSelected();
        wholeWordsOnlyValue = wholeWordsOnly.isSelected();

    	// Find next
        if (e.getSource() == findNext) {

            // Both texts are saved for the next frame, though only the search text is passed on.
            searchString = searchField.getText();
            replaceString = replaceField.getText();

            // The call is skipped when either text is null; an empty string still goes through.
            if (searchString != null && replaceString != null) {
				Controller.getInstance().getScriptPanel().findNext(
					searchString, useRegexValue, caseSensitiveValue, wholeWordsOnlyValue);
			}
        }

        // Replace
        if (e.getSource() == replace) {

            searchString = searchField.getText();
            replaceString = replaceField.getText();

            if (searchString != null && replaceString != null) {
				Controller.getInstance().getScriptPanel().replace(
					searchString, replaceString, useRegexValue, caseSensitiveValue, wholeWordsOnlyValue);
			}
        }

        // Replace all
        if (e.getSource() == replaceAll) {

            searchString = searchField.getText();
            replaceString = replaceField.getText();

            if (searchString != null && replaceString != null) {
            	Controller.getInstance().getScriptPanel().replaceAll(searchString, replaceString, useRegexValue, caseSensitiveValue, wholeWordsOnlyValue);
			}
        }

        // Close
        if (e.getSource() == close) {
        	// The window is released, but the static fields keep the values for the next
        	// ReplaceFrame.
        	dispose();
        }
    }

    public void keyPressed(KeyEvent e) {
    }

    public void keyReleased(KeyEvent e) {
    }

    public void keyTyped(KeyEvent e) {
    }
}
