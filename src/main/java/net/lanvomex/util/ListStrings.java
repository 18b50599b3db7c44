/*
 * Joins the elements of a list or array into one string: left, then the elements separated by
 * spacer, then right, with an optional Transformer turning each element into its text. For example
 * int values 1, 2, 3 with "[", "]" and ", " give "[1, 2, 3]". An empty array gives just left and
 * right, and a null array gives an empty string without them.
 */
package net.lanvomex.util;

import java.util.List;

public class ListStrings {

    public static String toString(final List list,
                                  final String left, final String right, final String spacer) {
        // The list itself must not be null, unlike the array overloads; elements become text
        // through StringBuilder.append(Object), which writes "null" for null elements.
        return toString(list.toArray(), left, right, spacer);
    }

    public static String toString(final Transformer transformer, final List list,
                                  final String left, final String right, final String spacer) {
        return toString(transformer, list.toArray(), left, right, spacer);
    }

    public static String toString(char[] values,
                                  final String left, final String right, final String spacer) {
        if (values == null) return "";

        final StringBuilder sb = new StringBuilder(left);
        if (values.length > 1) {
            for(int i = 0; i < values.length-1; i++) {
                // append(char) adds the character itself, not its numeric code.
                sb.append(values[i]).append(spacer);
            }
            sb.append(values[values.length-1]);
        } else if (values.length == 1) {
            sb.append(values[0]);
        }
        sb.append(right);
        return sb.toString();
    }

    public static String toString(int[] values,
                                  final String left, final String right, final String spacer) {
        if (values == null) return "";

        final StringBuilder sb = new StringBuilder(left);
        if (values.length > 1) {
            for(int i = 0; i < values.length-1; i++) {
                sb.append(values[i]).append(spacer);
            }
            sb.append(values[values.length-1]);
        } else if (values.length == 1) {
            sb.append(values[0]);
        }
        sb.append(right);
        return sb.toString();
    }

    public static String toString(Object[] values,
                                  final String left, final String right, final String spacer) {
        if (values == null) return "";

        final StringBuilder sb = new StringBuilder(left);
        if (values.length > 1) {
            for(int i = 0; i < values.length-1; i++) {
                sb.append(values[i]).append(spacer);
            }
            sb.append(values[values.length-1]);
        } else if (values.length == 1) {
            sb.append(values[0]);
        }
        sb.append(right);
        return sb.toString();
    }

    public static String toString(Transformer transformer, Object[] values,
                                  final String left, final String right, final String spacer) {
        if (values == null) return "";

        final StringBuilder sb = new StringBuilder(left);
        if (values.length > 1) {
            for(int i = 0; i < values.length-1; i++) {
                // The transformer is used raw, so each element is passed as Object; an element
                // whose type does not fit the transformer's parameter fails with
                // ClassCastException.
                sb.append(transformer.transform(values[i])).append(spacer);
            }
            sb.append(transformer.transform(values[values.length-1]));
        } else if (values.length == 1) {
            sb.append(transformer.transform(values[0]));
        }
        sb.append(right);
        return sb.toString();
    }

    /**
     * Converts one element to the text placed between the separators; PropertiesParser uses it to
     * choose the escaped or plain form of each line.
     */
    public interface Transformer<T> {
        String transform(T object);
    }
}
