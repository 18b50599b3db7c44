package net.lanvomex.world.generator;

import net.lanvomex.world.Node;

/**
 * A grid point used as a map key by the room creators; the same value type as Node.
 */
public class IntPoint extends Node {

    public IntPoint(int x, int y) {
        super(x, y);
    }
}
