/*
 * Tests whether the robot stands within a square of the given radius around the point in the
 * literal's first two parameters, inverted when the literal is negated.
 */
package net.lanvomex.script.validation.semantics;

import net.lanvomex.script.validation.Literal;
import net.lanvomex.world.Robot;
import net.lanvomex.world.World;

public class RobotSemantics implements WorldLiteralSemantics {

    @Override
    public boolean match(String name) {
        return "robot".equals(name);
    }

    @Override
    public boolean eval(Literal lit, World world) {
        Robot robot = world.getRobot();

        int arity = lit.getParameters().length;
        // Test range: arity = 3; else range: 0
        int radius = (arity == 3) ? lit.param(2) : 0;

        // Both axes must pass, so with radius 2 and target (5,5) a robot at (7,3) is accepted.
        return lit.isNegated() ^ (
                   Math.abs(robot.getX() - lit.param(0)) <= radius
                && Math.abs(robot.getY() - lit.param(1)) <= radius
        );
    }
}
