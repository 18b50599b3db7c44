/*
 * Declares two setters: a boolean toggle and a Floodfill.Flags value.
 */
package net.lanvomex.world.floodfill;

interface AlgorithmSettings {
    public void setEight(boolean eight);
    public void setFlags(Floodfill.Flags flags);
}
