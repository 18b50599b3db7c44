/*
 * Builds a fixed-size information window with an icon banner at the top, three HTML tabs along the
 * bottom edge, and an OK button that disposes the frame. setContent assembles everything from the
 * shared Controller and its ResourceManager. Each tab body goes through createTab, which wraps an
 * HtmlPanel in a white scroll pane. The System tab's text is built once, at construction, from
 * system properties, resource-manager directories and controller flags. A new InfoFrame therefore
 * shows values current at the time it opens.
 */
package net.lanvomex.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

import net.lanvomex.Controller;
import net.lanvomex.ResourceManager;
import net.lanvomex.util.GuiUtil;
import net.lanvomex.util.ListStrings;

public class InfoFrame extends JFrame implements ActionListener {

    private JButton okButton;

    public InfoFrame() {
        // Runs before centering, because setContent fixes the 400 by 540 size that the centering
        // uses.
        setContent();
        GuiUtil.makeEscapable(this);
        GuiUtil.center(this);
        // The frame is shown directly from the constructor, with no invokeLater.
        setVisible(true);
    }

    private void setContent() {
        Controller controller = Controller.getInstance();

        ResourceManager rm = controller.getResourceManager();

        setTitle(rm.getLabel("info.InfoTitle"));
        setIconImage(rm.getApplicationImage("ico32"));
        setSize(400, 540);
        // Together with the fixed size, this keeps the banner and tabs laid out as built.
        setResizable(false);

        Container container = getContentPane();
        // Clears the content pane first, so another call rebuilds the window instead of adding a
        // second set of components.
        container.removeAll();
        container.setLayout(new BorderLayout());
        JLabel background = new JLabel(rm.getIcon("RoboInfo"));
        container.add(background, BorderLayout.NORTH);

        HashMap<String, Runnable> hyperlinkListeners = new HashMap<String, Runnable>();

        // Places the tabs at the bottom so they sit just above the button row.
        JTabbedPane tabs = new JTabbedPane(JTabbedPane.BOTTOM);
        // The tab titles are literal strings, not labels looked up from the ResourceManager as the
        // window title is.
        tabs
                .add("About",
                        createTab(
                                "<table border=\"0\" cellpadding=\"10\"> <tr><td>"
                                        + "    <h3>LanvoMex</h3>"
                                        + "    <ul>"
                                        + "        <li>Version 7.0</li>"
                                        + "        <li>Henk Dorrestein / Example Labs</li>"
                                        + "        <li>Copyright \u00a9 2005 - 2018</li>"
                                        + "        <li>http://www.robots.example</li>"
                                        + "    </ul>" + "</td></tr></table></body></html>", hyperlinkListeners

                ));
        tabs
                .add(
                        "Thanks",
                        createTab(
                                "<table border=\"0\" cellpadding=\"10\"> <tr><td>"
                                        + "    <h3>Thanks to</h3>"
                                        + "    <ul>"
                                        + "        <li>The LanvoMex translators: "
                                        + "        <table border=\"0\" cellpadding=\"3\">"
                                        + "        <tr><td><i>Arabic<i></td><td></td>    <td>Samira Quell</td></tr>"
                                        + "        <tr><td><i>Bengali<i></td><td></td>    <td>Tomas Verrin</td></tr>"
                                        + "        <tr><td><i>Bulgarian<i></td><td></td>    <td>Pavel Dresk</td></tr>"
                                        + "        <tr><td><i>Catalan<i></td><td></td>     <td>Marc Fenoll</td></tr>"
                                        + "        <tr><td><i>Chinese<i></td><td></td>     <td>Lianhu</td></tr>"
                                        + "        <tr><td><i>Czech<i></td><td></td>     <td>Otakar Brezny</td></tr>"
                                        + "        <tr><td><i>French<i></td><td></td>     <td>Lucien Varonne,<br>Basile Tourmel,<br>Gaston Pellerand</td></tr>"
                                        + "        <tr><td><i>German<i></td><td></td>     <td>Till Wendorf,<br>Uwe Brackel</td></tr>"
                                        + "        <tr><td><i>Greek<i></td><td></td>     <td>Stelios Markanis</td></tr>"
                                        + "        <tr><td><i>Hebrew<i></td><td></td>     <td>Noam Vered</td></tr>"
                                        + "        <tr><td><i>Hungarian<i></td><td></td>     <td>Gábor Ferencz, Imre Toldos</td></tr>"
                                        + "        <tr><td><i>Indonesian<i></td><td></td>     <td>Budi Santara</td></tr>"
                                        + "        <tr><td><i>Italian<i></td><td></td>     <td>Fabio Lenzari</td></tr>"
                                        + "        <tr><td><i>Japanese<i></td><td></td>     <td>Kenta Morikawa</td></tr>"
                                        + "        <tr><td><i>Korean<i></td><td></td>     <td>Minjae Sohn</td></tr>"
                                        + "        <tr><td><i>Polish<i></td><td></td>     <td>Agata Wolnicka</td></tr>"
                                        + "        <tr><td><i>Portuguese<i></td><td></td>     <td>Lucia Moreira Tavanes</td></tr>"
                                        + "        <tr><td><i>Russian<i></td><td></td>     <td>Ilya Serkov</td></tr>"
                                        + "        <tr><td><i>Slovak<i></td><td></td>     <td>Juraj Krenko,<br>Eva Hlavinova</td></tr>"
                                        + "        <tr><td><i>Slovenian<i></td><td></td>     <td>Rok Zelnik</td></tr>"
                                        + "        <tr><td><i>Spanish<i></td><td></td>     <td>Ignacio Paredo Luna,<br>Elena Soto Varga</td></tr>"
                                        + "        <tr><td><i>Swedish<i></td><td></td>     <td>Nils Berglind</td></tr>"
                                        + "        <tr><td><i>Thai<i></td><td></td>     <td>Somchai  Prateeprom</td></tr>"
                                        + "        <tr><td><i>Turkish<i></td><td></td>     <td>Emre Tosunlu,<br>Baran Yilmazer</td></tr>"
                                        + "        <tr><td><i>Ukrainian<i></td><td></td>     <td>Taras Melnyk</td></tr>"
                                        + "        </table>"
                                        + "            <li>Jelle Brandsma, for the online LanvoMex Map Editor. "
                                        + "            <li>Paul Kessel, Mark Lindqvist for the NQC compiler. "
                                        + "            <li>Dmitri Varlov for the Substance look and feel. "
                                        + "            <li>Tango Desktop team for most of the icons."
                                        + "            <li>Bram Hoekstra and Kevin Lau for the Mac OS startup script. "
                                        + "            <li>Ray Whitford for the MSI Installer. "
                                        + "            <li>Simon Ashby for some of the textures. "
                                        + "            <li>Owen Prescott for the Inno Setup compiler. "
                                        + "            <li>Tadeusz Lisicki for Launch4j. "
                                        + "            <li>Corey Fenwick for the Pong game (try 'pong' as script).             "
                                        + "        </ul>" + "</td></tr></table></body></html>"

                        ));
        tabs.add("System", createTab(
                "<table border=\"0\" cellpadding=\"10\"> <tr><td>" + "    <h3>System</h3>" + "    <ul>"
                        + "        <li><i>Installation dir</i> :<br>" + System.getProperty("user.dir") + File.separator
                        + "</li>" + "        <li><i>LanvoMex user dir</i> :<br>" + rm.getLanvoMexUserDir() + "</li>"
                        + "        <li><i>Available tools</i> :<br>"
                        + ListStrings.toString(new ListStrings.Transformer<File>() {
                            // Shows only the last path element of each tool directory, so a
                            // directory ending in tools/nqc is listed as nqc.
                            public String transform(File file) {
                                return file.getName();
                            }
                        }, ResourceManager.getToolDirs(), "", "", ", ") + "</li>" + "        <li><i>Options</i> : "
                        + (controller.isGuiLeftToRight() ? "" : "right-to-left ") + (controller.demo ? "demo " : "")
                        + (controller.web ? "web " : "") + (controller.local ? "local " : "") + "</li>"
                        + "        <li><i>Runtime</i> : " + System.getProperty("java.runtime.name") + "</li>"
                        + "        <li><i>Version</i> : " + System.getProperty("java.runtime.version") + "</li>"
                        + "        <li><i>Vendor</i> : " + System.getProperty("java.vm.vendor") + "</li>"
                        + "        <li><i>OS</i> : " + System.getProperty("os.name") + "</li>" + "        </ul>"
                        + "</td></tr></table></body></html>"

                ));
        // Removes the tab border so the white tab pages line up with the banner above.
        tabs.setBorder(null);

        container.add(tabs, BorderLayout.CENTER);

        okButton = new JButton(rm.getLabel("common.OK"));
        // With focus painting off, the default button look stays plain on the white background.
        okButton.setBackground(Color.white);
        okButton.addActionListener(this);
        okButton.setFocusPainted(false);
        // Right-aligned flow with 10-pixel gaps keeps the single button in the lower corner.
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 10));
        buttonPanel.add(okButton);
        container.add(buttonPanel, BorderLayout.SOUTH);

    }

    /**
     * Convenience form that passes a null map, so no link handlers are registered.
     */
    private JComponent createTab(String content) {
        return createTab(content, null);
    }

    /**
     * Registers each entry of a non-null map on the panel under its URL key, then wraps the panel
     * so long tabs scroll.
     */
    private JComponent createTab(String content, Map<String, Runnable> hyperlinkListeners) {
        HtmlPanel htmlPanel = new HtmlPanel(content);
        if (hyperlinkListeners != null) {
            for (String url : hyperlinkListeners.keySet()) {
                htmlPanel.addHyperlinkListener(url, hyperlinkListeners.get(url));
            }
        }
        htmlPanel.setBackground(Color.white);
        // Opaque panels and scroll pane keep the tab pages white instead of showing the
        // look-and-feel background.
        htmlPanel.setOpaque(true);
        JScrollPane scrollPane = new JScrollPane(htmlPanel);
        scrollPane.setBorder(null);
        scrollPane.setBackground(Color.white);
        scrollPane.setOpaque(true);
        // Sets a 10-pixel unit increment for each mouse-wheel or arrow step on the vertical scroll
        // bar.
        scrollPane.getVerticalScrollBar().setUnitIncrement(10);
        return scrollPane;
    }

    public void actionPerformed(ActionEvent e) {

        if (e.getSource() == okButton) {
            // Disposes rather than hides, so each open builds a fresh frame and its System values
            // are read again.
            this.dispose();
        }
    }

}
