/*
 * Specialises the literal contract so that eval judges a literal against counts gathered by a
 * CountingProfiler.
 */
package net.lanvomex.script.validation.semantics;

import net.lanvomex.script.hook.CountingProfiler;
import net.lanvomex.script.validation.Literal;

public interface UsageLiteralSemantics
    extends LiteralSemantics<CountingProfiler> {

    @Override
    public boolean match(String name);

    @Override
    public boolean eval(Literal lit, CountingProfiler usage);
}
