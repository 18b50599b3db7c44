package net.lanvomex.util.collection;

import java.util.Map;

/**
 * Reads options from a map of text values. Every method accepts a null map, because execution
 * options and command arguments may be left out.
 */
public final class MapUtil {

    private MapUtil() {
    }

    public static boolean containsKey(Map<String, ?> map, String key) {
        return map != null && map.containsKey(key);
    }

    /**
     * True when the key is present with a value that is not null and not empty.
     */
    public static boolean has(Map<String, ?> map, String key) {
        if (map == null) {
            return false;
        }
        Object value = map.get(key);
        return value != null && !value.toString().isEmpty();
    }

    public static String get(Map<String, String> map, String key, String defaultValue) {
        String value = map == null ? null : map.get(key);
        return value == null ? defaultValue : value;
    }

    /**
     * A value that is not a whole number gives the default.
     */
    public static int getInt(Map<String, String> map, String key, int defaultValue) {
        String value = get(map, key, null);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Reads true/false, yes/no and 1/0 in any case; anything else gives the default.
     */
    public static boolean getBoolean(Map<String, String> map, String key, boolean defaultValue) {
        String value = get(map, key, null);
        if (value == null) {
            return defaultValue;
        }
        switch (value.trim().toLowerCase()) {
            case "true": case "yes": case "1":
                return true;
            case "false": case "no": case "0":
                return false;
            default:
                return defaultValue;
        }
    }
}
