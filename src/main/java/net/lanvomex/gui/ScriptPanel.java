package net.lanvomex.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;
import javax.swing.text.View;
import javax.swing.undo.UndoManager;

import net.lanvomex.Controller;
import net.lanvomex.ResourceManager;
import net.lanvomex.gui.HighLightTextPane.PatternStyle;
import net.lanvomex.script.compile.Value;
import net.lanvomex.script.runtime.VisualVM;

/**
 * The script editor: a HighLightTextPane in a scroll pane with a line-number gutter that holds the
 * breakpoints, the edit actions (undo and redo through the Controller's UndoManager, cut, copy,
 * paste, select all), line highlights for warnings, errors and the executed command, the frame
 * stack and heap of a running program, keyword highlighting in the current script language, and
 * the search used by FindFrame and ReplaceFrame. Line numbers are 1-based throughout.
 */
public class ScriptPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	/** RLD keys drawn as control words; every other command key is drawn in the command colour. */
	private static final String[] CONTROL_KEYS = {"Repeat", "RepeatWhile", "Procedure", "If", "Else", "Break",
			"Return", "End", "True", "False", "And", "Or", "Not"};
	private static final String[] COMMAND_KEYS = {"MoveForward", "MoveBackward", "MoveNorth", "MoveEast",
			"MoveWest", "MoveSouth", "RotateLeft", "RotateRight", "GoTo", "FrontIsClear", "FrontIsObstacle",
			"FrontIsBeacon", "FrontIsWhite", "FrontIsBlack", "LeftIsClear", "LeftIsObstacle", "LeftIsBeacon",
			"LeftIsWhite", "LeftIsBlack", "RightIsClear", "RightIsObstacle", "RightIsBeacon", "RightIsWhite",
			"RightIsBlack", "PaintWhite", "PaintBlack", "StopPainting", "GripperGet", "GripperPut", "GripperEat",
			"RandomBool", "ShowInt", "Plus", "VarAnd", "VarOr", "VarNot"};

	private final ResourceManager rm;
	private final HighLightTextPane textArea;
	private final JScrollPane scrollPane;
	private final LineNumberPanel lineNumberPanel;
	private final JLabel debugLabel;

	private final Action undoAction, redoAction, cutAction, copyAction, pasteAction, selectAllAction;

	private boolean modified = false;
	private Color textColor;

	private final Highlighter.HighlightPainter warningPainter = new LinePainter(new Color(255, 240, 120));
	private final Highlighter.HighlightPainter errorPainter = new LinePainter(new Color(255, 150, 150));
	private final Highlighter.HighlightPainter executedPainter = new LinePainter(new Color(160, 235, 160));
	private final List<Object> messageHighlights = new ArrayList<Object>();
	/** Warning and error texts by line, shown as the gutter's tooltip. */
	private final Map<Integer, String> lineMessages = new HashMap<Integer, String>();
	private Object executedHighlight;

	/** The last search, repeated by findNext(). */
	private Pattern searchPattern;

	/**
	 * @param showLineNumbers shows the line-number gutter; it is built either way, because the VM
	 *            asks it for breakpoints
	 */
	public ScriptPanel(boolean showLineNumbers) {
		super(new BorderLayout());
		rm = Controller.getInstance().getResourceManager();

		textArea = new HighLightTextPane();
		textArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 14));
		textColor = parseColor(rm.getPreference("ScriptTextColor"), Color.BLACK);
		textArea.setBackground(parseColor(rm.getPreference("ScriptBackgroundColor"), Color.WHITE));

		scrollPane = new JScrollPane(textArea);
		lineNumberPanel = new LineNumberPanel();
		if (showLineNumbers) {
			scrollPane.setRowHeaderView(lineNumberPanel);
		}
		add(scrollPane, BorderLayout.CENTER);

		debugLabel = new JLabel();
		debugLabel.setVisible(false);
		debugLabel.setFont(debugLabel.getFont().deriveFont(Font.PLAIN));
		debugLabel.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
		add(debugLabel, BorderLayout.SOUTH);

		undoAction = new EditAction("action.Undo", "undo") {
			public void actionPerformed(ActionEvent e) {
				if (getUndoManager().canUndo()) {
					getUndoManager().undo();
				}
				updateUndoState();
			}
		};
		redoAction = new EditAction("action.Redo", "redo") {
			public void actionPerformed(ActionEvent e) {
				if (getUndoManager().canRedo()) {
					getUndoManager().redo();
				}
				updateUndoState();
			}
		};
		cutAction = new EditAction("action.Cut", "cut") {
			public void actionPerformed(ActionEvent e) {
				textArea.cut();
			}
		};
		copyAction = new EditAction("action.Copy", "copy") {
			public void actionPerformed(ActionEvent e) {
				textArea.copy();
			}
		};
		pasteAction = new EditAction("action.Paste", "paste") {
			public void actionPerformed(ActionEvent e) {
				textArea.paste();
			}
		};
		selectAllAction = new EditAction("action.SelectAll", "selectAll") {
			public void actionPerformed(ActionEvent e) {
				textArea.requestFocusInWindow();
				textArea.selectAll();
			}
		};

		// HighLightTextPane's setContentType has replaced its first document by now, so the
		// listeners go onto the document that is actually edited.
		Document doc = textArea.getDocument();
		doc.addUndoableEditListener(getUndoManager());
		doc.addUndoableEditListener(e -> SwingUtilities.invokeLater(this::updateUndoState));
		doc.addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				changed();
			}

			public void removeUpdate(DocumentEvent e) {
				changed();
			}

			public void changedUpdate(DocumentEvent e) {
			}
		});
		textArea.addCaretListener(e -> {
			boolean selection = e.getDot() != e.getMark();
			cutAction.setEnabled(selection);
			copyAction.setEnabled(selection);
		});
		updateUndoState();
		updateHighLightPatterns();
	}

	/** An edit action labelled and drawn from the label bundle and the application icons. */
	private abstract class EditAction extends AbstractAction {
		private static final long serialVersionUID = 1L;

		EditAction(String labelKey, String iconKey) {
			super(rm.getLabel(labelKey), rm.getIcon(iconKey));
			putValue(Action.SHORT_DESCRIPTION, rm.getLabel(labelKey + "Desc"));
		}
	}

	private UndoManager getUndoManager() {
		return Controller.getInstance().getUndoManager();
	}

	private void updateUndoState() {
		undoAction.setEnabled(getUndoManager().canUndo());
		redoAction.setEnabled(getUndoManager().canRedo());
	}

	private void changed() {
		modified = true;
		lineNumberPanel.revalidate();
		lineNumberPanel.repaint();
	}

	private static Color parseColor(String hex, Color def) {
		try {
			return new Color(Integer.parseInt(hex, 16) | 0xff000000, false);
		} catch (Exception e) {
			return def;
		}
	}

	public Action getUndoAction() {
		return undoAction;
	}

	public Action getRedoAction() {
		return redoAction;
	}

	public Action getCutAction() {
		return cutAction;
	}

	public Action getCopyAction() {
		return copyAction;
	}

	public Action getPasteAction() {
		return pasteAction;
	}

	public Action getSelectAllAction() {
		return selectAllAction;
	}

	public BasicTextPane getTextArea() {
		return textArea;
	}

	public JScrollPane getScrollPane() {
		return scrollPane;
	}

	public LineNumberPanel getLineNumberPanel() {
		return lineNumberPanel;
	}

	public boolean isModified() {
		return modified;
	}

	public void setModified(boolean modified) {
		this.modified = modified;
	}

	/**
	 * The script with "\n" line ends, as the document holds it.
	 */
	public String getText() {
		Document doc = textArea.getDocument();
		try {
			return doc.getText(0, doc.getLength());
		} catch (BadLocationException e) {
			return textArea.getText();
		}
	}

	public void setText(String text) {
		textArea.setText(text);
		textArea.setCaretPosition(0);
	}

	/**
	 * An empty, unmodified script without highlights, breakpoints or undo history.
	 */
	public void reset() {
		setText("");
		clearHighlights();
		lineNumberPanel.breakpoints.clear();
		setFrameStack(null);
		setHeap(null);
		modified = false;
		getUndoManager().discardAllEdits();
		updateUndoState();
	}

	/** No editing while a program runs. */
	public void lock() {
		textArea.setEditable(false);
	}

	public void unlock() {
		textArea.setEditable(true);
		removeExecutedHighlight();
	}

	public void zoomIn() {
		Font f = textArea.getFont();
		textArea.setFont(f.deriveFont(f.getSize2D() + 2));
		lineNumberPanel.revalidate();
		lineNumberPanel.repaint();
	}

	public Color getTextColor() {
		return textColor;
	}

	public void setTextColor(Color color) {
		textColor = color;
		updateHighLightPatterns(color);
	}

	public void setBackgroundColor(Color color) {
		textArea.setBackground(color);
		// the comment colour lies between text and background
		updateHighLightPatterns(textColor);
	}

	public void updateHighLightPatterns() {
		updateHighLightPatterns(getTextColor());
	}

	/**
	 * Rebuilds the keyword colours from the current script language, derived from the given text
	 * colour. Comments win over keywords, so a keyword inside a comment stays comment-coloured.
	 */
	public void updateHighLightPatterns(Color base) {
		List<PatternStyle> styles = new ArrayList<PatternStyle>();
		if (rm.getBooleanPreference("UseSyntaxHighLighting")) {
			Color bg = textArea.getBackground();
			styles.add(new PatternStyle("#[^\n]*", new Color((base.getRed() + bg.getRed()) / 2,
					(base.getGreen() + bg.getGreen()) / 2, (base.getBlue() + bg.getBlue()) / 2)));
			addKeywordStyle(styles, CONTROL_KEYS, mix(new Color(0, 0, 200), base));
			addKeywordStyle(styles, COMMAND_KEYS, mix(new Color(0, 130, 0), base));
			styles.add(new PatternStyle("(?<![\\p{L}\\p{M}_\\d])\\d+(?![\\p{L}\\p{M}_\\d])", mix(new Color(200, 0, 0), base)));
		}
		textArea.setPatternStyles(styles);
		textArea.setForeground(base);
		textArea.setCaretColor(base);
		textArea.repaint();
	}

	/**
	 * One pattern for all keywords of a group, longest first so that e.g. a two-word keyword is
	 * not cut short by a shorter one. Keywords are matched as the compiler does: ignoring case,
	 * with no letter, mark or underscore touching either side.
	 */
	private void addKeywordStyle(List<PatternStyle> styles, String[] keys, Color color) {
		List<String> words = new ArrayList<String>();
		for (String key : keys) {
			try {
				String word = rm.getCommandName(key).trim();
				if (!word.isEmpty()) {
					words.add(word);
				}
			} catch (Exception e) {
				// a key missing even in English is not highlighted
			}
		}
		if (words.isEmpty()) {
			return;
		}
		words.sort((a, b) -> b.length() - a.length());
		StringBuilder sb = new StringBuilder();
		for (String word : words) {
			sb.append(sb.length() == 0 ? "" : "|").append(Pattern.quote(word));
		}
		styles.add(new PatternStyle(Pattern.compile("(?<![\\p{L}\\p{M}_])(?:" + sb + ")(?![\\p{L}\\p{M}_])",
				Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE), color));
	}

	/** Two parts hue and one part text colour, so the colours suit dark and light themes. */
	private static Color mix(Color hue, Color base) {
		return new Color((2 * hue.getRed() + base.getRed()) / 3, (2 * hue.getGreen() + base.getGreen()) / 3,
				(2 * hue.getBlue() + base.getBlue()) / 3);
	}

	// ----- line highlights -----

	/** Paints the whole width of the highlighted line, not only its text. */
	private static class LinePainter extends DefaultHighlighter.DefaultHighlightPainter {

		LinePainter(Color color) {
			super(color);
		}

		@Override
		public Shape paintLayer(Graphics g, int p0, int p1, Shape bounds, JTextComponent c, View view) {
			try {
				Rectangle r = c.modelToView2D(p0).getBounds();
				r.x = 0;
				r.width = c.getWidth();
				g.setColor(getColor());
				g.fillRect(r.x, r.y, r.width, r.height);
				return r;
			} catch (BadLocationException e) {
				return null;
			}
		}
	}

	private Element lineElement(int line) {
		Element root = textArea.getDocument().getDefaultRootElement();
		if (line < 1 || line > root.getElementCount()) {
			return null;
		}
		return root.getElement(line - 1);
	}

	private Object highlightLine(int line, Highlighter.HighlightPainter painter) {
		Element el = lineElement(line);
		if (el == null) {
			return null;
		}
		try {
			// up to the line's newline; LinePainter widens it to the whole row
			int end = Math.min(el.getEndOffset() - 1, textArea.getDocument().getLength());
			Object tag = textArea.getHighlighter().addHighlight(el.getStartOffset(), Math.max(end, el.getStartOffset()), painter);
			// the highlighter repaints only the text of the range, not the rest of the row
			textArea.repaint();
			return tag;
		} catch (BadLocationException e) {
			return null;
		}
	}

	public void addWarningHighlight(int line, String msg) {
		addMessageHighlight(line, msg, warningPainter);
	}

	public void addErrorHighlight(int line, String msg) {
		addMessageHighlight(line, msg, errorPainter);
	}

	private void addMessageHighlight(int line, String msg, Highlighter.HighlightPainter painter) {
		Object tag = highlightLine(line, painter);
		if (tag != null) {
			messageHighlights.add(tag);
			lineMessages.put(line, msg);
			lineNumberPanel.repaint();
		}
	}

	/** Marks the line of the command being run; only one line is marked at a time. */
	public void setExecutedLine(int line) {
		removeExecutedHighlight();
		executedHighlight = highlightLine(line, executedPainter);
	}

	private void removeExecutedHighlight() {
		if (executedHighlight != null) {
			textArea.getHighlighter().removeHighlight(executedHighlight);
			executedHighlight = null;
		}
	}

	public void clearHighlights() {
		for (Object tag : messageHighlights) {
			textArea.getHighlighter().removeHighlight(tag);
		}
		messageHighlights.clear();
		lineMessages.clear();
		removeExecutedHighlight();
		lineNumberPanel.repaint();
	}

	public void scrollToLine(int line) {
		Element el = lineElement(line);
		if (el != null) {
			scrollToOffset(el.getStartOffset());
		}
	}

	private void scrollToOffset(int offset) {
		try {
			Rectangle2D r = textArea.modelToView2D(offset);
			if (r != null) {
				textArea.scrollRectToVisible(r.getBounds());
			}
		} catch (BadLocationException e) {
			// the text was just removed, or is not shown yet
		}
	}

	// ----- debugger view -----

	private String frameText = "", heapText = "";

	/** Shows the call chain of a running program under the editor, e.g. "main > square". */
	public void setFrameStack(Stack<VisualVM.Frame> frames) {
		StringBuilder sb = new StringBuilder();
		if (frames != null) {
			for (VisualVM.Frame frame : frames) {
				sb.append(sb.length() == 0 ? "" : " > ").append(frame);
			}
		}
		frameText = sb.toString();
		updateDebugLabel();
	}

	/** Shows the variables of a running program under the editor, e.g. "x=3, y=4". */
	public void setHeap(HashMap<String, Value<Integer>> heap) {
		StringBuilder sb = new StringBuilder();
		if (heap != null) {
			String[] names = heap.keySet().toArray(new String[0]);
			Arrays.sort(names);
			for (String name : names) {
				// names starting with "!" or "_" are the compiler's own, hidden as in the status bar
				if (name.startsWith("!") || name.startsWith("_")) {
					continue;
				}
				Value<Integer> v = heap.get(name);
				sb.append(sb.length() == 0 ? "" : ", ").append(name).append('=').append(v == null ? null : v.getPrimitive());
			}
		}
		heapText = sb.toString();
		updateDebugLabel();
	}

	private void updateDebugLabel() {
		String text = frameText + (frameText.isEmpty() || heapText.isEmpty() ? "" : "   ") + heapText;
		debugLabel.setText(text);
		// shown only while a program runs, so the editor keeps the full height otherwise
		debugLabel.setVisible(!text.isEmpty());
	}

	// ----- search -----

	public void openSearchBar() {
		new FindFrame();
	}

	private static Pattern toPattern(String s, boolean regex, boolean caseSensitive, boolean wholeWords) {
		String p = regex ? s : Pattern.quote(s);
		if (wholeWords) {
			p = "\\b(?:" + p + ")\\b";
		}
		return Pattern.compile(p, caseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
	}

	public void find(String s, boolean regex, boolean caseSensitive, boolean wholeWords) {
		searchPattern = toPattern(s, regex, caseSensitive, wholeWords);
		search(textArea.getCaretPosition());
	}

	/** Repeats the last search after the current selection. */
	public void findNext() {
		if (searchPattern != null) {
			search(textArea.getSelectionEnd());
		}
	}

	public void findNext(String s, boolean regex, boolean caseSensitive, boolean wholeWords) {
		searchPattern = toPattern(s, regex, caseSensitive, wholeWords);
		findNext();
	}

	/**
	 * Selects the next match at or after from, wrapping to the top; without one nothing changes.
	 */
	private void search(int from) {
		String text = getText();
		Matcher m = searchPattern.matcher(text);
		if (m.find(Math.min(from, text.length())) || m.find(0)) {
			textArea.setCaretPosition(m.start());
			textArea.moveCaretPosition(m.end());
			scrollToOffset(m.start());
			textArea.getCaret().setSelectionVisible(true);
		}
	}

	/** Replaces the selection if it is a match, then selects the next match. */
	public void replace(String s, String replacement, boolean regex, boolean caseSensitive, boolean wholeWords) {
		searchPattern = toPattern(s, regex, caseSensitive, wholeWords);
		String selected = textArea.getSelectedText();
		if (selected != null) {
			Matcher m = searchPattern.matcher(selected);
			if (m.matches()) {
				textArea.replaceSelection(regex ? m.replaceFirst(replacement) : replacement);
			}
		}
		findNext();
	}

	public void replaceAll(String s, String replacement, boolean regex, boolean caseSensitive, boolean wholeWords) {
		searchPattern = toPattern(s, regex, caseSensitive, wholeWords);
		setText(searchPattern.matcher(getText()).replaceAll(regex ? replacement : Matcher.quoteReplacement(replacement)));
	}

	/**
	 * The gutter left of the editor: line numbers, breakpoints toggled by a click (red dots), and
	 * lines with a warning or error drawn in red with the message as tooltip.
	 */
	public class LineNumberPanel extends JComponent {

		private static final long serialVersionUID = 1L;

		private final Set<Integer> breakpoints = new HashSet<Integer>();

		LineNumberPanel() {
			setToolTipText("");
			addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					int line = lineAt(e.getY());
					if (!breakpoints.remove(line)) {
						breakpoints.add(line);
					}
					repaint();
				}
			});
		}

		public boolean containsBreakpoint(int line) {
			return breakpoints.contains(line);
		}

		private int lineAt(int y) {
			int offset = textArea.viewToModel2D(new Point(0, y));
			return textArea.getDocument().getDefaultRootElement().getElementIndex(Math.max(offset, 0)) + 1;
		}

		@Override
		public String getToolTipText(MouseEvent e) {
			return lineMessages.get(lineAt(e.getY()));
		}

		@Override
		public Dimension getPreferredSize() {
			FontMetrics fm = getFontMetrics(textArea.getFont());
			int lines = textArea.getDocument().getDefaultRootElement().getElementCount();
			int digits = Math.max(3, String.valueOf(lines).length());
			return new Dimension(fm.charWidth('0') * digits + 20, textArea.getPreferredSize().height);
		}

		@Override
		protected void paintComponent(Graphics g) {
			Rectangle clip = g.getClipBounds();
			g.setColor(new Color(235, 235, 235));
			g.fillRect(clip.x, clip.y, clip.width, clip.height);
			g.setFont(textArea.getFont());
			FontMetrics fm = g.getFontMetrics();
			Element root = textArea.getDocument().getDefaultRootElement();
			int first = lineAt(clip.y) - 1;
			int last = lineAt(clip.y + clip.height) - 1;
			for (int i = first; i <= last && i < root.getElementCount(); i++) {
				Rectangle2D r;
				try {
					r = textArea.modelToView2D(root.getElement(i).getStartOffset());
				} catch (BadLocationException e) {
					continue;
				}
				if (r == null) {
					continue;
				}
				int line = i + 1;
				int h = (int) r.getHeight();
				int y = (int) r.getY();
				if (breakpoints.contains(line)) {
					g.setColor(Color.RED);
					int d = Math.min(10, h - 2);
					g.fillOval(3, y + (h - d) / 2, d, d);
				}
				g.setColor(lineMessages.containsKey(line) ? Color.RED : Color.GRAY);
				String number = String.valueOf(line);
				g.drawString(number, getWidth() - 4 - fm.stringWidth(number), y + fm.getAscent());
			}
		}
	}
}
