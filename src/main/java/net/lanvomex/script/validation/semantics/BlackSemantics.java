/*
 * Checks whether the map cell at the literal's first two parameters is painted black, inverting
 * the answer for a negated literal.
 */
package net.lanvomex.script.validation.semantics;

import net.lanvomex.script.validation.Literal;
import net.lanvomex.world.World;

public class BlackSemantics implements WorldLiteralSemantics {

    @Override
    public boolean match(String name) {
        return "black".equals(name);
    }

    @Override
    public boolean eval(Literal lit, World world) {
        return lit.isNegated() ^ world.getMap().isPaintedBlack(lit.param(0), lit.param(1));
    }
}
