package net.lanvomex.gui;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.Spring;
import javax.swing.SpringLayout;

/**
 * Form of labelled text fields, one row per name, for the options of an export template or a map
 * generator. Every type ("int", "text", "html") is edited as text.
 */
public class SpringForm extends JPanel {

    private static final long serialVersionUID = 1L;

    private final String[] names;
    private final JTextField[] fields;

    public SpringForm(String[] names, String[] labels, String[] defaults, String[] types) {
        super(new SpringLayout());
        this.names = names;
        fields = new JTextField[names.length];
        SpringLayout layout = (SpringLayout) getLayout();
        JLabel[] rowLabels = new JLabel[names.length];
        Spring labelWidth = Spring.constant(0);
        for (int i = 0; i < names.length; i++) {
            rowLabels[i] = new JLabel(labels[i].trim());
            fields[i] = new JTextField(defaults[i].trim(), 15);
            rowLabels[i].setLabelFor(fields[i]);
            add(rowLabels[i]);
            add(fields[i]);
            labelWidth = Spring.max(labelWidth, layout.getConstraints(rowLabels[i]).getWidth());
        }
        // Labels share one column as wide as the widest label; fields fill the rest of the row.
        Spring y = Spring.constant(5);
        Spring maxX = Spring.constant(0);
        for (int i = 0; i < names.length; i++) {
            SpringLayout.Constraints lc = layout.getConstraints(rowLabels[i]);
            SpringLayout.Constraints fc = layout.getConstraints(fields[i]);
            lc.setX(Spring.constant(5));
            lc.setWidth(labelWidth);
            fc.setX(Spring.sum(Spring.constant(10), lc.getConstraint(SpringLayout.EAST)));
            Spring rowHeight = Spring.max(lc.getHeight(), fc.getHeight());
            lc.setY(y);
            fc.setY(y);
            lc.setHeight(rowHeight);
            fc.setHeight(rowHeight);
            y = Spring.sum(y, Spring.sum(rowHeight, Spring.constant(5)));
            maxX = Spring.max(maxX, fc.getConstraint(SpringLayout.EAST));
        }
        SpringLayout.Constraints pc = layout.getConstraints(this);
        pc.setConstraint(SpringLayout.SOUTH, y);
        pc.setConstraint(SpringLayout.EAST, Spring.sum(maxX, Spring.constant(5)));
    }

    /**
     * Name to entered text, in row order.
     */
    public Map<String, String> getData() {
        Map<String, String> data = new LinkedHashMap<String, String>();
        for (int i = 0; i < names.length; i++) {
            data.put(names[i], fields[i].getText());
        }
        return data;
    }

    /**
     * The entered texts in row order.
     */
    public String[] getTexts() {
        String[] texts = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            texts[i] = fields[i].getText();
        }
        return texts;
    }
}
