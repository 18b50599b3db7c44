/*
 * Maps names to integer counts from a run.
 */
package net.lanvomex.server;

import java.util.Map;
import java.util.Set;

/**
 * Stores the profiling information on a run
 */

public class Profile {
    Map<String, Integer> profile;

    public Profile(Map<String, Integer> p) {
        this.profile = p;
    }

    /**
     * A missing key unboxes null and throws NullPointerException.
     */
    public int value(String key) {
        return this.profile.get(key);
    }

    public Set<String> names() {
        return this.profile.keySet();
    }
}
