/*
 * Combines the fill settings with a fill that writes into a FillResult.
 */
package net.lanvomex.world.floodfill;

import net.lanvomex.world.Locatable;

interface AlgorithmDefinition extends AlgorithmSettings {
    public void fill(Locatable start, Floodfill.FillResult result) ;
}
