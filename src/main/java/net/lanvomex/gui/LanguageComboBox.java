package net.lanvomex.gui;

import java.awt.Component;
import java.util.Locale;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;

/**
 * Combo box of languages, each shown by its own name (e.g. "Nederlands"). The preselected language
 * is matched by language code, because the caller's Locale may carry no country or be missing
 * from the list; then the first entry is selected.
 */
public class LanguageComboBox extends JComboBox<Locale> {

    private static final long serialVersionUID = 1L;

    public LanguageComboBox(Locale[] locales, Locale selected) {
        super(locales);
        setRenderer(new DefaultListCellRenderer() {
            private static final long serialVersionUID = 1L;

            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                Object text = value instanceof Locale ? ((Locale) value).getDisplayLanguage((Locale) value) : value;
                return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
            }
        });
        int index = 0;
        for (int i = 0; i < locales.length; i++) {
            if (selected != null && locales[i].getLanguage().equals(selected.getLanguage())) {
                index = i;
                break;
            }
        }
        if (locales.length > 0) {
            setSelectedIndex(index);
        }
    }

    /**
     * The two-letter code of the selected language, or null for an empty list.
     */
    public String getSelectedLanguage() {
        Locale locale = (Locale) getSelectedItem();
        return locale == null ? null : locale.getLanguage();
    }
}
