/*
 * Shows a window for picking a map generator, filling in its options and generating a map. The top
 * row holds a combo box of generator names and an OK button, and this frame listens to both.
 * Picking an entry runs templateSelected, which rebuilds the SpringForm options and the
 * description for that generator. Pressing OK runs generate, which reads that form, builds a
 * specification string, and hands the resulting map to the controller's open-map action. One combo
 * index selects the name, the description and the generator, so those three arrays must stay in
 * the same order.
 */
package net.lanvomex.gui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.lanvomex.Controller;
import net.lanvomex.ResourceManager;
import net.lanvomex.util.GuiUtil;
import net.lanvomex.util.ListStrings;
import net.lanvomex.world.generator.MapGenerator;
import net.lanvomex.world.generator.MapGeneratorUtil;

public class GenerateMapFrame extends JFrame implements ActionListener {
    private JPanel page;
    private JButton generateButton;
    private JComboBox<String> generatorBox;
    private JPanel optionsPanel;
    private HtmlPanel infoPanel;
    /**
     * Descriptions in the same order as the combo entries and
     * MapGeneratorUtil.AVAILABLE_GENERATORS, indexed by the selected combo index.
     */
    private String[] descriptions;
    /**
     * Replaced on each selection in templateSelected; generate reads the user's values from
     * whichever form is current.
     */
    private SpringForm optionsForm;

    public GenerateMapFrame() {
        Controller controller = Controller.getInstance();

        ResourceManager rm = controller.getResourceManager();

        setTitle(rm.getLabel("generateMap.title"));
        setIconImage(rm.getApplicationImage("ico32"));
        Container pane = getContentPane();
        pane.setLayout(new BorderLayout(10, 10));
        page = new JPanel();
        page.setLayout(new BoxLayout(page, BoxLayout.PAGE_AXIS));
        int vSpace = 10;
        page.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        pane.add(page, BorderLayout.CENTER);

        generateButton = new JButton(rm.getLabel("common.OK"));
        generateButton.addActionListener(this);

        String[] names = rm.getMapGeneratorNames();
        descriptions = rm.getMapGeneratorDescriptions();

        generatorBox = new JComboBox<String>(names);
        generatorBox.addActionListener(this);
        JPanel topPanel = new JPanel(new BorderLayout(10, 10));
        // Caps the row's height at the button's preferred height, so the vertical BoxLayout cannot
        // stretch the row when the window grows.
        topPanel.setMaximumSize(new Dimension(Short.MAX_VALUE, (int) generateButton.getPreferredSize().getHeight()));
        topPanel.add(new JLabel(rm.getLabel("generateMap.selectType")), BorderLayout.WEST);
        topPanel.add(generatorBox, BorderLayout.CENTER);
        topPanel.add(generateButton, BorderLayout.EAST);
        page.add(topPanel);
        page.add(Box.createRigidArea(new Dimension(0, vSpace)));

        infoPanel = new HtmlPanel("");
        infoPanel.setBorder(BorderFactory.createEmptyBorder(5, 20, 20, 20));
        page.add(infoPanel);
        optionsPanel = new JPanel(new BorderLayout());
        // Starts with a zero maximum height; templateSelected raises it to the built form's
        // preferred height.
        optionsPanel.setMaximumSize(new Dimension(Short.MAX_VALUE, 0));
        page.add(optionsPanel);
        page.add(Box.createRigidArea(new Dimension(0, vSpace)));

        // Only fills the form when there is a generator; with no entries the selected index would
        // be -1.
        if (names.length != 0) {
            templateSelected();
        }

        GuiUtil.makeEscapable(this);
        // Closing only hides the frame, so the same instance and its current selection can be
        // shown again.
        setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                setVisible(true);
                // Runs on the event thread after construction, packing to the preferred sizes and
                // then centering on the packed size.
                pack();
                GuiUtil.center(GenerateMapFrame.this);
                toFront();
            }
        });
    }

    private void templateSelected() {
        int ix = generatorBox.getSelectedIndex();
        // Assumes the generator array is in the same order as the names from ResourceManager,
        // since one index serves both.
        net.lanvomex.world.generator.MapGenerator gen = MapGeneratorUtil.AVAILABLE_GENERATORS[ix];
        final String desc = descriptions[ix];

        try {

            // Called before the deferred Runnable, so an exception from getUserVars reaches the
            // catch below and the old form stays in place.
            final String[][] userVars = gen.getUserVars();
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    optionsPanel.removeAll();
                    // Passes the user-variable rows in the order 0, 2, 1, 3, as SpringForm's
                    // constructor expects them.
                    optionsForm = new SpringForm(userVars[0], userVars[2], userVars[1], userVars[3]);
                    optionsPanel.add(optionsForm, BorderLayout.NORTH);
                    optionsPanel.revalidate();
                    infoPanel.setContent("<html><i>" + desc + "</i></html>");
                    infoPanel.revalidate();
                    // Lifts the maximum height to fit the new form; without this the zero cap set
                    // in the constructor would hide it.
                    optionsPanel.setMaximumSize(new Dimension(Short.MAX_VALUE, (int) optionsPanel.getPreferredSize()
                            .getHeight()));
                    page.revalidate();
                    pack();
                }
            });

        } catch (Exception e) {
            System.err.println(e.getMessage());
        }
    }

    private void generate() {
        try {

            int ix = generatorBox.getSelectedIndex();
            net.lanvomex.world.generator.MapGenerator gen = MapGeneratorUtil.AVAILABLE_GENERATORS[ix];
            String[] data = optionsForm.getTexts();
            // Joins the form texts using the generator id plus "(" as prefix, ")" as suffix and
            // "," as separator, and gen.create receives that string.
            String specification = ListStrings.toString(data, gen.getID() + "(", ")", ",");
            String map = gen.create(specification);
            Controller.getInstance().getOpenMapAction().openMap(map);

        } catch (Exception e1) {
            // Any failure in reading, creating or opening is only printed, and the frame stays
            // open.
            e1.printStackTrace();
        }

    }

    public void actionPerformed(ActionEvent e) {

        if (e.getSource() == generatorBox) {
            templateSelected();
        } else if (e.getSource() == generateButton) {
            generate();
        }

    }

}
