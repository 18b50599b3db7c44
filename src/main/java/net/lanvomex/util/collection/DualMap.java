package net.lanvomex.util.collection;

import java.util.HashMap;

/**
 * Numbers values in the order they are first seen: the first value gets id 0, the next new one
 * 1, and so on; a value seen again keeps its id. Exporters use it to give names short stable ids.
 */
public class DualMap<T> {
    private final HashMap<T, Integer> ids = new HashMap<>();

    public int getId(T value) {
        Integer id = ids.get(value);
        if (id == null) {
            id = ids.size();
            ids.put(value, id);
        }
        return id;
    }
}
