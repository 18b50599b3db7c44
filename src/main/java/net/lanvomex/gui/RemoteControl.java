package net.lanvomex.gui;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

import net.lanvomex.Controller;
import net.lanvomex.ResourceManager;
import net.lanvomex.script.command.Command;
import net.lanvomex.script.command.FlipCoin;
import net.lanvomex.script.command.GripperEatCommand;
import net.lanvomex.script.command.GripperGetCommand;
import net.lanvomex.script.command.GripperPutCommand;
import net.lanvomex.script.command.MoveBackwardCommand;
import net.lanvomex.script.command.MoveForwardCommand;
import net.lanvomex.script.command.PaintBlack;
import net.lanvomex.script.command.PaintWhite;
import net.lanvomex.script.command.RotateLeftCommand;
import net.lanvomex.script.command.RotateRightCommand;
import net.lanvomex.script.command.StopPaint;
import net.lanvomex.script.compile.Value;
import net.lanvomex.script.runtime.VisualVM;

/**
 * A window of buttons that drives the robot one command at a time. It stops a running program and
 * installs an interactive VisualVM; every button (and arrow key) queues a command there, which the
 * application's update timer then carries out and the world view animates.
 */
public class RemoteControl extends JFrame {

    private final Controller controller = Controller.getInstance();
    private final ResourceManager rm = controller.getResourceManager();
    private final VisualVM vm;

    public RemoteControl() {
        setTitle(rm.getLabel("action.RemoteControl"));
        setIconImage(rm.getApplicationImage("ico32"));
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        // Event id 0 forces the stop even when the current VM is interactive.
        controller.getStopAction().actionPerformed(new ActionEvent(this, 0, null));
        vm = new VisualVM();
        controller.setVirtualMachine(vm);

        JPanel moves = new JPanel(new GridLayout(2, 3, 4, 4));
        moves.add(new JLabel());
        moves.add(button("MoveForward", KeyEvent.VK_UP, () -> new MoveForwardCommand(0, null), true));
        moves.add(new JLabel());
        moves.add(button("RotateLeft", KeyEvent.VK_LEFT, () -> new RotateLeftCommand(0), true));
        moves.add(button("MoveBackward", KeyEvent.VK_DOWN, () -> new MoveBackwardCommand(0, null), true));
        moves.add(button("RotateRight", KeyEvent.VK_RIGHT, () -> new RotateRightCommand(0), true));

        JPanel tools = new JPanel(new GridLayout(0, 3, 4, 4));
        tools.add(button("PaintWhite", 0, () -> new PaintWhite(0), false));
        tools.add(button("PaintBlack", 0, () -> new PaintBlack(0), false));
        tools.add(button("StopPainting", 0, () -> new StopPaint(0), false));
        tools.add(button("GripperGet", 0, () -> new GripperGetCommand(0), false));
        tools.add(button("GripperPut", 0, () -> new GripperPutCommand(0), false));
        tools.add(button("GripperEat", 0, () -> new GripperEatCommand(0), false));
        tools.add(button("RandomBool", 0, () -> new FlipCoin(0, rm.getCommandName("RandomBool")), false));

        // The shared To start action disables itself after use and is only enabled again by a
        // stop, which an interactive VM ignores; a button of its own keeps it usable here. Its
        // ordinary event id leaves the interactive VM running.
        Action toStart = controller.getToStartAction();
        JButton toStartButton = new JButton((Icon) toStart.getValue(Action.LARGE_ICON_KEY));
        toStartButton.setToolTipText((String) toStart.getValue(Action.SHORT_DESCRIPTION));
        toStartButton.addActionListener(e -> toStart.actionPerformed(e));
        tools.add(toStartButton);

        JPanel content = new JPanel(new BorderLayout(0, 8));
        content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        content.add(moves, BorderLayout.NORTH);
        content.add(tools, BorderLayout.CENTER);
        setContentPane(content);

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                vm.stopExe();
                // Without this, the next F10 would only try to raise this disposed window.
                controller.setRemoteControl(null);
            }
        });

        pack();
        setLocationRelativeTo(controller.getFrame());
        setVisible(true);
    }

    /**
     * A button labelled with the command's keyword in the script language. Moves and turns get
     * their amount of 1 as a value first, because a command finding no value takes 0.
     */
    private JButton button(String rldKey, int arrowKey, Supplier<Command> command, boolean withAmount) {
        Action action = new AbstractAction(rm.getCommandName(rldKey)) {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (withAmount) {
                    vm.appendCommand(new Value<Integer>(1));
                }
                vm.appendCommand(command.get());
            }
        };
        if (arrowKey != 0) {
            getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(arrowKey, 0), rldKey);
            getRootPane().getActionMap().put(rldKey, action);
        }
        JButton button = new JButton(action);
        button.setFocusable(false);
        return button;
    }
}
