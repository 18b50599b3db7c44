/*
 * Holds one shared instance of each generator; getByID scans them in order and returns the first
 * whose getID equals id, or null if none does.
 */
package net.lanvomex.world.generator;

public class MapGeneratorUtil {

    public static MapGenerator[] AVAILABLE_GENERATORS = new MapGenerator[] {
        new AreaGenerator(),
        new MazeGenerator(),
        new IslandsGenerator(),
        new CaveGenerator(),
        new DungeonGenerator(),
        new VillaGenerator(),
        new ForestGenerator(),
        new ASCIIGenerator(),
        new MandelbrotGenerator(),
        new SimplexGenerator(),
    };

    public static MapGenerator getByID(String id) {
        for (MapGenerator mg : AVAILABLE_GENERATORS)
            if (mg.getID().equals(id)) return mg;
        return null;
    }

}
