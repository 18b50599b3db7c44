package net.lanvomex.gui;

import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import net.lanvomex.Controller;
import net.lanvomex.util.ImageUtil;

/**
 * Plays a sequence of frames, each stored with its cumulative end time. Equality and hash use only
 * ID, so copies made by the copy constructor, createReversed and createScaledInstance count as the
 * same animation as their source.
 */
public class Animation implements Cloneable {

    //
    // Instance fields
    //

    private ArrayList<AnimFrame> frames;
    /**
     * Index into frames of the image getImage returns. update only moves it forward within one
     * cycle.
     */
    private int currFrameIndex;
    /**
     * Time elapsed in the current cycle. It is compared with the frames' cumulative end times.
     */
    private long animTime;
    private long totalDuration;
    private boolean randomStartIndex;
    private boolean looping;
    private boolean stopped;
    private boolean paused;
    /**
     * Shared source of IDs. Every constructor except the copy constructor takes the next value.
     */
    private static int ID_COUNTER;
    private int ID;

    //
    // Constructors
    //

    /**
     * Creates a new empty Animation. Frames can be added later with the method addFrame()
     */
    public Animation() {
        this(new ArrayList<>(), 0);
    }

    /**
     * Creates a new Animation with the given frames
     * 
     * @param frames
     * @param totalDuration
     */
    private Animation(ArrayList<AnimFrame> frames, long totalDuration) {
        this.frames = frames;
        this.totalDuration = totalDuration;
        ID = ID_COUNTER++;
    }

    /**
     * Creates a new Animation as clone of another
     * 
     * @param animation
     */
    public Animation(Animation animation) {
        // The frame list is shared with the source, not copied, so addFrame on either instance
        // changes both.
        frames = animation.frames;
        totalDuration = animation.totalDuration;
        randomStartIndex = animation.randomStartIndex;
        looping = animation.looping;

        if (randomStartIndex) {
            currFrameIndex = (int) (Math.random() * frames.size());
            // The start time is spread evenly over the frames. For example, 4 frames, 400 total
            // and index 2 give 200.
            animTime = (currFrameIndex * totalDuration) / frames.size();
        }

        stopped = false;
        // Keeps the source's ID, so the copy equals the original.
        ID = animation.ID;
    }

    /**
     * Creates a new Animation with one Frame, that is a still-Image
     * 
     * @param image
     */
    public Animation(Image image) {
        frames = new ArrayList<>();
        // A duration of 0 leaves totalDuration at 0. With one frame, update never changes it.
        addFrame(image, 0);
        looping = false;
        stopped = true;
        ID = ID_COUNTER++;
    }

    /**
     * Creates a new Animation.<br>
     * The animation starts at the frame with index 0.
     * 
     * @param filmstrip filmstrip image
     * @param frameCount number of frames
     * @param totalDuration total duration
     * @param looping if true, the animation is looping
     */
    public Animation(Image filmstrip, int frameCount, long totalDuration, boolean looping) {
        this(filmstrip, frameCount, totalDuration, looping, false, true);
    }

    /**
     * Creates a new Animation.
     * 
     * @param filmstrip filmstrip image
     * @param frameWidth width of frames
     * @param frameHeight height of frames (unused)
     * @param frameDuration duration of frames
     * @param looping if true, the animation is looping
     * @param randomStartIndex if true, animation starts at random frame
     * @param autoStart unused; the animation is always initialised started
     */
    public Animation(Image filmstrip, int frameWidth, int frameHeight, long frameDuration, boolean looping, boolean randomStartIndex, boolean autoStart) {
        // The frame count and total duration come from the strip width. For example, width 320,
        // frameWidth 32 and frameDuration 50 give 10 frames and 500 in total. The multiplication
        // happens before the division.
        this(filmstrip, filmstrip.getWidth(null) / frameWidth, frameDuration * filmstrip.getWidth(null) / frameWidth, looping, randomStartIndex, autoStart);
    }

    /**
     * Creates a new Animation with a square aspect, i.e. the frame-height should be the same as the frame-width.
     * 
     * @param filmstrip filmstrip image
     * @param frameDuration duration of frames
     * @param looping if true, the animation is looping
     * @param randomStartIndex if true, animation starts at random frame
     * @param autoStart unused; the animation is always initialised started
     */
    public Animation(Image filmstrip, long frameDuration, boolean looping, boolean randomStartIndex, boolean autoStart) {
        // Frame width equals strip height. For example, a 256x32 strip gives 8 frames.
        this(filmstrip, filmstrip.getWidth(null) / filmstrip.getHeight(null), frameDuration * filmstrip.getWidth(null) / filmstrip.getHeight(null), looping, randomStartIndex,
                autoStart);
    }

    /**
     * Creates a new Animation.
     * 
     * @param filmstrip filmstrip image
     * @param frameCount number of frames
     * @param totalDuration total duration
     * @param looping if true, the animation is looping
     * @param randomStartIndex if true, animation starts at random frame
     * @param autoStart unused; the animation is always initialised started
     */
    public Animation(Image filmstrip, int frameCount, long totalDuration, boolean looping, boolean randomStartIndex, boolean autoStart) {
        // Copies the strip into an image with bitmask transparency that is compatible with the
        // main frame. The Controller's frame must already exist.
        GraphicsConfiguration gc = Controller.getInstance().getFrame().getGraphicsConfiguration();
        BufferedImage bi = gc.createCompatibleImage(filmstrip.getWidth(null), filmstrip.getHeight(null), Transparency.BITMASK);
        Graphics2D big = bi.createGraphics();
        big.drawImage(filmstrip, 0, 0, null);

        // A frame count of 0 is treated as 1, so the whole strip becomes one frame and the
        // divisions below cannot divide by zero.
        if (frameCount == 0) {
            frameCount = 1;
        }

        int fsW = filmstrip.getWidth(null);
        int fsH = filmstrip.getHeight(null);
        // Integer division. For example, width 100 and 3 frames give 33 pixels each, and the last
        // column is never shown. In the same way, a total of 1000 becomes 333 per frame, 999 in
        // all.
        int fW = fsW / frameCount;
        long fD = totalDuration / frameCount;
        frames = new ArrayList<>(frameCount);
        for (int i = 0; i < frameCount; i++) {
            int x = i * fW;
            // getSubimage shares pixel data with bi. Disposing the Graphics afterwards does not
            // affect the frames.
            Image dImg = bi.getSubimage(x, 0, fW, fsH);
            addFrame(dImg, fD);
        }
        big.dispose();

        this.looping = looping;
        this.randomStartIndex = randomStartIndex;

        if (randomStartIndex) {
            currFrameIndex = (int) (Math.random() * frameCount);
            // The start time is the end time of the frame before the chosen one.
            animTime = currFrameIndex * fD;
        }

        stopped = false;
        ID = ID_COUNTER++;
    }

    /**
     * Every reversed frame gets the same duration, total divided by count, whatever the source's
     * per-frame timing. A random start index copied from the source stays valid because the frame
     * count is the same.
     */
    public static Animation createReversed(Animation source) {
        Animation revAni = new Animation(source);
        revAni.frames = new ArrayList<>(source.frameCount());
        // Reset because addFrame accumulates durations into totalDuration.
        revAni.totalDuration = 0;
        revAni.ID = source.ID;
        final int n = source.frameCount();
        long frameTime = source.totalDuration / n;
        for (int i = n - 1; i >= 0; i--) {
            revAni.addFrame(source.getFrame(i).image, frameTime);
        }
        return revAni;
    }

    /**
     * Frame end times and totalDuration are unchanged. Only the images are scaled.
     */
    public Animation createScaledInstance(GraphicsConfiguration gc, double scale) {
        Animation scaledAnimation = new Animation(this);
        scaledAnimation.frames = new ArrayList<>(frames.size());
        scaledAnimation.ID = this.ID;

        for (AnimFrame f : frames) {
            scaledAnimation.frames.add(new AnimFrame(ImageUtil.getScaledImage(gc, f.image, scale, scale), f.endTime));
        }

        return scaledAnimation;
    }

    //
    // Accessors
    //

    /**
     * @return the iD
     */
    public int getID() {
        return ID;
    }

    public long getTotalDuration() {
        return totalDuration;
    }

    public boolean isLooping() {
        return looping;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    public boolean isStopped() {
        return stopped;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void pause() {
        paused = true;
    }

    public void stop() {
        stopped = true;
    }

    public void resume() {
        paused = false;
    }

    /**
     * Single-frame animations are never advanced by update.
     */
    public boolean isRealAnimation() {
        return frames.size() > 1;
    }

    public int frameCount() {
        return frames.size();
    }

    /**
     * Gets a new instance (by calling the constructor with same frames!) of this animation.
     */
    @Override
    public Object clone() {
        // Unlike the copy constructor, this takes a new ID, so the clone does not equal this
        // animation. It shares the frame list, and looping and random start are left false.
        return new Animation(frames, totalDuration);
    }

    /**
     * Adds a frame to the end of the animation.
     * 
     * @param image frame to add
     * @param duration duration, that this frame is shown before the next one. Use 0 for still images.
     */
    public synchronized void addFrame(Image image, long duration) {
        // End times are cumulative. For example, durations 100 and 50 give end times 100 and 150.
        totalDuration += duration;
        frames.add(new AnimFrame(image, totalDuration));
    }

    /**
     * Starts the animation at frame 0 and remove random initialisation if present.
     */
    public synchronized void start() {
        // Also discards any random start position.
        animTime = 0;
        currFrameIndex = 0;
        stopped = false;
    }

    /**
     * Updates the current frame of this animation.
     * 
     * @param elapsedTime
     */
    public synchronized void update(long elapsedTime) {
        // Advances only with more than one frame and not paused. A looping animation keeps
        // advancing even after stop().
        if ((frames.size() > 1) && (looping || !stopped) && !paused) {
            animTime += elapsedTime;

            if (animTime >= totalDuration) {
                // A non-looping animation stays on its last frame and stops.
                if (!looping) {
                    currFrameIndex = frames.size() - 1;
                    stopped = true;
                } else {
                    // Wraps into the next cycle. For example, total 400 and time 450 give 50, and
                    // the scan below starts again from frame 0.
                    animTime %= totalDuration;
                    currFrameIndex = 0;
                }
            }

            // Skipped after a non-looping stop, so the index stays on the last frame.
            if (looping || !stopped) {
                // A frame is shown while the time is at most its end time. The time is always
                // below totalDuration here, so the scan cannot pass the last frame.
                while (animTime > getFrame(currFrameIndex).endTime) {
                    currFrameIndex++;
                }
            }
        }
    }

    /**
     * Gets the current image for this animation.
     */
    public synchronized Image getImage() {
        if (frames.size() == 0) {
            // An animation with no frames has no image.
            return null;
        } else {
            return getFrame(currFrameIndex).image;
        }
    }

    private AnimFrame getFrame(int i) {
        return frames.get(i);
    }

    /**
     * Nested AnimFrame-class.
     */
    private static class AnimFrame {
        Image image;
        long endTime;

        public AnimFrame(Image image, long endTime) {
            this.image = image;
            this.endTime = endTime;
        }
    }

    /**
     * Animations are compared by their ID.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof Animation))
            return false;

        final Animation animation = (Animation) o;

        if (ID != animation.ID)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        return ID;
    }
}
