/*
 * Turns execution events into robot sounds. When a move or rotation starts, a repeating motor
 * sound begins and its key is stored in motor; any other command plays the sound named by its own
 * key once. When a command ends, that stored key stops the motor sound. A move whose covered
 * amount differs from the requested amount also plays a one-shot "Bump". Program end stops the
 * theme's playback, and program start plays nothing.
 */
package net.lanvomex.script.hook;

import java.util.List;

import net.lanvomex.script.command.Command;
import net.lanvomex.script.command.MoveBackwardCommand;
import net.lanvomex.script.command.MoveCompassCommand;
import net.lanvomex.script.command.MoveForwardCommand;
import net.lanvomex.script.command.RotateLeftCommand;
import net.lanvomex.script.command.RotateRightCommand;
import net.lanvomex.script.compile.Program;
import net.lanvomex.script.compile.Value;
import net.lanvomex.sound.SoundTheme;
import net.lanvomex.world.World;

/**
 * Use audio to enhance the program runner and world animator. Robot's acoustic footprint.
 */

public class SoundEffects implements ExecutionListener {

    /**
     * When null, programEnd, commandStart and commandEnd return without playing anything.
     */
    private SoundTheme soundTheme;
    /**
     * Key of the motor sound begun by the latest move or rotation. commandEnd passes it to stop,
     * so each commandStart must come before its matching commandEnd. Commands without a motor
     * sound leave it unchanged.
     */
    private String motor;

    public SoundEffects(SoundTheme soundTheme) {
        this.soundTheme = soundTheme;
    }

    @Override
    public void programStart(Program program, World initialState) {
    }

    @Override
    public void programEnd(Program program, World terminalState) {
        if(soundTheme == null) { return; }
        // Called with no key here, unlike commandEnd, which stops only the key held in motor.
        soundTheme.stop();
    }

    @Override
    public void commandStart(Command cmd, World currentState) {
        if(soundTheme == null) { return; }
        // The second argument to play is true for motor sounds and false for one-shot effects;
        // commandEnd stops only the motor ones.
        if(cmd instanceof MoveForwardCommand) {
            soundTheme.play("MoveForward", true);
            motor = "MoveForward";
        }
        else if(cmd instanceof MoveBackwardCommand) {
            soundTheme.play("MoveBackward", true);
            motor = "MoveBackward";
        }
        else if(cmd instanceof MoveCompassCommand) {
            // A compass move shares the forward motor sound and key.
            soundTheme.play("MoveForward", true);
            motor = "MoveForward";
        }
        else if(cmd instanceof RotateLeftCommand) {
            soundTheme.play("RotateLeft", true);
            motor = "RotateLeft";
        }
        else if(cmd instanceof RotateRightCommand) {
            soundTheme.play("RotateRight", true);
            motor = "RotateRight";
        }
        else {
            // Any other command plays its own key once and does not touch motor.
            soundTheme.play(cmd.getRldKey(), false);
        }
    }

    /**
     * Rotations and moves stop the looping motor sound. A move that covered less than it
     * asked for also plays "Bump".
     */
    @Override
    public void commandEnd(Command cmd, List<Value<Integer>> args, World currentState) {
        if(soundTheme == null) { return; }
        // Rotations only stop the motor; they have no amount check.
        if(cmd instanceof RotateLeftCommand || cmd instanceof RotateRightCommand) {
            soundTheme.stop(motor);
        }
        if(cmd instanceof MoveForwardCommand) {
            soundTheme.stop(motor);
            MoveForwardCommand mfc = (MoveForwardCommand) cmd;
            // Example: a requested amount of 4 with an actual amount of 2 gives 2 != 4, so Bump
            // plays after the motor stops.
            if(mfc.getActualAmount() != mfc.getAmount().getValue().getPrimitive()) {
                soundTheme.play("Bump", false);
            }
        }
        else if(cmd instanceof MoveBackwardCommand) {
            soundTheme.stop(motor);
            MoveBackwardCommand mbc = (MoveBackwardCommand) cmd;
            if(mbc.getActualAmount() != mbc.getAmount().getValue().getPrimitive()) {
                soundTheme.play("Bump", false);
            }
        }
        else if(cmd instanceof MoveCompassCommand) {
            soundTheme.stop(motor);
            MoveCompassCommand mcc = (MoveCompassCommand) cmd;
            if(mcc.getActualAmount() != mcc.getAmount().getValue().getPrimitive()) {
                soundTheme.play("Bump", false);
            }
        }
    }
}
