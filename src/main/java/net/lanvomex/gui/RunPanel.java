/*
 * Builds the run panel: a row of controller-supplied run buttons and a speed slider above a
 * scrollable column of error and robot messages. The slider value is squared into a time-dilation
 * factor and sent to the controller's virtual machine on each change. Every shown message becomes
 * an HTML label placed at the next grid row, while a history list keeps the raw messages.
 * repaintMessages rebuilds all labels from that history when the colors change, and copy or cut,
 * offered in a popup menu, read it for the clipboard.
 */
package net.lanvomex.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.lanvomex.Controller;
import net.lanvomex.ResourceManager;
import net.lanvomex.script.compile.ParseException;
import net.lanvomex.script.runtime.RunMessage;
import net.lanvomex.util.ColorUtil;
import net.lanvomex.util.GuiUtil;
import net.lanvomex.util.ListStrings;

public class RunPanel extends JPanel implements ChangeListener, MouseListener {

	private ResourceManager rm = Controller.getInstance().getResourceManager();

	private GridBagLayout gridbag;
	private GridBagConstraints constraints;
	private JPanel messagesPanel;
	private JScrollPane scrollPane;
	private JSlider slider;
	/**
	 * Color of the speaker prefix, the channel average of foreground and background from
	 * setColorTheme; it is written into each label's HTML when the label is built.
	 */
	private Color messageTypeColor;

	/**
	 * History of shown messages in display order; repaintMessages rebuilds the labels from it and
	 * copy reads it.
	 */
	private LinkedList<RunMessage> messages = new LinkedList<RunMessage>();

	private JPopupMenu popupMenu;
	private CutAction cutAction;
	private CopyAction copyAction;

	/**
	 * The color theme is applied last because setColorTheme calls repaintMessages, which needs the
	 * messages panel, grid constraints and scroll pane made above. Both color preferences are
	 * parsed as base-16 integers; a value that is not hex makes Integer.parseInt throw and
	 * construction fail.
	 */
	public RunPanel() {

		setLayout(new BorderLayout());

		// Control panel
		JPanel controlPanel = new JPanel();
		controlPanel.setLayout(new BoxLayout(controlPanel, BoxLayout.X_AXIS));

		// Buttons
		Controller controller = Controller.getInstance();
		JButton execute = new JButton(controller.getExecuteAction());
		JButton step = new JButton(controller.getStepAction());
		JButton pause = new JButton(controller.getPauseAction());
		JButton stop = new JButton(controller.getStopAction());
		JButton toStart = new JButton(controller.getToStartAction());

		// Execute is drawn larger than the rest; step, pause and stop drop the text their actions
		// supplied, while toStart keeps it.
		toStart.setPreferredSize(new Dimension(48, 20));
		execute.setPreferredSize(new Dimension(80, 30));
		execute.setText("");
		step.setPreferredSize(new Dimension(48, 20));
		step.setText("");
		pause.setPreferredSize(new Dimension(48, 20));
		pause.setText("");
		stop.setPreferredSize(new Dimension(48, 20));
		stop.setText("");

		// Slider
		slider = new JSlider(1, 1000, controller.demo ? 100 : 150);
		slider.setSnapToTicks(false);
		slider.setPreferredSize(new Dimension(100, 35));
		slider.setFocusable(false);
		slider.setMajorTickSpacing(100);
		slider.addChangeListener(this);

		GuiUtil.makeScrollable(slider, 50, this);

		// Slider panel
		JPanel sliderPanel = new JPanel(new BorderLayout());
		sliderPanel.add(slider, "Center");
		sliderPanel.add(new JLabel("\t" + rm.getLabel("run.Speed")), "West");

		sliderPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		// Button orientation
		if (controller.isGuiLeftToRight()) {
			controlPanel.add(execute);
			controlPanel.add(step);
			controlPanel.add(pause);
			controlPanel.add(stop);
			controlPanel.add(toStart);
			controlPanel.add(sliderPanel);
		} else {
			controlPanel.add(sliderPanel);
			controlPanel.add(toStart);
			controlPanel.add(stop);
			controlPanel.add(pause);
			controlPanel.add(step);
			controlPanel.add(execute);
		}

		add(controlPanel, "North");

		// GridBagLayout stuff
		messagesPanel = new JPanel();
		gridbag = new GridBagLayout();
		constraints = new GridBagConstraints();
		messagesPanel.setLayout(gridbag);
		// Shared by every message label: fill NONE keeps labels at natural width, anchored to the
		// top corner on the reading side, and gridy tracks the next free row.
		constraints.fill = GridBagConstraints.NONE;

		if (controller.isGuiLeftToRight()) {
			constraints.anchor = GridBagConstraints.NORTHWEST;
		} else {
			constraints.anchor = GridBagConstraints.NORTHEAST;
		}

		constraints.weightx = .5;
		constraints.gridwidth = 1;
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.insets = new Insets(3, 10, 3, 10);		

		// Make background whitish blue
		messagesPanel.setBackground(new Color(209, 224, 233));

		// Actions
		cutAction = new CutAction(rm.getLabel("action.Cut"), rm.getIcon("cut"), rm.getLabel("action.CutDesc"), null);
		copyAction = new CopyAction(rm.getLabel("action.Copy"), rm.getIcon("copy"), rm.getLabel("action.CopyDesc"), null);

		popupMenu = new JPopupMenu();
		popupMenu.add(new JMenuItem(cutAction));
		popupMenu.add(new JMenuItem(copyAction));

		// Add mouse listener
		messagesPanel.addMouseListener(this);

		// JScrollPane stuff
		scrollPane = new JScrollPane(messagesPanel);
		scrollPane.getVerticalScrollBar().setUnitIncrement(10);

		// Add scrollPane
		add(scrollPane, "Center");

		// Margins
		Border margin = new EmptyBorder(10, 10, 10, 10);
		setBorder(margin);

		// Default colors
		setColorTheme(
			new Color(Integer.parseInt(rm.getPreference("ScriptBackgroundColor"), 16) | 0xff000000, false),
			new Color(Integer.parseInt(rm.getPreference("ScriptTextColor"), 16) | 0xff000000, false));
	}

	public void mouseClicked(MouseEvent e) {}
	/**
	 * A popup trigger comes on press on some platforms and on release on others, so both events
	 * are checked.
	 */
	public void mousePressed(MouseEvent e)  { maybeShowPopup(e); }
	public void mouseReleased(MouseEvent e) { maybeShowPopup(e); }
	private boolean maybeShowPopup(MouseEvent e) {
		if (e.isPopupTrigger()) {
			popupMenu.show(e.getComponent(), e.getX(), e.getY());
			return true;
		}
		return false;
	}
	public void mouseEntered(MouseEvent e) {}
	public void mouseExited(MouseEvent e) {}

	/**
	 * Sets the foreground color of the messages panel
	 * @param c new foreground color
	 */
	public void setForegroundColor(Color c) {
		messagesPanel.setForeground(c);
	}

	/**
	 * @return the foreground color of the messages panel
	 */
	public Color getForegroundColor() {
		return messagesPanel.getForeground();
	}

	/**
	 * Sets the background color of the messages panel
	 * @param c new background color
	 */
	public void setBackgroundColor(Color c) {
		messagesPanel.setBackground(c);
	}

	/**
	 * @return the background color of the messages panel
	 */
	public Color getBackgroundColor() {
		return messagesPanel.getBackground();
	}

	/**
	 * Sets the color-theme of the panel
	 * @param fg foreground color
	 * @param bg background color
	 */
	public void setColorTheme(Color fg, Color bg) {
		setForegroundColor(fg);
		setBackgroundColor(bg);

		// Channel-wise average: black text on white gives (127, 127, 127), a shade between the
		// two.
		messageTypeColor = new Color(
			(fg.getRed() + bg.getRed()) / 2,
			(fg.getGreen() + bg.getGreen()) / 2,
			(fg.getBlue() + bg.getBlue()) / 2);

		// Colors are embedded in each label's HTML, so every label is rebuilt from the history to
		// show the new theme.
		repaintMessages();
	}

	public void stateChanged(ChangeEvent e) {
		// Sent on each change of the slider value, including while it is being dragged.
		Controller.getInstance().getVirtualMachine().setTimeDilatation(getTimeDilatation());
	}

	public double getTimeDilatation() {
		// Squaring makes low settings change slowly: value 1 gives about 0.2, 500 gives 25.2 and
		// 1000 gives 100.2; the 0.2 offset keeps the result above zero.
		double fraction = ((double) slider.getValue()) / 1000;
		return (100 * fraction * fraction) + .2;
	}

	public RunMessage[] getMessages() {
		return messages.toArray(new RunMessage[messages.size()]);
	}

	public void setMessages(LinkedList<RunMessage> messages) {
		// Stores the given list itself; the panel is not redrawn until repaintMessages runs.
		this.messages = messages;
	}

	///// General messages /////

	public void showError(ParseException ex) {
		showError(ex.getMessage(), ex.getLineNumber(), true);
	}

	/**
	 * Shows an error message
	 * @param msg message to show
	 * @param line line-number to report
	 */
	public void showError(String msg, int line) {
		showError(msg, line, true);
	}

	/**
	 * Shows an error message
	 * @param msg message to show
	 * @param line line-number to report
	 * @param addToHist whether to add message to the messages-history
	 */
	public void showError(String msg, int line, boolean addToHist) {

		// repaintMessages passes false because it iterates over the history, and adding to it
		// there would change the list mid-loop.
		if (addToHist) {
			messages.add(new RunMessage(msg, true, line));
		}

		String linePrefix = rm.getLabel("robo.error.ErrorOnLine");

		// Pattern.LITERAL treats $LINE_NO$ as plain text, since $ is a regex anchor; the
		// replacement holds only digits and perhaps a minus sign, so the $ group syntax of
		// replaceAll is not triggered.
		Pattern pattern = Pattern.compile("$LINE_NO$", Pattern.LITERAL);
		Matcher matcher = pattern.matcher(linePrefix);
		linePrefix = matcher.replaceAll("" + line);

		msg = "<html><span style=\"color:red\">"+ linePrefix + "</span> : "
			+ "<span style=\"color:#" + ColorUtil.toHexString(getForegroundColor()) + "\">"
			+ msg + "</span></html>";

		Icon icon = rm.getIcon("compileError");
		JLabel jLabel = new JLabel(msg);

		jLabel.setIcon(icon);
		jLabel.setComponentOrientation(Controller.getInstance().getComponentOrientation());

		GuiUtil.makeLinkable(jLabel);

		gridbag.setConstraints(jLabel, constraints);
		messagesPanel.add(jLabel);
		messagesPanel.revalidate();

		// Scroll to the maximum so the newest entry comes into view.
		JScrollBar vert = scrollPane.getVerticalScrollBar();
		vert.setValue(vert.getMaximum());

		// Advance the row so the next label lands below this one; clearMessages and
		// repaintMessages reset it to 0.
		constraints.gridy++;
	}

	///// Robot's messages /////

	/**
	 * Shows a message of the robot
	 * @param msg message to show
	 */
	public void showMessage(String msg) {
		showMessage(msg, -1, true);
	}

	/**
	 * Shows a message of the robot
	 * @param msg message to show
	 * @param lineNumber line-number of statement that generated the message (< 1 for no line-number)
	 */
	public void showMessage(String msg, int lineNumber) {
		showMessage(msg, lineNumber, true);
	}

	/**
	 * Shows a message of the robot
	 * @param msg message to show
	 * @param lineNumber line-number of statement that generated the message (< 1 for no line-number)
	 * @param addToHist whether to add message to the messages-history
	 */
	public void showMessage(String msg, int lineNumber, boolean addToHist) {

		if (addToHist) {
			messages.add(new RunMessage(msg, false, lineNumber));
		}

		String robot = rm.getLabel("robo.message.RobotMessage");
		String htmlMsg = "<html><span style=\"color:#" + ColorUtil.toHexString(messageTypeColor) + "\">" + robot + ": </span>"
			+ "<span style=\"color:#" + ColorUtil.toHexString(getForegroundColor()) + "\">" + msg + "</span></html>";
		Icon icon = rm.getIcon("message");
		JLabel jLabel = new JLabel(htmlMsg);
		jLabel.setIcon(icon);
		jLabel.setComponentOrientation(Controller.getInstance().getComponentOrientation());

		// Only positive line numbers mark the script, and repaintMessages repeats this highlight
		// call for each stored message that has one.
		if (lineNumber > 0) {
			jLabel.setToolTipText("line " + lineNumber);
			Controller.getInstance().getScriptPanel().addWarningHighlight(lineNumber, msg);
		}

		GuiUtil.makeLinkable(jLabel);

		gridbag.setConstraints(jLabel, constraints);
		messagesPanel.add(jLabel);
		messagesPanel.revalidate();

		JScrollBar vert = scrollPane.getVerticalScrollBar();
		vert.setValue(vert.getMaximum());

		constraints.gridy++;
	}

	public void showMessage(String whoTalks, String msg) {
		showMessage(whoTalks, msg, -1, true);
	}

	/**
	 * Like the robot variant but with a caller-given speaker. The history keeps only the text and
	 * line, so after a repaint the entry shows with the robot prefix.
	 */
	private void showMessage(String whoTalks, String msg, int lineNumber, boolean addToHist) {

		if (addToHist) {
			messages.add(new RunMessage(msg, false, lineNumber));
		}

		String htmlMsg = "<html><span style=\"color:#" + ColorUtil.toHexString(messageTypeColor) + "\">" + whoTalks + ": </span>"
			+ "<span style=\"color:#" + ColorUtil.toHexString(getForegroundColor()) + "\">" + msg + "</span></html>";
		Icon icon = rm.getIcon("message");
		JLabel jLabel = new JLabel(htmlMsg);
		jLabel.setIcon(icon);
		jLabel.setComponentOrientation(Controller.getInstance().getComponentOrientation());

		if (lineNumber > 0) {
			jLabel.setToolTipText("line " + lineNumber);
			Controller.getInstance().getScriptPanel().addWarningHighlight(lineNumber, msg);
		}

		GuiUtil.makeLinkable(jLabel);

		gridbag.setConstraints(jLabel, constraints);
		messagesPanel.add(jLabel);
		messagesPanel.revalidate();

		JScrollBar vert = scrollPane.getVerticalScrollBar();
		vert.setValue(vert.getMaximum());

		constraints.gridy++;
	}

	/**
	 * hexColor is placed right after # for both speaker and text, so it must be hex digits without
	 * #; theme colors are not used here, and the history again keeps only text and line.
	 */
	public void showMessage(String whoTalks, String msg, int lineNumber, boolean addToHist, String hexColor) {

		if (addToHist) {
			messages.add(new RunMessage(msg, false, lineNumber));
		}

		String htmlMsg = "<html><span style=\"color:#" + hexColor + "\">" + whoTalks + ": </span>"
			+ "<span style=\"color:#" + hexColor + "\">" + msg + "</span></html>";
		Icon icon = rm.getIcon("message");
		JLabel jLabel = new JLabel(htmlMsg);
		jLabel.setIcon(icon);
		jLabel.setComponentOrientation(Controller.getInstance().getComponentOrientation());

		if (lineNumber > 0) {
			jLabel.setToolTipText("line " + lineNumber);
			Controller.getInstance().getScriptPanel().addWarningHighlight(lineNumber, msg);
		}

		GuiUtil.makeLinkable(jLabel);

		gridbag.setConstraints(jLabel, constraints);
		messagesPanel.add(jLabel);
		messagesPanel.revalidate();

		JScrollBar vert = scrollPane.getVerticalScrollBar();
		vert.setValue(vert.getMaximum());

		constraints.gridy++;
	}

	public void clearMessages() {
		messages.clear();
		// The row counter resets with the history, so new labels start at the top again.
		constraints.gridy = 0;
		messagesPanel.removeAll();
		messagesPanel.revalidate();
		messagesPanel.repaint();
	}


	public void repaintMessages() {
		// Unlike clearMessages, the history is kept and replayed: entries of type error go through
		// showError, all others through the robot form, each with addToHist false.
		constraints.gridy = 0;
		messagesPanel.removeAll();
		messagesPanel.revalidate();

		for (RunMessage msg : messages) {
			if ("error".equals(msg.getType())) {
				showError(msg.getMessage(), msg.getLine(), false);
			} else {
				showMessage(msg.getMessage(), msg.getLine(), false);
			}
		}
	}

	/**
	 * Cut the contents of the messages-panel
	 */
	public void cut() {
		// Copy runs first, since clearing would leave nothing to copy.
		copy();
		clearMessages();
	}

	/**
	 * Copy the contents of the messages-panel
	 */
	public void copy() {

		TextTransfer textTransfer = new TextTransfer();
		// The clipboard text is built from the history list rather than from the labels.
		textTransfer.setClipboardContents(ListStrings.toString(messages, "", "", "\n"));
	}

	/**
	 * Popup-menu action that calls the enclosing panel's cut; the constructor passes a null
	 * mnemonic.
	 */
	public class CutAction extends AbstractAction {

		public CutAction(String text, Icon icon, String desc, Integer mnemonic) {
			super(text, icon);
			putValue(SHORT_DESCRIPTION, desc);
			putValue(MNEMONIC_KEY, mnemonic);
		}

		public void actionPerformed(ActionEvent e) {
			cut();
		}

		public boolean isEnabled() {
			return super.isEnabled();
		}

		public void setEnabled(boolean newValue) {
			super.setEnabled(newValue);
		}
	}

	/**
	 * Popup-menu action that calls the enclosing panel's copy; the constructor passes a null
	 * mnemonic.
	 */
	public class CopyAction extends AbstractAction {

		public CopyAction(String text, Icon icon, String desc, Integer mnemonic) {
			super(text, icon);
			putValue(SHORT_DESCRIPTION, desc);
			putValue(MNEMONIC_KEY, mnemonic);
		}

		public void actionPerformed(ActionEvent e) {
			copy();
		}

		public boolean isEnabled() {
			return super.isEnabled();
		}

		public void setEnabled(boolean newValue) {
			super.setEnabled(newValue);
		}
	}
}
