package net.lanvomex.gui;

import java.awt.Image;
import java.io.File;
import java.util.HashMap;

/**
 * A set of tile, robot, paint and background pictures that the world view draws, read from one
 * skin folder by ResourceManager. Every picture is kept as an Animation under a key, e.g. "A"
 * for a tile letter, "paintWhite" or "background"; still pictures are one-frame animations.
 */
public class Skin {

    private final File skinFolder;
    private final File baseSkinFolder;
    private final String name;
    private final String description;
    private final String creator;
    private final long fileFormat;
    private final int gridSize;
    private final String lookAndFeel;

    private final HashMap<String, Animation> animations = new HashMap<>();

    public Skin(File skinFolder, File baseSkinFolder, String name, String description, String creator, long fileFormat, int gridSize) {
        this(skinFolder, baseSkinFolder, name, description, creator, fileFormat, gridSize, null);
    }

    public Skin(File skinFolder, File baseSkinFolder, String name, String description, String creator, long fileFormat, int gridSize,
            String lookAndFeel) {
        this.skinFolder = skinFolder;
        this.baseSkinFolder = baseSkinFolder;
        this.name = name;
        this.description = description;
        this.creator = creator;
        this.fileFormat = fileFormat;
        this.gridSize = gridSize;
        this.lookAndFeel = lookAndFeel;
    }

    public int getGridSize() {
        return gridSize;
    }

    public String getLookAndFeel() {
        return lookAndFeel;
    }

    public File getSkinFolder() {
        return skinFolder;
    }

    public void put(String key, Animation animation) {
        animations.put(key, animation);
    }

    /**
     * The loader hands in null for optional files that are missing; such keys stay absent, so
     * getImage and getAnimation answer null for them.
     */
    public void put(String key, Image image) {
        if (image != null) {
            animations.put(key, new Animation(image));
        }
    }

    public Image getImage(char key) {
        return getImage(String.valueOf(key));
    }

    public Image getImage(String key) {
        Animation animation = animations.get(key);
        return animation == null ? null : animation.getImage();
    }

    public Animation getAnimation(char key) {
        return getAnimation(String.valueOf(key));
    }

    /**
     * Every map cell updates its own animation each tick, so each caller gets its own copy; a
     * shared instance would run as many times too fast as there are cells using it.
     */
    public Animation getAnimation(String key) {
        Animation animation = animations.get(key);
        return animation == null ? null : new Animation(animation);
    }

    /**
     * Finds the key for an extra tile: the prefix itself, or the prefix followed by a character
     * that is neither letter nor digit (e.g. "tree1_01_10" for "tree1"), so "tree1" does not
     * match "tree10".
     */
    public String findKey(String prefix) {
        for (String key : animations.keySet()) {
            if (key.equals(prefix)) {
                return key;
            }
            if (key.startsWith(prefix) && key.length() > prefix.length()
                    && !Character.isLetterOrDigit(key.charAt(prefix.length()))) {
                return key;
            }
        }
        return null;
    }
}
