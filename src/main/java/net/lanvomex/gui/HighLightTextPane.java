/*
 * A text pane that colors text by regular expressions instead of rendering HTML. It registers an
 * editor kit for "text/html" whose view factory creates a PlainView subclass for each element.
 * That view runs every PatternStyle over each drawn range and paints the matched spans in their
 * colors, and all other text in the default style's color. When matches overlap, styles earlier in
 * the list take precedence.
 */
package net.lanvomex.gui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.PlainDocument;
import javax.swing.text.PlainView;
import javax.swing.text.Segment;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.Utilities;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTMLDocument;

public class HighLightTextPane extends BasicTextPane {

	ArrayList<PatternStyle> patternStyles;
	public PatternStyle defaultPatternStyle;
	private static final long serialVersionUID = 6270183148379328084L;

	public HighLightTextPane() {
		this(new ArrayList<PatternStyle>());
	}

	public HighLightTextPane(PatternStyle... patternStyles) {
		this(Arrays.asList(patternStyles));
	}

	public HighLightTextPane(Collection<PatternStyle> patternStyles) {
		super(new HTMLDocument());
		// The default style's pattern is never used for matching; only its color is read, for
		// unmatched text.
		setDefaultPatternStyle(new PatternStyle("", getForeground()));
		setPatternStyles(patternStyles);
		// Registered under "text/html" so that the following setContentType call selects this kit.
		setEditorKitForContentType("text/html",
				new HLEditorKit());
		setContentType("text/html");
		// Set after setContentType, whose kit brings a fresh document.
		getDocument().putProperty(DefaultEditorKit.EndOfLineStringProperty, "\n");
		getDocument().putProperty("i18n", Boolean.TRUE);
	}

	public ArrayList<PatternStyle> getPatternStyles() {
		return patternStyles;
	}

	public void setPatternStyles(Collection<PatternStyle> patternStyles) {
		this.patternStyles = new ArrayList<PatternStyle>(patternStyles);
	}

	public PatternStyle getDefaultPatternStyle() {
		return defaultPatternStyle;
	}

	public void setDefaultPatternStyle(PatternStyle defaultPatternStyle) {
		this.defaultPatternStyle = defaultPatternStyle;
	}

	public void setForeground(Color fg) {
		super.setForeground(fg);
		// The null check covers calls made before the constructor has assigned a default style.
		if (defaultPatternStyle != null) {
			defaultPatternStyle.color = fg;
		}
	}

	public class HLEditorKit extends StyledEditorKit {
		private static final long serialVersionUID = 2969169649596107757L;
		private ViewFactory hlViewFactory;

		public HLEditorKit() {
			hlViewFactory = new HLViewFactory();
		}

		public ViewFactory getViewFactory() {
			return hlViewFactory;
		}

		public String getContentType() {
			return "text/plain";
		}

	}

	public class HLViewFactory implements ViewFactory {
		public View create(Element element) {
			return new HLView(element);
		}

		public class HLView extends PlainView {

			public HLView(Element element) {
				super(element);
				// Sets a tab width of 4 on the shared document each time a view is created.
				getDocument().putProperty(PlainDocument.tabSizeAttribute, 4);
			}

			protected float drawUnselectedText(Graphics2D graphics, float x,
					float y, int startOffset, int endOffset)
					throws BadLocationException {
				Document doc = getDocument();
				String text = doc.getText(startOffset, endOffset - startOffset);

				// Marks characters already claimed by a match, so a later match overlapping any
				// claimed character is dropped whole.
				boolean[] done = new boolean[text.length()];

				Segment segment = getLineBuffer();

				// Both maps are keyed by match start; a TreeMap gives spans in left-to-right order
				// for painting.
				SortedMap<Integer, Integer> startMap = new TreeMap<Integer, Integer>();
				SortedMap<Integer, PatternStyle> styleMap = new TreeMap<Integer, PatternStyle>();

				// earlier styles win where matches overlap
				for (PatternStyle style : patternStyles) {
					Matcher matcher = style.pattern.matcher(text);
					while (matcher.find()) {
						if (!any(done, matcher.start(0), matcher.end())) {
							startMap.put(matcher.start(0), matcher.end());
							styleMap.put(matcher.start(0), style);
							fill(done, true, matcher.start(0), matcher.end());
						}

					}
				}

				// i is the end of the last painted span, relative to startOffset. Example: text "a
				// = 42" with a digit style gives the span 4..6; "a = " is drawn in the default
				// color, "42" in the style color, and i becomes 6, so nothing remains.
				int i = 0;
				graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
						RenderingHints.VALUE_ANTIALIAS_ON);

				for (Map.Entry<Integer, Integer> entry : startMap.entrySet()) {
					int start = entry.getKey();
					int end = entry.getValue();
					if (i < start) {
						graphics.setColor(defaultPatternStyle.color);
						doc.getText(startOffset + i, start - i, segment);
						// Passes the relative offset so that tabs expand to the correct columns.
						x = Utilities.drawTabbedText(segment, x, y, graphics, this, i);
					}

					PatternStyle style = styleMap.get(start);
					graphics.setColor(style.color);
					i = end;
					doc.getText(startOffset + start, i - start, segment);
					x = Utilities
							.drawTabbedText(segment, x, y, graphics, this, start);
				}
				if (i < text.length()) {
					graphics.setColor(defaultPatternStyle.color);
					doc.getText(startOffset + i, text.length() - i, segment);
					x = Utilities.drawTabbedText(segment, x, y, graphics, this, i);
				}
				return x;
			}

			protected float drawSelectedText(Graphics2D g, float x, float y,
					int p0, int p1) throws BadLocationException {
				return super.drawSelectedText(g, x, y, p0, p1);
			}

		}
	}

	/**
	 * Works on the half-open range [from, to), so from == to leaves the array unchanged.
	 */
	protected void fill(boolean[] flags, boolean value, int from, int to) {
		for (int i = from; i < to; i++) {
			flags[i] = value;
		}
	}

	/**
	 * Checks the half-open range [from, to); an empty range returns false.
	 */
	protected boolean any(boolean[] flags, int from, int to) {
		for (int i = from; i < to; i++) {
			if (flags[i]) {
				return true;
			}
		}
		return false;
	}

	public static class PatternStyle {

		protected Pattern pattern;
		protected Color color;

		public PatternStyle(Pattern pattern, Color color) {
			this.pattern = pattern;
			this.color = color;
		}

		public PatternStyle(String pattern, Color color) {
			this.pattern = Pattern.compile(pattern);
			this.color = color;
		}

		/**
		 * Equality and hashCode use only the pattern, not the color. Pattern does not override
		 * equals, so two styles are equal only when they share the same Pattern instance.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (!(o instanceof PatternStyle))
				return false;

			PatternStyle that = (PatternStyle) o;

			return (pattern != null ? pattern.equals(that.pattern)
					: that.pattern == null);
		}

		@Override
		public int hashCode() {
			return (pattern != null ? pattern.hashCode() : 0);
		}
	}

}
