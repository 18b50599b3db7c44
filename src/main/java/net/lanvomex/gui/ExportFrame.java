/*
 * Lets the user pick an export template and fill in the options that template declares. It then
 * patches the editor's current script into the template, writes the result to a temporary file and
 * runs the template's post-processing commands, logging each step in an output area. The
 * constructor lays out the page and, when templates exist, loads the first one. Changing the combo
 * box reloads the option form through templateSelected, and pressing OK runs export. Both paths
 * re-read the selected template file and build a fresh RoboScriptExport. export also reads the
 * SpringForm that templateSelected last built, so a template must have been loaded before
 * exporting.
 */
package net.lanvomex.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import net.lanvomex.Controller;
import net.lanvomex.ResourceManager;
import net.lanvomex.script.transform.RoboScriptExport;
import net.lanvomex.util.CommandUtil;
import net.lanvomex.util.FileUtil;
import net.lanvomex.util.GuiUtil;
import net.lanvomex.util.collection.ArraysUtil;

public class ExportFrame extends JFrame implements ActionListener {
    private JPanel page;
    private JTextArea outputArea;
    private JButton exportButton;
    private JComboBox<File> templateBox;
    private JPanel optionsPanel;
    private HtmlPanel infoPanel;
    private JProgressBar progressBar;
    private DetailsPanel detailsPanel;
    /**
     * Foreground colors for the output area: neutral while a run is in progress, then success or
     * error once post-processing reports its exit value or an exception stops the run.
     */
    private Color errorTextColor = new Color(160, 59, 25);
    private Color successTextColor = new Color(58, 121, 60);
    private Color neutralTextColor = new Color(128, 128, 128);
    /**
     * Option form for the selected template; it is rebuilt on each template change and read by
     * export for the user's values.
     */
    private SpringForm optionsForm;

    public ExportFrame()
    {
        Controller controller = Controller.getInstance();
        ResourceManager rm = controller.getResourceManager();
        setTitle(rm.getLabel("export.ExportTitle"));
        setIconImage(rm.getApplicationImage("ico32"));

        Container pane = getContentPane();
        pane.setLayout(new BorderLayout(10, 10));

        page = new JPanel();
        page.setLayout(new BoxLayout(page, BoxLayout.PAGE_AXIS));
        int vSpace = 10;
        page.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        pane.add(page, BorderLayout.CENTER);

        exportButton = new JButton(rm.getLabel("common.OK"));
        exportButton.addActionListener(this);
        File[] templates = rm.getExportTemplates();
        templateBox = new JComboBox<>(templates);
        templateBox.addActionListener(this);
        JPanel topPanel = new JPanel(new BorderLayout(10, 10));
        // Capping the row height at the button's preferred height keeps the vertical BoxLayout
        // from stretching this row when the frame grows.
        topPanel.setMaximumSize(new Dimension(Short.MAX_VALUE, (int)exportButton.getPreferredSize().getHeight()));
        topPanel.add(new JLabel("Select target"), BorderLayout.WEST);
        topPanel.add(templateBox, BorderLayout.CENTER);
        topPanel.add(exportButton, BorderLayout.EAST);
        page.add(topPanel);
        page.add(Box.createRigidArea(new Dimension(0, vSpace)));

        infoPanel = new HtmlPanel("");
        infoPanel.setBorder(BorderFactory.createEmptyBorder(5, 20, 20, 20));
        page.add(infoPanel);

        optionsPanel = new JPanel(new BorderLayout());
        // A zero maximum height keeps the empty options area from taking space until
        // templateSelected adds a form and raises the cap to the form's height.
        optionsPanel.setMaximumSize(new Dimension(Short.MAX_VALUE, 0));
        page.add(optionsPanel);

        page.add(Box.createRigidArea(new Dimension(0, vSpace)));

        progressBar = new JProgressBar();
        // The bar starts idle; export switches it to indeterminate while it runs, and the end of a
        // run shows DONE or ERROR as its text.
        progressBar.setEnabled(false);
        progressBar.setStringPainted(false);
        page.add(progressBar);
        page.add(Box.createRigidArea(new Dimension(0, vSpace)));

        JPanel outputPanel = new JPanel(new BorderLayout());
        outputArea = new JTextArea(15, 40);
        outputArea.setFont(new Font("Monospaced", Font.PLAIN, 12));
        outputArea.setLineWrap(false);
        outputArea.setEditable(false);
        outputArea.setAutoscrolls(true);
        outputArea.setForeground(neutralTextColor);
        outputArea.setOpaque(true);
        outputArea.setMaximumSize(new Dimension(Short.MAX_VALUE, Short.MAX_VALUE));
        JScrollPane scrollPane = new JScrollPane(outputArea);
        scrollPane.setAutoscrolls(true);
        scrollPane.setMaximumSize(new Dimension(Short.MAX_VALUE, Short.MAX_VALUE));
        scrollPane.setBorder(BorderFactory.createTitledBorder("Output"));
        outputPanel.add(scrollPane, BorderLayout.CENTER);

        JButton copyButton = new JButton(rm.getLabel("action.Copy"));
        copyButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                TextTransfer textTransfer = new TextTransfer();
                textTransfer.setClipboardContents(outputArea.getText());
            }
        });
        JPanel copyBtnPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        copyBtnPanel.add(copyButton);
        outputPanel.add(copyBtnPanel, BorderLayout.SOUTH);

        // The output area and copy button sit inside a DetailsPanel, which export can open to show
        // the generated source.
        detailsPanel = new DetailsPanel(this, outputPanel);

        page.add(detailsPanel);

        // With no templates the combo box is empty and no form is built, so only a non-empty
        // template list triggers an initial load.
        if (templates.length != 0)
        {
            templateSelected();
        }

        GuiUtil.makeEscapable(this);
        setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
        // Showing, packing and centering are deferred to the event thread so they run after
        // construction finishes; pack comes before centering, so centering uses the packed size.
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                setVisible(true);
                pack();
                GuiUtil.center(ExportFrame.this);
                toFront();
            }
        });
    }

    /**
     * Clears the log and parses the selected template. Then, on the event thread, it replaces the
     * option form with one built from the template's user variables and shows the template's INFO
     * meta value. The file is read on the calling thread; a read failure is written to the output
     * area and leaves the previous form in place.
     */
    private void templateSelected()
    {
        outputArea.setText("");
        progressBar.setStringPainted(false);
        File file = (File)templateBox.getSelectedItem();
        try
        {
            ResourceManager resourceManager = Controller.getInstance().getResourceManager();
            String template = resourceManager.readFile(file);
            final RoboScriptExport exporter = new RoboScriptExport(template);
            final String[][] userVars = exporter.getUserVars();

            SwingUtilities.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    optionsPanel.removeAll();
                    // The user-variable rows are passed in the order 0, 2, 1, 3, so the row order
                    // from getUserVars differs from SpringForm's parameter order.
                    optionsForm = new SpringForm(userVars[0], userVars[2], userVars[1], userVars[3]);
                    optionsPanel.add(optionsForm, BorderLayout.NORTH);
                    optionsPanel.revalidate();

                    infoPanel.setContent("<html><i>" + exporter.getMetaValue("INFO") + "</i></html>");
                    infoPanel.revalidate();
                    // Once the form is in, the panel is capped at its preferred height so
                    // BoxLayout gives the spare space to the output section instead.
                    optionsPanel.setMaximumSize(new Dimension(Short.MAX_VALUE, (int)optionsPanel.getPreferredSize().getHeight()));
                    page.revalidate();
                    pack();
                }
            });
        }
        catch (IOException e1)
        {
            outputArea.append(e1.getMessage() + "\n");
        }
    }

    /**
     * Runs one export. It echoes the editor script, then patches it into the template, with
     * template defaults overridden by the user's options. It writes the result to a temporary
     * file, substitutes meta variables into the template's post-process commands and runs them.
     * The outcome shows in the progress bar text and the output color. Any exception thrown up to
     * and including the call that starts the commands stops the run and is shown as an error.
     */
    private void export()
    {
        try
        {
            // clear
            outputArea.setText("");
            outputArea.setForeground(neutralTextColor);
            progressBar.setStringPainted(false);

            // get PATCHTEMPLATE file
            final File templateFile = (File)templateBox.getSelectedItem();

            // set progress bar to indeterminate
            progressBar.setEnabled(true);
            progressBar.setIndeterminate(true);

            Controller controller = Controller.getInstance();

            // get RAW script
            String roboSrc = controller.getScriptPanel().getText();

            // get PATCHTEMPLATE content
            ResourceManager resourceManager = controller.getResourceManager();
            String template = resourceManager.readFile(templateFile);

            // instantiate exporter
            RoboScriptExport exporter = new RoboScriptExport(template);

            // show RAW script in outputArea
            outputArea.append("\n[ORIGINAL LANVOMEX SCRIPT...]\n");
            outputArea.append(roboSrc);
            outputArea.append("\n");

            // export RAW script including user options
            outputArea.append("\n[PATCHING...]\n");
            outputArea.append(templateFile.toString() + "\n");
            Map<String, String> vars = exporter.getVars();
            // Because putAll runs after getVars, a form value replaces a template default with the
            // same key.
            vars.putAll(optionsForm.getData());
            String patchedContent = exporter.export(roboSrc, template, vars);

            // The prefix is the text before the first dot and the extension the text after the
            // last. For example, arduino.sketch.ino gives prefix arduino and extension ino; a name
            // with no dot yields the whole name for both.
            String[] nameParts = templateFile.getName().split("\\.");
            String prefix = nameParts[0];
            String extension = nameParts[nameParts.length - 1];

            // write PATCHED file to temp dir
            File patchedFile;
            // A TARGET_NAME variable, from the template or the form, fixes the temporary file's
            // name; otherwise the name is built from the template's prefix and extension.
            if (vars.containsKey("TARGET_NAME"))
            {
                patchedFile = FileUtil.writeTmpFile(vars.get("TARGET_NAME") + "." + extension, patchedContent);
            }
            else
            {
                patchedFile = FileUtil.writeTmpFile(prefix, "." + extension, patchedContent);
            }

            // show PATCHED file in outputArea
            outputArea.append("\n[PATCHING DONE]\n");
            outputArea.append(patchedContent + "\n");
            outputArea.append("[PATCHED_FILE_FULL] : " + patchedFile.getCanonicalPath() + "\n");

            // add some general META vars
            vars.put("TEMPLATE_FILE", templateFile.getName());
            vars.put("TEMPLATE_FILE_FULL", templateFile.getCanonicalPath());
            vars.put("TEMPLATE_FILE_DIR", templateFile.getParent());
            vars.put("PATCHED_FILE", patchedFile.getName());
            vars.put("PATCHED_FILE_FULL", patchedFile.getCanonicalPath());
            vars.put("PATCHED_FILE_DIR", patchedFile.getParent());
            vars.put("LANVOMEX_DIR", System.getProperty("user.dir"));

            // execute POSTPROCESS commands
            String[] cms = exporter.getPostprocessCommands();
            // patch META Vars
            for (int i = 0; i < cms.length; i++)
            {
                cms[i] = RoboScriptExport.patchMetaVars(cms[i], vars);
            }
            System.out.println("cms = " + Arrays.toString(cms));
            outputArea.append("\n[POST PROCESSING...]\n");
            // The Runnable is the completion callback handed to CommandUtil.exec; it captures
            // patchedContent and cms, so those locals must stay effectively final.
            CommandUtil.exec(outputArea, cms, vars,
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            outputArea.append("\n[POST PROCESSING DONE]\n");
                            progressBar.setEnabled(false);
                            progressBar.setIndeterminate(false);
                            progressBar.setStringPainted(true);
                            // Only a positive last exit value counts as failure; zero and negative
                            // values take the success branch.
                            if (CommandUtil.getLastExitValue() > 0)
                            {
                                progressBar.setString("ERROR");
                                outputArea.setForeground(errorTextColor);
                            }
                            else
                            {
                                progressBar.setString("DONE");
                                outputArea.setForeground(successTextColor);

                                // If the command list contains the SHOW_GENERATED_SOURCE entry,
                                // the log is replaced by the patched content and the details
                                // section is opened to display it.
                                if (ArraysUtil.contains(cms, "SHOW_GENERATED_SOURCE"))
                                {
                                    detailsPanel.setDetailsVisible(true);
                                    outputArea.setText(patchedContent);
                                }
                            }
                        }
                    }
                    );
        }
        catch (Exception e)
        {
            outputArea.append("\n[STOPPED WITH ERRORS]\n");
            outputArea.append(e.getMessage() + "\n");
            outputArea.setForeground(errorTextColor);
            progressBar.setEnabled(false);
            progressBar.setIndeterminate(false);
            progressBar.setStringPainted(true);
            progressBar.setString("ERROR");
            e.printStackTrace();
        }
    }

    /**
     * Routes events by source: a combo box change reloads the template's options, and the OK
     * button starts an export.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == templateBox)
        {
            templateSelected();
        }
        else if (e.getSource() == exportButton)
        {
            export();
        }
    }
}
