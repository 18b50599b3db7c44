/*
 * Asks the CountingProfiler whether the robot explored the cell given by the literal's first two
 * parameters, inverting the answer when the literal is negated.
 */
package net.lanvomex.script.validation.semantics;

import net.lanvomex.script.hook.CountingProfiler;
import net.lanvomex.script.validation.Literal;

public class RobotExploredSemantics implements UsageLiteralSemantics {

    @Override
    public boolean match(String name) {
        return "robotExplored".equals(name);
    }

    @Override
    public boolean eval(Literal lit, CountingProfiler usage) {
        return lit.isNegated() ^ usage.robotExplored(lit.param(0), lit.param(1));
    }

}
