/*
 * Decides a "beacon" literal against the world map: true when any beacon lies within a square of
 * the given radius around the point in the literal's first two parameters, flipped when the
 * literal is negated.
 */
package net.lanvomex.script.validation.semantics;

import java.util.ArrayList;

import net.lanvomex.script.validation.Literal;
import net.lanvomex.world.TileMap;
import net.lanvomex.world.World;

public class BeaconSemantics implements WorldLiteralSemantics {

    @Override
    public boolean match(String name) {
        return "beacon".equals(name);
    }

    @Override
    public boolean eval(Literal lit, World world) {
        ArrayList<TileMap.Beacon> beacons = world.getMap().getBeacons();
        boolean negated = lit.isNegated();

        boolean beaconEval = false;

        int arity = lit.getParameters().length;
        // Test range: arity = 3; else range: 0.
        int radius = (arity == 3) ? lit.param(2) : 0;

        // Both axes are tested, so with radius 1 the point (2,5) accepts a beacon at (3,4). With
        // no beacons at all the result is false before negation.
        for (TileMap.Beacon beacon : beacons) {
            if (  Math.abs(beacon.getX() - lit.param(0)) <= radius
               && Math.abs(beacon.getY() - lit.param(1)) <= radius
            ) {
                beaconEval = true;
                break;
            }
        }

        return negated ^ beaconEval;
    }
}
