/*
 * Holds what an Exec request returns. When it is read from JSON, Gson creates it through the
 * no-arg constructor and fills the protected fields reflectively.
 */
package net.lanvomex.server;

import net.lanvomex.script.compile.Program;
import net.lanvomex.script.runtime.RunMessage;

/**
 * The object that stores the result from executing an Exec command
 */
public class ExecResult implements Result {
    protected boolean success;
    protected RunMessage[] messages;
    protected Profile profile;
    protected Recording recording;
    protected RoboMap map;
    protected Rule hint;
    /**
     * Being transient, this field is never written by Gson or read back, so it is null after a
     * reply is parsed.
     */
    public transient Program level1Program;

    public ExecResult(){}

    public ExecResult(boolean success, RunMessage[] messages,
                      RoboMap map, Profile profile,
                      Recording recording, Rule hint) {
        this.success = success;
        this.messages = messages;
        this.map = map;
        this.profile = profile;
        this.recording = recording;
        this.hint = hint;
    }

    public RoboMap getMap() {
        return map;
    }

    public Recording getRecording() {
        return this.recording;
    }

    @Override
    public Type getType() {
        return Type.EXEC;
    }

    public Profile getProfile() {
        return this.profile;
    }

    public boolean isSuccess() {
        return success;
    }

    public RunMessage[] getMessages() {
        return messages;
    }

    public Rule getHint() {
        return this.hint;
    }
}
