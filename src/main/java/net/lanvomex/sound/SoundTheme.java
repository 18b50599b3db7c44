package net.lanvomex.sound;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

/**
 * The sounds of one theme folder: effects named after the robot's commands (MoveForward, Bump,
 * ...) and the music (Ambient). Sounds are played as clips from memory. Machines without an audio
 * device are common (servers, classrooms), so every failure to load or play is swallowed and that
 * sound stays silent; nothing here throws.
 */
public class SoundTheme {

    /** Decoded audio of one wav file. */
    private static class Sample {
        AudioFormat format;
        byte[] data;
    }

    /** A named sound: its audio, whether it is an effect (stop() ends it) and its clip. */
    private static class Sound {
        Sample sample;
        boolean effect;
        boolean looping;
        Clip clip;
        boolean unavailable;
    }

    private final HashMap<File, Sample> samples = new HashMap<>();
    private final HashMap<String, Sound> sounds = new HashMap<>();
    private boolean muted = false;

    /**
     * Decodes a wav file into memory, so that defining and playing it later reads no disk.
     */
    public synchronized void loadMusic(File wav) {
        sample(wav);
    }

    /**
     * Names a sound. Effects (effect true) are ended by stop(); music (false) keeps playing.
     */
    public synchronized void define(String name, File file, boolean effect) {
        Sample sample = sample(file);
        if (name == null || sample == null) {
            return;
        }
        Sound old = sounds.get(name);
        if (old != null && old.clip != null) {
            old.clip.close();
        }
        Sound sound = new Sound();
        sound.sample = sample;
        sound.effect = effect;
        sounds.put(name, sound);
    }

    /**
     * Plays the named sound from its start, repeating it until stopped when loop is true. Unknown
     * and null names play nothing.
     */
    public synchronized void play(String name, boolean loop) {
        Sound sound = name == null ? null : sounds.get(name);
        if (sound == null) {
            return;
        }
        sound.looping = loop;
        if (!muted) {
            start(sound, loop);
        }
    }

    public synchronized void stop(String name) {
        Sound sound = name == null ? null : sounds.get(name);
        if (sound != null) {
            sound.looping = false;
            halt(sound);
        }
    }

    /**
     * Stops all effects; the music goes on.
     */
    public synchronized void stop() {
        for (Sound sound : sounds.values()) {
            if (sound.effect) {
                sound.looping = false;
                halt(sound);
            }
        }
    }

    /**
     * Silences everything; unmuting starts again the sounds that were looping.
     */
    public synchronized void mute(boolean mute) {
        muted = mute;
        for (Sound sound : sounds.values()) {
            if (mute) {
                halt(sound);
            } else if (sound.looping) {
                start(sound, true);
            }
        }
    }

    private Sample sample(File file) {
        if (file == null) {
            return null;
        }
        File key = file.getAbsoluteFile();
        Sample sample = samples.get(key);
        if (sample == null) {
            try (AudioInputStream in = AudioSystem.getAudioInputStream(key)) {
                sample = new Sample();
                sample.format = in.getFormat();
                sample.data = readAll(in);
                samples.put(key, sample);
            } catch (Exception e) {
                // unreadable or not audio: this sound stays silent
                return null;
            }
        }
        return sample;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private void start(Sound sound, boolean loop) {
        if (sound.unavailable) {
            return;
        }
        try {
            if (sound.clip == null) {
                Clip clip = AudioSystem.getClip();
                clip.open(sound.sample.format, sound.sample.data, 0, sound.sample.data.length);
                sound.clip = clip;
            }
            sound.clip.stop();
            sound.clip.setFramePosition(0);
            if (loop) {
                sound.clip.loop(Clip.LOOP_CONTINUOUSLY);
            } else {
                sound.clip.start();
            }
        } catch (Exception e) {
            // no audio device (or none for this format): do not try this sound again
            sound.unavailable = true;
        }
    }

    private void halt(Sound sound) {
        if (sound.clip != null) {
            try {
                sound.clip.stop();
            } catch (Exception e) {
                // a device that went away leaves nothing to stop
            }
        }
    }
}
