/*
 * Contract for a generator: an ID, a user-variable table, and creation of a map from a request
 * string.
 */
package net.lanvomex.world.generator;

public interface MapGenerator {
    public String create(String s);
    public String getID();
    public String[][] getUserVars();
}
