package net.lanvomex.server;

import java.util.HashMap;
import java.util.Map;

/**
 * The answer to a DefaultCommand: named values. On the client Gson rebuilds them as plain JSON
 * values (strings, doubles, booleans and maps), so a RoboMap arrives as a map.
 */
public class DefaultResult implements Result {
    protected Map<String, Object> values;

    public DefaultResult() {
        values = new HashMap<>();
    }

    public DefaultResult(String key, Object value) {
        this();
        values.put(key, value);
    }

    public DefaultResult(Map<String, Object> values) {
        this.values = values;
    }

    @Override
    public Type getType() {
        return Type.DEFAULT;
    }
}
