package net.lanvomex.util.collection;

import java.util.Objects;

/**
 * Searches arrays by equals. A null array contains nothing.
 */
public final class ArraysUtil {

    private ArraysUtil() {
    }

    public static <T> boolean contains(T[] array, T value) {
        return indexOf(array, value) >= 0;
    }

    /**
     * @return the index of the first element equal to value, or -1
     */
    public static <T> int indexOf(T[] array, T value) {
        if (array == null) {
            return -1;
        }
        for (int i = 0; i < array.length; i++) {
            if (Objects.equals(array[i], value)) {
                return i;
            }
        }
        return -1;
    }
}
