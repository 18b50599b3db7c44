/*
 * Puts a right-aligned toggle button above a detail component that starts hidden. Each press of
 * the button, or each setDetailsVisible call that changes the state, flips the component's
 * visibility, swaps the button label between the open and close texts and repacks the parent frame
 * so it grows or shrinks to fit.
 */
package net.lanvomex.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class DetailsPanel extends JPanel implements ActionListener {
    private String openDetails;
    private String closeDetails;
    private JComponent detailComponent;
    private JFrame parentFrame;
    private JButton detailButton;

    public DetailsPanel(JFrame parentFrame, JComponent detailComponent) {
        // Uses the default labels "Details >>" while closed and "<< Details" while open.
        this(parentFrame, "Details >>", "<< Details", detailComponent);
    }

    public DetailsPanel(JFrame parentFrame, String openDetails, String closeDetails, JComponent detailComponent) {
        this.parentFrame = parentFrame;
        this.openDetails = openDetails;
        this.closeDetails = closeDetails;
        this.detailComponent = detailComponent;

        detailButton = new JButton(openDetails);
        detailButton.addActionListener(this);

        setLayout(new BorderLayout(10, 10));
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.add(detailButton);
        add(buttonPanel, BorderLayout.NORTH);
        add(detailComponent, BorderLayout.CENTER);

        // Hidden after being added, which matches the button starting with the openDetails label.
        detailComponent.setVisible(false);
    }

    /**
     * If open/close details-button is pressed.
     */
    public void actionPerformed(ActionEvent e) {
        // Only reacts to the detail button; the component's current visibility, not a stored flag,
        // decides which way the toggle goes.
        if (e.getSource() == detailButton) {
            if (detailComponent.isVisible()) {
                detailComponent.setVisible(false);
                detailButton.setText(openDetails);
                parentFrame.pack();
            } else {
                detailComponent.setVisible(true);
                detailButton.setText(closeDetails);
                parentFrame.pack();
            }
        }
    }

    /**
     * Shows or hides the details.
     * 
     * @param visible
     */
    public void setDetailsVisible(boolean visible) {
        // Acts only when the requested state differs from the current one, so asking for the state
        // already shown neither changes the label nor repacks the frame.
        if (detailComponent.isVisible() && !visible) {
            detailComponent.setVisible(false);
            detailButton.setText(openDetails);
            parentFrame.pack();
        } else if (!detailComponent.isVisible() && visible) {
            detailComponent.setVisible(true);
            detailButton.setText(closeDetails);
            parentFrame.pack();
        }
    }
}
