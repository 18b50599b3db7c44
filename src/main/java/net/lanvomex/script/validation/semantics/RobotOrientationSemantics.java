/*
 * Judges literals named robotIs plus a compass direction by checking the robot's orientation in
 * the world.
 */
package net.lanvomex.script.validation.semantics;

import java.util.regex.Pattern;

import net.lanvomex.script.validation.Literal;
import net.lanvomex.world.World;

public class RobotOrientationSemantics implements WorldLiteralSemantics {
    private static final Pattern pattern = Pattern.compile("robotIs(North|East|South|West)");

    @Override
    public boolean match(String name) {
        // find matches anywhere in the name, not only against the whole string.
        return pattern.matcher(name).find();
    }

    @Override
    public boolean eval(Literal lit, World world) {
        // Strips the prefix, so "robotIsEast" gives "East".
        String ori = lit.getObject().substring("robotIs".length());
        return lit.isNegated() ^ world.getRobot().hasOrientation(ori);
    }

}
