/*
 * Checks a resource count from a CountingProfiler against an upper limit in the literal's first
 * parameter. Any name starting with "max" is claimed.
 */
package net.lanvomex.script.validation.semantics;

import net.lanvomex.script.hook.CountingProfiler;
import net.lanvomex.script.validation.Literal;

public class MaxUsageSemantics implements UsageLiteralSemantics {

    @Override
    public boolean match(String name) {
        return name.startsWith("max");
    }

    @Override
    public boolean eval(Literal lit, CountingProfiler countingProfiler) {
        // The object must be at least four characters long; "maxFooBar" yields the resource
        // "fooBar".
        String object = lit.getObject();
        // Remove first 3 characters ("max"/"min") and lowercase first.
        String resource = Character.toLowerCase(object.charAt(3)) + object.substring(4);
        int limit = lit.param(0);
        boolean success = countingProfiler.get(resource) <= limit;
        return lit.isNegated() ^ success;
    }
}
