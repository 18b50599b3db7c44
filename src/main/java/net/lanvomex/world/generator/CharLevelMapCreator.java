/*
 * Declares creating a character grid and a map keyed by IntPoint.
 */
package net.lanvomex.world.generator;

import java.util.Map;

interface CharLevelMapCreator {

    char[][] createMap();

    Map<IntPoint, Integer> getRoomsByTile();
}
