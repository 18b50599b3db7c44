/*
 * Specialises the literal contract so that eval judges a literal against the current World state.
 */
package net.lanvomex.script.validation.semantics;

import net.lanvomex.script.validation.Literal;
import net.lanvomex.world.World;

public interface WorldLiteralSemantics
    extends LiteralSemantics<World> {

    @Override
    public boolean match(String name);

    @Override
    public boolean eval(Literal lit, World world);
}
