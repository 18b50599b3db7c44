/*
 * Checks whether the map cell at the literal's first two parameters is painted white, inverting
 * the answer for negated literals.
 */
package net.lanvomex.script.validation.semantics;

import net.lanvomex.script.validation.Literal;
import net.lanvomex.world.World;

public class WhiteSemantics implements WorldLiteralSemantics {

    @Override
    public boolean match(String name) {
        return "white".equals(name);
    }

    @Override
    public boolean eval(Literal lit, World world) {
        return lit.isNegated() ^ world.getMap().isPaintedWhite(lit.param(0), lit.param(1));
    }
}
