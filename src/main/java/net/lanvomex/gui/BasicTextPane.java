package net.lanvomex.gui;

import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.StyledDocument;

/**
 * Text pane of the script editor with the JTextArea-like insert that the Insert code menu uses.
 * It never wraps lines, since HighLightTextPane draws each line as one plain-text row.
 */
public class BasicTextPane extends JTextPane {

	private static final long serialVersionUID = 1L;

	public BasicTextPane(StyledDocument doc) {
		super(doc);
	}

	/**
	 * Inserts text at a document offset, as JTextArea.insert does.
	 */
	public void insert(String text, int pos) {
		try {
			getDocument().insertString(pos, text, null);
		} catch (BadLocationException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	/**
	 * Lines wider than the view scroll horizontally instead of being squeezed.
	 */
	@Override
	public boolean getScrollableTracksViewportWidth() {
		return getParent() == null || getUI().getPreferredSize(this).width <= getParent().getSize().width;
	}
}
