package net.lanvomex.world;

import java.awt.Image;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import net.lanvomex.Controller;
import net.lanvomex.gui.Animation;
import net.lanvomex.server.RoboMap;
import net.lanvomex.world.Robot.Paint;

/**
 * The grid of one map: its characters as loaded (indexed [x][y]), the tile animations in three
 * layers (under, obstacle, over), blocked cells, beacons, paint strokes, extra tiles, the robot
 * start, the initial script and the background. Beacons and strokes change while a program runs;
 * createRestorePoint and restore save and bring back that state.
 */
public class TileMap {

	/**
	 * A named decoration at a grid cell. Its images are placed by the loader; the tile itself is
	 * only kept so that the map can be written back.
	 */
	public static class ExtraTile implements Locatable {
		private final int x;
		private final int y;
		private final String name;

		public ExtraTile(int x, int y, String name) {
			this.x = x;
			this.y = y;
			this.name = name;
		}

		public String getName() {
			return name;
		}

		@Override
		public int getX() {
			return x;
		}

		@Override
		public int getY() {
			return y;
		}
	}

	/**
	 * One paint mark: a dot ('.') on its cell, a line to the east neighbour ('-') or a line to the
	 * south neighbour ('|'), in white ('w') or black ('b').
	 */
	public static class Stroke implements Locatable {
		private final int x;
		private final int y;
		private final char type;
		private final char color;

		public Stroke(int x, int y, char type, char color) {
			this.x = x;
			this.y = y;
			this.type = type;
			this.color = color;
		}

		@Override
		public int getX() {
			return x;
		}

		@Override
		public int getY() {
			return y;
		}

		public char getType() {
			return type;
		}

		public char getColor() {
			return color;
		}
	}

	/**
	 * A beacon. Its index in the map's list never changes: a carried or eaten beacon keeps its
	 * place and only changes its state, because World holds the index across calls.
	 */
	public static class Beacon implements Locatable {
		private static final int ON_MAP = 0, CARRIED = 1, REMOVED = 2;
		private int x;
		private int y;
		private int state = ON_MAP;

		Beacon(int x, int y) {
			this.x = x;
			this.y = y;
		}

		Beacon copy() {
			Beacon b = new Beacon(x, y);
			b.state = state;
			return b;
		}

		@Override
		public int getX() {
			return x;
		}

		@Override
		public int getY() {
			return y;
		}
	}

	private final int width;
	private final int height;
	/** Kept by reference: the text loader fills it after construction. Never changed later. */
	private final char[][] imgKeys;
	private final List<List<Animation>> underTiles;
	private final List<List<Animation>> obstacleTiles;
	private final List<List<Animation>> overTiles;
	private final boolean[][] blocked;
	/**
	 * Every animation of the three layers once, by identity: copies of an animation are equal to
	 * each other but run on their own, and cells may share one instance.
	 */
	private final Set<Animation> animations = Collections.newSetFromMap(new IdentityHashMap<>());

	private ArrayList<Beacon> beacons = new ArrayList<>();
	/** Keyed by position and type, so a new stroke there only changes the colour. */
	private LinkedHashMap<String, Stroke> strokes = new LinkedHashMap<>();
	private final ArrayList<ExtraTile> extraTiles = new ArrayList<>();

	private int robotStartX = -1;
	private int robotStartY = -1;
	private String initialScript;
	private Image background;

	private ArrayList<Beacon> savedBeacons;
	private LinkedHashMap<String, Stroke> savedStrokes;

	public TileMap(int width, int height, char[][] imgKeys) {
		this.width = width;
		this.height = height;
		this.imgKeys = imgKeys;
		this.underTiles = newLayer(width * height);
		this.obstacleTiles = newLayer(width * height);
		this.overTiles = newLayer(width * height);
		this.blocked = new boolean[width][height];
	}

	private static List<List<Animation>> newLayer(int size) {
		// Cells get their own list only once a tile is added.
		return new ArrayList<>(Collections.nCopies(size, null));
	}

	private boolean inside(int x, int y) {
		return x >= 0 && y >= 0 && x < width && y < height;
	}

	private void addTile(List<List<Animation>> layer, int x, int y, Animation a) {
		int i = y * width + x;
		if (layer.get(i) == null) {
			layer.set(i, new ArrayList<>());
		}
		layer.get(i).add(a);
		animations.add(a);
	}

	private List<Animation> getTiles(List<List<Animation>> layer, int x, int y) {
		List<Animation> l = inside(x, y) ? layer.get(y * width + x) : null;
		return l == null ? Collections.<Animation>emptyList() : Collections.unmodifiableList(l);
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * The character loaded at (x, y), or '\0' outside the grid or past the end of a short row.
	 */
	public char getImgKey(int x, int y) {
		return x >= 0 && y >= 0 && x < imgKeys.length && y < imgKeys[x].length ? imgKeys[x][y] : '\0';
	}

	public void addUnderTile(int x, int y, Animation a) {
		if (a != null && inside(x, y)) {
			addTile(underTiles, x, y, a);
		}
	}

	/**
	 * A null animation leaves the cell as it is: that is how the loader hands on a blank cell.
	 */
	public void addObstacleTile(int x, int y, Animation a) {
		if (a != null && inside(x, y)) {
			addTile(obstacleTiles, x, y, a);
			blocked[x][y] = true;
		}
	}

	public void addOverTile(int x, int y, Animation a) {
		if (a != null && inside(x, y)) {
			addTile(overTiles, x, y, a);
		}
	}

	public List<Animation> getUnderTiles(int x, int y) {
		return getTiles(underTiles, x, y);
	}

	public List<Animation> getObstacleTiles(int x, int y) {
		return getTiles(obstacleTiles, x, y);
	}

	public List<Animation> getOverTiles(int x, int y) {
		return getTiles(overTiles, x, y);
	}

	/**
	 * Blocks a cell without an image. Extra tiles' digit pairs may reach past the grid; those
	 * cells are ignored.
	 */
	public void setObstacle(int x, int y) {
		if (inside(x, y)) {
			blocked[x][y] = true;
		}
	}

	/**
	 * Blocked by a tile, beacons left out.
	 */
	public boolean isObstacle(int x, int y) {
		return inside(x, y) && blocked[x][y];
	}

	/**
	 * Outside the grid counts as not clear, which stops the robot at the edge. A lying beacon
	 * makes its cell not clear too.
	 */
	public boolean isClear(int x, int y) {
		return inside(x, y) && !blocked[x][y] && !containsBeacon(x, y);
	}

	public void setRobotStartPosition(int x, int y) {
		robotStartX = x;
		robotStartY = y;
	}

	public int getRobotStartX() {
		return robotStartX >= 0 ? robotStartX : firstClearCell() % Math.max(width, 1);
	}

	public int getRobotStartY() {
		return robotStartY >= 0 ? robotStartY : firstClearCell() / Math.max(width, 1);
	}

	/**
	 * Without an '@' the robot starts on the first clear cell in reading order, or at (0, 0).
	 */
	private int firstClearCell() {
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				if (isClear(x, y)) {
					return y * width + x;
				}
			}
		}
		return 0;
	}

	public String getInitialScript() {
		return initialScript;
	}

	public void setInitialScript(String initialScript) {
		this.initialScript = initialScript;
	}

	public Image getBackground() {
		return background;
	}

	public void setBackground(Image background) {
		this.background = background;
	}

	public void addExtraTile(ExtraTile tile) {
		extraTiles.add(tile);
	}

	public List<ExtraTile> getExtraTiles() {
		return Collections.unmodifiableList(extraTiles);
	}

	// ---- beacons ----

	public void addBeacon(int x, int y) {
		beacons.add(new Beacon(x, y));
	}

	/**
	 * Index of the beacon lying at (x, y), or -1. Carried and eaten beacons do not count.
	 */
	public int getBeaconIndex(int x, int y) {
		for (int i = 0; i < beacons.size(); i++) {
			Beacon b = beacons.get(i);
			if (b.state == Beacon.ON_MAP && b.x == x && b.y == y) {
				return i;
			}
		}
		return -1;
	}

	public boolean containsBeacon(int x, int y) {
		return getBeaconIndex(x, y) >= 0;
	}

	public void pickUpBeacon(int ix) {
		beacons.get(ix).state = Beacon.CARRIED;
	}

	public void putDownBeacon(int ix, int x, int y) {
		Beacon b = beacons.get(ix);
		b.x = x;
		b.y = y;
		b.state = Beacon.ON_MAP;
	}

	/**
	 * The beacon stays in the list so that the other indices keep pointing at their beacons.
	 */
	public void removeBeacon(int ix) {
		beacons.get(ix).state = Beacon.REMOVED;
	}

	/**
	 * A new list of the beacons lying on the map.
	 */
	public ArrayList<Beacon> getBeacons() {
		ArrayList<Beacon> lying = new ArrayList<>();
		for (Beacon b : beacons) {
			if (b.state == Beacon.ON_MAP) {
				lying.add(b);
			}
		}
		return lying;
	}

	// ---- paint ----

	private static String strokeKey(int x, int y, char type) {
		return x + "," + y + type;
	}

	public void updateStroke(int x, int y, char type, char color) {
		strokes.put(strokeKey(x, y, type), new Stroke(x, y, type, color));
	}

	public void updateStroke(Stroke s) {
		strokes.put(strokeKey(s.x, s.y, s.type), s);
	}

	public Collection<Stroke> getStrokes() {
		return Collections.unmodifiableCollection(strokes.values());
	}

	private static char colorChar(Paint color) {
		return color == Paint.white ? 'w' : color == Paint.black ? 'b' : '\0';
	}

	private boolean hasStroke(int x, int y, char type, char c) {
		Stroke s = strokes.get(strokeKey(x, y, type));
		return s != null && s.color == c;
	}

	/**
	 * True if a stroke of that colour touches the cell: a dot on it, or a line that starts or ends
	 * on it. A line ends on the cell east of (for '-') or south of (for '|') its anchor.
	 */
	public boolean isPainted(int x, int y, Paint color) {
		char c = colorChar(color);
		if (c == '\0') {
			return false;
		}
		return hasStroke(x, y, '.', c) || hasStroke(x, y, '-', c) || hasStroke(x - 1, y, '-', c)
				|| hasStroke(x, y, '|', c) || hasStroke(x, y - 1, '|', c);
	}

	public boolean isPaintedWhite(int x, int y) {
		return isPainted(x, y, Paint.white);
	}

	public boolean isPaintedBlack(int x, int y) {
		return isPainted(x, y, Paint.black);
	}

	public void paint(int x, int y, Paint color) {
		char c = colorChar(color);
		if (c != '\0') {
			updateStroke(x, y, '.', c);
		}
	}

	/**
	 * Paints the line the robot drew from (x1, y1) to (x2, y2). If both coordinates changed, the
	 * horizontal part at y1 comes first, then the vertical part at x2.
	 */
	public void paint(int x1, int y1, int x2, int y2, Paint color) {
		char c = colorChar(color);
		if (c == '\0') {
			return;
		}
		for (int x = Math.min(x1, x2); x < Math.max(x1, x2); x++) {
			updateStroke(x, y1, '-', c);
		}
		for (int y = Math.min(y1, y2); y < Math.max(y1, y2); y++) {
			updateStroke(x2, y, '|', c);
		}
	}

	// ---- time and restore ----

	/**
	 * Advances every animation once, even where cells share one instance.
	 */
	public void update(long deltaT) {
		for (Animation a : animations) {
			a.update(deltaT);
		}
	}

	public void createRestorePoint() {
		savedBeacons = copyBeacons(beacons);
		savedStrokes = new LinkedHashMap<>(strokes);
	}

	public void restore() {
		if (savedBeacons != null) {
			beacons = copyBeacons(savedBeacons);
			strokes = new LinkedHashMap<>(savedStrokes);
		}
	}

	private static ArrayList<Beacon> copyBeacons(List<Beacon> from) {
		ArrayList<Beacon> copy = new ArrayList<>();
		for (Beacon b : from) {
			copy.add(b.copy());
		}
		return copy;
	}

	// ---- text and JSON ----

	/**
	 * The .map text of the current state (moved beacons and paint included), which
	 * ResourceManager.loadMap reads back to the same map.
	 */
	public String toMapString() {
		StringBuilder sb = new StringBuilder();
		if (!extraTiles.isEmpty()) {
			sb.append("extra:\n");
			for (ExtraTile t : extraTiles) {
				sb.append(t.name).append('@').append(t.x).append(',').append(t.y).append('\n');
			}
			sb.append('\n');
		}
		if (!strokes.isEmpty()) {
			sb.append("paint:\n");
			for (Stroke s : strokes.values()) {
				sb.append('(').append(s.color).append(',').append(s.type).append(',').append(s.x).append(',')
						.append(s.y).append(")\n");
			}
			sb.append('\n');
		}
		if (initialScript != null && !initialScript.isEmpty()) {
			sb.append("script:\n");
			// The loader ends the block at a blank line and drops lines starting with '#'.
			for (String line : initialScript.split("\n")) {
				if (!line.trim().isEmpty()) {
					sb.append(line.startsWith("#") ? " " : "").append(line).append('\n');
				}
			}
			sb.append('\n');
		}
		sb.append("map:\n").append(this);
		return sb.toString();
	}

	/**
	 * The grid rows in the .map format: beacons where they are now, '\0' as ' '.
	 */
	@Override
	public String toString() {
		char[][] rows = new char[height][width];
		int[] ends = new int[height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				char c = getImgKey(x, y);
				rows[y][x] = (c == '\0' || c == '*') ? ' ' : c;
				if (c != '\0') {
					ends[y] = x + 1;
				}
			}
		}
		for (Beacon b : beacons) {
			if (b.state != Beacon.REMOVED && inside(b.x, b.y) && rows[b.y][b.x] != '@') {
				rows[b.y][b.x] = '*';
				ends[b.y] = Math.max(ends[b.y], b.x + 1);
			}
		}
		StringBuilder sb = new StringBuilder();
		for (int y = 0; y < height; y++) {
			// A row starting with '#' would be dropped by the loader.
			if (ends[y] > 0 && rows[y][0] == '#') {
				rows[y][0] = ' ';
			}
			sb.append(rows[y], 0, ends[y]).append('\n');
		}
		return sb.toString();
	}

	/**
	 * The map as loaded (the restore point's strokes, beacons as in the grid) for the server's
	 * JSON.
	 */
	public RoboMap toRoboMap() {
		RoboMap m = new RoboMap();
		m.width = width;
		m.height = height;
		m.rows = new String[height];
		for (int y = 0; y < height; y++) {
			StringBuilder row = new StringBuilder();
			for (int x = 0; x < width; x++) {
				char c = getImgKey(x, y);
				row.append(c == '\0' ? ' ' : c);
			}
			m.rows[y] = row.toString();
		}
		m.robotStartX = getRobotStartX();
		m.robotStartY = getRobotStartY();
		m.extras = new ArrayList<>();
		for (ExtraTile t : extraTiles) {
			m.extras.add(new RoboMap.Extra(t.name, t.x, t.y));
		}
		m.strokes = new ArrayList<>();
		for (Stroke s : (savedStrokes != null ? savedStrokes : strokes).values()) {
			m.strokes.add(new RoboMap.Stroke(s.x, s.y, String.valueOf(s.type), String.valueOf(s.color)));
		}
		m.script = initialScript;
		return m;
	}

	/**
	 * Reads the JSON of toRoboMap through the ResourceManager's grid loader, so the skin's tiles
	 * are attached. Malformed JSON gives null.
	 */
	public static TileMap fromJsonString(String json) {
		RoboMap m;
		try {
			m = new Gson().fromJson(json, RoboMap.class);
		} catch (JsonParseException e) {
			return null;
		}
		if (m == null) {
			return null;
		}
		char[][] keys = new char[m.width][m.height];
		for (int y = 0; m.rows != null && y < Math.min(m.rows.length, m.height); y++) {
			for (int x = 0; x < Math.min(m.rows[y].length(), m.width); x++) {
				keys[x][y] = m.rows[y].charAt(x);
			}
		}
		List<ExtraTile> extras = new ArrayList<>();
		if (m.extras != null) {
			for (RoboMap.Extra e : m.extras) {
				extras.add(new ExtraTile(e.x, e.y, e.name));
			}
		}
		List<Stroke> strokeList = new ArrayList<>();
		if (m.strokes != null) {
			for (RoboMap.Stroke s : m.strokes) {
				strokeList.add(new Stroke(s.x, s.y, s.type.charAt(0), s.color.charAt(0)));
			}
		}
		TileMap map = Controller.getInstance().getResourceManager().loadMap(keys, extras, strokeList);
		map.setInitialScript(m.script);
		// The loader has set the start from an '@' in the rows; only without one is the JSON's used.
		if (map.robotStartX < 0) {
			map.setRobotStartPosition(m.robotStartX, m.robotStartY);
		}
		return map;
	}
}
