package net.lanvomex.server;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A recording is an animation.
 *
 * It consists of a list of keyFrames.
 */
public class Recording {
    private ArrayList<KeyFrame> keyFrames;

    public Recording(){
        keyFrames = new ArrayList();
    }

    public Recording(ArrayList<KeyFrame> keyFrames){
        // The list is stored as passed, not copied. A null list makes append() and getKeyFrames()
        // fail or return null.
        this.keyFrames = keyFrames;
    }

    /**
     * This returns the internal list, so changes made through it change the recording.
     */
    public ArrayList<KeyFrame> getKeyFrames(){
        return keyFrames;
    }

    public void append(KeyFrame keyFrame) {
        keyFrames.add(keyFrame);
    }

    @Override
    public String toString(){
        return "Recording{" +
               "keyFrames=" + keyFrames +
               '}';
    }

    /**
     * A KeyFrame contains the information that is needed to redraw
     * one step of the robot on the map: its sprite, the action,
     * the source of the move and the score.
     */
    public static class KeyFrame {
        public String sprite;
        public String[] action;
        public int src;
        public int score;

        public KeyFrame(){
            // -1 marks src and score as unset.
            this(null, null, -1, -1);
        }

        public KeyFrame(String sprite, String[] action, int src, int score){
            this.sprite = sprite;
            this.action = action;
            this.src = src;
            this.score = score;
        }

        @Override
        public String toString(){
            return "KeyFrame{" +
                   "action=" + (action==null ? null : Arrays.asList(action)) +
                   ", sprite='" + sprite + '\'' +
                   ", src=" + src +
                   ", score=" + score +
                   '}';
        }
    }

}
