/*
 * Reads the robot's hasBumped flag from the world and inverts it for a negated literal; no
 * parameters are used.
 */
package net.lanvomex.script.validation.semantics;

import net.lanvomex.script.validation.Literal;
import net.lanvomex.world.World;

public class RobotHasBumpedSemantics implements WorldLiteralSemantics {

    @Override
    public boolean match(String name) {
        return "robotHasBumped".equals(name);
    }

    @Override
    public boolean eval(Literal lit, World world) {
        return lit.isNegated() ^ world.getRobot().hasBumped();
    }

}
