/*
 * Shows the startup menu window: a header image, a column of buttons and a link label. Its texts
 * and commands come from a properties file that may be localized. Each button starts an external
 * command read from that file. main builds the frame on the calling thread, then on the event
 * thread installs a Substance look and feel, refreshes the component tree and shows the window.
 * Any startup failure ends the process through showError.
 */
package net.lanvomex;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import net.lanvomex.gui.ImageStretchPanel;
import net.lanvomex.util.CommandUtil;
import net.lanvomex.util.GuiUtil;
import net.lanvomex.util.collection.ArraysUtil;

public class Start extends JFrame {

    private ResourceBundle resourceBundle;
    private JRadioButton usbButton, pcButton;

    /**
     * Languages that have their own Start_<lang>.properties file.
     */
    private static String[] additionalLangs = {"nl"};

    public Start() {
        System.out.println("LanvoMex Startup menu");
        System.out.println(ApplicationInfo.VERSION_LONG);
        System.out.println("System.getProperty(\"os.name\") = " + System.getProperty("os.name"));


        Locale locale = Locale.getDefault();
        // Example: a Dutch default locale gives "_nl" and so app/misc/Start_nl.properties, while
        // German gives "" and app/misc/Start.properties.
        String lang =  ArraysUtil.contains(additionalLangs, locale.getLanguage()) ? "_" + locale.getLanguage() : "";

        // The path is relative to the working directory. If reading fails, showError already
        // exits, so the exit after it is not reached.
        try (FileReader reader = new FileReader("app/misc/Start"+lang+".properties")) {
            resourceBundle = new PropertyResourceBundle(reader);
        } catch (IOException e) {
            showError(e.getMessage());
            System.exit(1);
        }
        // nButtons must exist and parse as an int. Then for each i from 0 to n-1 the keys label,
        // description and exec with suffix i must exist, or getString throws
        // MissingResourceException.
        int n = Integer.parseInt(resourceBundle.getString("nButtons"));

        setTitle(resourceBundle.getString("title"));
        setSize(400, 500);
        setResizable(false);
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setIconImage(new ImageIcon("app/gfx/app/ico32.png").getImage());

        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());

        ImageStretchPanel header = new ImageStretchPanel("app/gfx/app/RoboStartHeader.png", false);
        contentPane.add(header, BorderLayout.NORTH);

        contentPane.setBackground(Color.white);

        JPanel buttonPanel = new JPanel();
        BoxLayout layout = new BoxLayout(buttonPanel, BoxLayout.PAGE_AXIS);
        buttonPanel.setLayout(layout);
        buttonPanel.setBackground(Color.WHITE);
        Dimension space = new Dimension(10, 15);
        buttonPanel.add(Box.createRigidArea(space));


        for (int i = 0; i < n; i++) {
            JButton button = new JButton();
            button.setText(resourceBundle.getString("label"+i));
            button.setToolTipText(resourceBundle.getString("description"+i));
            final String command = resourceBundle.getString("exec"+i);
            // The same minimum, maximum and preferred size keep BoxLayout from stretching the
            // button across the panel.
            Dimension size = new Dimension(300, 35);
            button.setMinimumSize(size);
            button.setMaximumSize(size);
            button.setPreferredSize(size);
            // 0.5 centers the button horizontally in the page-axis box.
            button.setAlignmentX(0.5f);
            button.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The whole command string is passed as a single array element.
                    CommandUtil.exec(new String[]{command});
                    System.out.println("command = " + command);
                }
            });
            buttonPanel.add(button);
            buttonPanel.add(Box.createRigidArea(space));
        }


        JLabel wwwLabel = new JLabel("<html><font color=\"#666666\"><a href=\"http://www.app-site.example\">app-site.example</a></font></html>");
        wwwLabel.setHorizontalAlignment(SwingConstants.CENTER);
        wwwLabel.setVerticalAlignment(SwingConstants.CENTER);
        wwwLabel.setBorder(BorderFactory.createEmptyBorder(5,0,5,0));
        GuiUtil.makeLinkable(wwwLabel);
        wwwLabel.setBackground(Color.WHITE);
        contentPane.add(wwwLabel, BorderLayout.SOUTH);

        // The scroll pane lets more buttons than fit in the fixed 400×500 frame still be reached.
        JScrollPane jScrollPane = new JScrollPane(buttonPanel);
        jScrollPane.setBorder(BorderFactory.createEmptyBorder());
        contentPane.add(jScrollPane, BorderLayout.CENTER);

        GuiUtil.center(this);


        // After a 500 ms pause on the event thread, which blocks other events for that time, the
        // frame is brought to the front. An interrupt only cuts the pause short.
        SwingUtilities.invokeLater(new Runnable() {	// on next event thread
            public void run() {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
                toFront();
            }
        });
    }


    public String getOptionOrDefault(String key, String defaultValue) {
        // Example: a key absent from the file returns defaultValue, while a present key returns
        // its text even if that text is empty.
        String val = resourceBundle.containsKey(key) ? resourceBundle.getString(key) : null;
        return val == null ? defaultValue : val;
    }

    public static void showError(String message) {
        // The title is passed literally as "common.Error". The process exits with status 1 once
        // the dialog is closed.
        JOptionPane.showMessageDialog(null, new JLabel(message), "common.Error", JOptionPane.ERROR_MESSAGE);
        System.exit(1);
    }


    public static void main( String[] args ) {
        // The frame is built here on the main thread, before any look and feel has been set.
        final Start start = new Start();


        SwingUtilities.invokeLater(new Runnable() {
            public void run() {

                try {
                    // If the Substance class is not on the classpath, showError ends the process.
                    UIManager.setLookAndFeel("org.pushingpixels.substance.api.skin.SubstanceGeminiLookAndFeel");
                } catch (Exception ulafe) {
                    showError(ulafe.getMessage());
                }

                JFrame.setDefaultLookAndFeelDecorated( true );
                JDialog.setDefaultLookAndFeelDecorated( true );


                start.setVisible(true);

                // The components were created under the earlier look and feel, so they are updated
                // to use the newly installed one.
                SwingUtilities.updateComponentTreeUI( start );
            }
        });

    }

}
