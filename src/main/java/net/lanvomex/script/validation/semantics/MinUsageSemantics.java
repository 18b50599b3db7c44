/*
 * Checks a resource count from a CountingProfiler against a lower bound in the literal's first
 * parameter. Any name starting with "min" is claimed.
 */
package net.lanvomex.script.validation.semantics;

import net.lanvomex.script.hook.CountingProfiler;
import net.lanvomex.script.validation.Literal;

public class MinUsageSemantics implements UsageLiteralSemantics {

    @Override
    public boolean match(String name) {
        return name.startsWith("min");
    }

    @Override
    public boolean eval(Literal lit, CountingProfiler countingProfiler) {
        String object = lit.getObject();
        // Remove first 3 characters ("max"/"min") and lowercase first.
        String resource = Character.toLowerCase(object.charAt(3)) + object.substring(4);
        int limit = lit.param(0);
        // Equality passes: a count of 3 against a limit of 3 succeeds.
        boolean success = countingProfiler.get(resource) >= limit;
        return lit.isNegated() ^ success;
    }
}
