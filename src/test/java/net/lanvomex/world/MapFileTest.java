/*
 * Loads maps through the open map action, which takes a file path, map text or JSON alike. It
 * checks that saving with toMapString and loading again keeps the map, that restore drops robot
 * work and paint, and that toRoboMap JSON gives the map as loaded. It also counts Collada boxes
 * per cell kind with boxes.
 */
package net.lanvomex.world;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import com.google.gson.Gson;

import net.lanvomex.TestSupport;
import net.lanvomex.util.ColladaBitmapExporter;

/**
 * Loading, saving and exporting maps the way the program does: text and files through the open
 * map action (ResourceManager.loadMap), JSON through TileMap.fromJsonString.
 */
public class MapFileTest {

	/**
	 * The same call reads file names, saved map text and JSON in the tests below.
	 */
	static TileMap load(String map) {
		return TestSupport.controller().getOpenMapAction().getTileMap(map);
	}

	@Test
	public void defaultMapLoadsAndSavesUnchanged() {
		TileMap map = load("default.map");
		assertEquals(2, map.getRobotStartX());
		assertEquals(6, map.getRobotStartY());
		assertEquals(2, map.getBeacons().size());
		assertTrue(map.containsBeacon(5, 3));
		assertFalse(map.isClear(8, 4));
		assertFalse(map.isClear(0, 0));
		// The '-' stroke anchored at (7,6) also paints its east end.
		assertTrue(map.isPaintedWhite(8, 6));
		assertFalse(map.isPaintedWhite(9, 6));
		String saved = map.toMapString();
		// Text saved from a loaded map loads back to exactly the same text.
		assertEquals(saved, load(saved).toMapString());
	}

	@Test
	public void extrasAndScriptRoundTrip() {
		TileMap map = load("maps/extras.map");
		assertEquals(3, map.getExtraTiles().size());
		// The grid grows five cells past the last extra tile (palm@9,5).
		assertEquals(10, map.getHeight());
		assertTrue(map.getInitialScript().startsWith(" # Pick up"));
		TileMap back = load(map.toMapString());
		assertEquals(map.toMapString(), back.toMapString());
		assertEquals(map.getWidth(), back.getWidth());
		assertEquals(map.getHeight(), back.getHeight());
		assertEquals(map.getInitialScript(), back.getInitialScript());
		assertEquals("palm", back.getExtraTiles().get(1).getName());
	}

	@Test
	public void savedMapKeepsRobotWork() {
		TileMap map = load("maps/beacons.map");
		// Moving two cells and taking a beacon, plus paint at (4,3), change the map before it is
		// saved.
		World world = new World(new Robot(0, 0, Robot.EAST), map);
		world.setRobotToStartPosition();
		world.moveRobotForward(2);
		world.gripperGet();
		map.paint(4, 3, Robot.Paint.black);
		TileMap back = load(map.toMapString());
		// The carried beacon is saved at its last place; the paint is saved too.
		assertEquals(3, back.getBeacons().size());
		assertTrue(back.isPaintedBlack(4, 3));
		// restore returns to the loaded state: no paint at (4,3) and the beacon back in place.
		map.restore();
		assertEquals(3, map.getBeacons().size());
		assertFalse(map.isPaintedBlack(4, 3));
	}

	@Test
	public void roboMapJsonRoundTrip() {
		TileMap map = load("maps/paint.map");
		map.paint(2, 2, Robot.Paint.black);
		String json = new Gson().toJson(map.toRoboMap());
		TileMap back = load(json);
		assertNotNull(back);
		assertEquals(map.getWidth(), back.getWidth());
		assertEquals(map.getRobotStartX(), back.getRobotStartX());
		assertEquals(map.getRobotStartY(), back.getRobotStartY());
		// The JSON holds the map as loaded, without the paint added since.
		assertFalse(back.isPaintedBlack(2, 2));
		map.restore();
		assertEquals(map.toMapString(), back.toMapString());
		for (int x = 0; x < map.getWidth(); x++)
			for (int y = 0; y < map.getHeight(); y++)
				assertEquals(map.isObstacle(x, y), back.isObstacle(x, y));
		// Truncated JSON yields null rather than a map.
		assertNull(TileMap.fromJsonString("{\"width\":"));
	}

	@Test
	public void colladaHoldsOneBoxPerCell() throws Exception {
		TileMap map = load("maps/paint.map");
		int white = 0, black = 0, walls = 0;
		for (int x = 0; x < map.getWidth(); x++)
			for (int y = 0; y < map.getHeight(); y++) {
				white += map.isPaintedWhite(x, y) ? 1 : 0;
				black += map.isPaintedBlack(x, y) ? 1 : 0;
				walls += map.isObstacle(x, y) ? 1 : 0;
			}
		assertEquals(4, black);
		// The expected wall count is 12 * 10 - 8 * 6 + 4 = 76.
		assertEquals(12 * 10 - 8 * 6 + 4, walls);
		ColladaBitmapExporter exporter = new ColladaBitmapExporter();
		assertEquals(white, boxes(exporter.patch(map, 'w')));
		assertEquals(black, boxes(exporter.patch(map, 'b')));
		assertEquals(walls, boxes(exporter.patch(map, '#')));
		// A generated area has no white paint, so its white patch holds no boxes.
		assertEquals(0, boxes(exporter.patch(load(net.lanvomex.world.generator.AreaGenerator.generate(3, 2)), 'w')));
	}

	/**
	 * Counts boxes in the Collada text. Each box takes 12 triangles and 8 vertices of 3 floats, so
	 * 4 black cells need 48 triangles, 144 indices and 96 floats.
	 */
	private static int boxes(String dae) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(dae)));
		// A patch with no cells of the asked kind has no triangles element and counts as 0.
		if (doc.getElementsByTagName("triangles").getLength() == 0)
			return 0;
		int triangles = Integer.parseInt(((org.w3c.dom.Element) doc.getElementsByTagName("triangles").item(0)).getAttribute("count"));
		String[] indices = doc.getElementsByTagName("p").item(0).getTextContent().trim().split(" ");
		String[] floats = doc.getElementsByTagName("float_array").item(0).getTextContent().trim().split(" ");
		assertEquals(3 * triangles, indices.length);
		assertEquals(floats.length, 3 * 8 * (triangles / 12));
		return triangles / 12;
	}
}
