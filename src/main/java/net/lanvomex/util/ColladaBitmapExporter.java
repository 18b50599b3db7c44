package net.lanvomex.util;

import java.util.Locale;

import net.lanvomex.world.TileMap;

/**
 * Writes one part of a map as a COLLADA 1.4.1 model: a unit box for every cell painted white
 * ('w'), painted black ('b'), walled ('#'), or holding another given map character. North is +Y
 * and up is +Z, so a map row y lies between -(y+1) and -y.
 */
public class ColladaBitmapExporter {

    /** The 12 outward triangles of a box over its 8 corners (bottom 0-3, top 4-7). */
    private static final int[] BOX_TRIANGLES = { 0, 2, 1, 0, 3, 2, 4, 5, 6, 4, 6, 7, 0, 1, 5, 0, 5, 4,
            3, 7, 6, 3, 6, 2, 0, 4, 7, 0, 7, 3, 1, 2, 6, 1, 6, 5 };

    public ColladaBitmapExporter() {}

    private static boolean selected(TileMap map, int x, int y, char foreground) {
        switch (foreground) {
            case 'w': return map.isPaintedWhite(x, y);
            case 'b': return map.isPaintedBlack(x, y);
            // Walls are read from the obstacle state; loaded maps use letters, not '#'.
            case '#': return map.isObstacle(x, y);
            default: return map.getImgKey(x, y) == foreground;
        }
    }

    public String patch(TileMap map, char foreground) {
        StringBuilder pos = new StringBuilder();
        StringBuilder tri = new StringBuilder();
        int boxes = 0;
        for (int y = 0; y < map.getHeight(); y++) {
            for (int x = 0; x < map.getWidth(); x++) {
                if (!selected(map, x, y, foreground))
                    continue;
                for (int v = 0; v < 8; v++) {
                    int vx = (v == 1 || v == 2 || v == 5 || v == 6) ? x + 1 : x;
                    int vy = (v % 4 >= 2) ? -y : -(y + 1);
                    pos.append(String.format(Locale.ROOT, "%d %d %d ", vx, vy, v / 4));
                }
                for (int i : BOX_TRIANGLES)
                    tri.append(8 * boxes + i).append(' ');
                boxes++;
            }
        }
        String now = java.time.Instant.now().truncatedTo(java.time.temporal.ChronoUnit.SECONDS).toString();
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n")
          .append("<COLLADA xmlns=\"http://www.collada.org/2005/11/COLLADASchema\" version=\"1.4.1\">\n")
          .append("  <asset><contributor><authoring_tool>LanvoMex</authoring_tool></contributor>\n")
          .append("    <created>").append(now).append("</created><modified>").append(now).append("</modified>\n")
          .append("    <unit name=\"meter\" meter=\"1\"/><up_axis>Z_UP</up_axis></asset>\n");
        if (boxes > 0) {
            int v = 8 * boxes;
            sb.append("  <library_geometries><geometry id=\"map-mesh\" name=\"map\"><mesh>\n")
              .append("    <source id=\"map-mesh-positions\"><float_array id=\"map-mesh-positions-array\" count=\"")
              .append(3 * v).append("\">").append(pos.toString().trim()).append("</float_array>\n")
              .append("      <technique_common><accessor source=\"#map-mesh-positions-array\" count=\"").append(v)
              .append("\" stride=\"3\">\n")
              .append("        <param name=\"X\" type=\"float\"/><param name=\"Y\" type=\"float\"/><param name=\"Z\" type=\"float\"/>\n")
              .append("      </accessor></technique_common></source>\n")
              .append("    <vertices id=\"map-mesh-vertices\"><input semantic=\"POSITION\" source=\"#map-mesh-positions\"/></vertices>\n")
              .append("    <triangles count=\"").append(12 * boxes)
              .append("\"><input semantic=\"VERTEX\" source=\"#map-mesh-vertices\" offset=\"0\"/><p>")
              .append(tri.toString().trim()).append("</p></triangles>\n")
              .append("  </mesh></geometry></library_geometries>\n");
        }
        sb.append("  <library_visual_scenes><visual_scene id=\"Scene\" name=\"Scene\">\n");
        if (boxes > 0)
            sb.append("    <node id=\"map\" name=\"map\"><instance_geometry url=\"#map-mesh\"/></node>\n");
        sb.append("  </visual_scene></library_visual_scenes>\n")
          .append("  <scene><instance_visual_scene url=\"#Scene\"/></scene>\n")
          .append("</COLLADA>\n");
        return sb.toString();
    }
}
