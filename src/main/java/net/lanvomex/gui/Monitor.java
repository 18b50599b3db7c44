package net.lanvomex.gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.lanvomex.Controller;
import net.lanvomex.ResourceManager;
import net.lanvomex.script.hook.CountingProfiler;
import net.lanvomex.script.hook.ExecutionListener;
import net.lanvomex.world.Robot;
import net.lanvomex.world.TileMap;
import net.lanvomex.world.World;

/**
 * The world view: draws the map, its paint and beacons, and the robot, and animates every robot
 * action. The World is always changed first; each action here then moves the shown robot from
 * the pose on screen to the World's pose and answers how long that takes in real milliseconds,
 * which the VisualVM waits before the next command.
 */
public class Monitor extends IMonitor {

    /** Animation lengths in ms at time dilatation 1. */
    private static final long MOVE_TIME = 400;
    private static final long ROTATE_TIME = 300;
    private static final long SEE_TIME = 300;
    private static final long GRIPPER_TIME = 400;
    /** Used when the skin lacks a paint or coin animation. */
    private static final long DEFAULT_EFFECT_TIME = 300;

    private static final double MIN_ZOOM = 0.25;
    private static final double MAX_ZOOM = 4;
    private static final double ZOOM_STEP = 1.25;

    private final World world;
    private final Skin skin;
    private final int grid;
    private TileMap map;

    private double zoom = 1.0;
    private boolean showGrid;
    private boolean showRadar;
    private boolean showStats;
    private boolean trackRobot;
    private boolean antiAliasing = true;
    private double timeDilatation = 1.0;
    private boolean paused;
    /** Real ms for which a fresh run keeps the view still, like the VM's start delay. */
    private long startDelay;

    private final List<ExecutionListener> executionListeners = new ArrayList<>();

    // The robot as shown: tile coordinates and degrees clockwise from north.
    double shownX;
    double shownY;
    double shownAngle;
    private double headAngle;
    private boolean gripperOpen;
    private boolean showCarriedBeacon;
    private final ArrayDeque<Tween> tweens = new ArrayDeque<>();

    private Animation paintAnimation;
    private boolean paintAnimationOff;
    private long paintTimeLeft;
    private String lastPaintColor = "White";
    private Animation coinAnimation;
    private long coinTimeLeft;

    private Image robotHead;
    private Image robotBody;
    private Image robotShadow;

    // View placement in screen pixels; pan is used while the robot is not tracked.
    private double offsetX;
    private double offsetY;
    private double panX;
    private double panY;
    private int dragX;
    private int dragY;
    private int mouseTileX;
    private int mouseTileY;

    private int pixelsRendered;
    private long fpsStart = System.currentTimeMillis();
    private int framesCounted;
    private int fps;
    private double cloudShift;

    /**
     * One step of the shown robot's movement. Position and angle go linearly from one pose to the
     * next; the peak values rise and fall back over the step, for a glance of the head or a bump
     * against a wall.
     */
    private static class Tween {
        double fromX, fromY, fromAngle;
        double toX, toY, toAngle;
        double peakX, peakY, peakHead;
        boolean gripper;
        long duration;
        long elapsed;
    }

    public Monitor(World world, Skin skin) {
        this.world = world;
        this.skin = skin;
        this.grid = skin.getGridSize();
        this.map = world.getMap();
        // Eco mode hides the radar only in the Controller, so the first state comes from there.
        Controller controller = Controller.getInstance();
        showGrid = controller.isShowGrid();
        showRadar = controller.isShowRadar();
        trackRobot = controller.isTrackRobot();

        setBackground(Color.DARK_GRAY);
        setDoubleBuffered(true);
        updateRobotImages();
        snapToWorld();
        setSize();

        MouseAdapter mouse = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                dragX = e.getX();
                dragY = e.getY();
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                if (!trackRobot) {
                    panX += e.getX() - dragX;
                    panY += e.getY() - dragY;
                    repaint();
                }
                dragX = e.getX();
                dragY = e.getY();
                mouseMoved(e);
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                double cell = grid * zoom;
                mouseTileX = (int) Math.floor((e.getX() - offsetX) / cell);
                mouseTileY = (int) Math.floor((e.getY() - offsetY) / cell);
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
    }

    @Override
    public void updateRobotImages() {
        ResourceManager rm = Controller.getInstance().getResourceManager();
        robotHead = rm.getRobotHeadImage();
        robotBody = rm.getRobotBodyImage();
        robotShadow = rm.getRobotShadowImage();
        if (robotShadow == null) {
            robotShadow = skin.getImage("robotShadow");
        }
        repaint();
    }

    //
    // View settings
    //

    @Override
    public void zoomIn() {
        setZoom(Math.min(MAX_ZOOM, zoom * ZOOM_STEP));
    }

    @Override
    public void zoomOut() {
        setZoom(Math.max(MIN_ZOOM, zoom / ZOOM_STEP));
    }

    /**
     * Keeps the point in the middle of the view in place when the view is not tracking.
     */
    private void setZoom(double newZoom) {
        double factor = newZoom / zoom;
        double cx = getWidth() / 2.0;
        double cy = getHeight() / 2.0;
        panX = cx - (cx - panX) * factor;
        panY = cy - (cy - panY) * factor;
        zoom = newZoom;
        setSize();
        repaint();
    }

    @Override
    public int virtualPixelsRendered() {
        return pixelsRendered;
    }

    @Override
    public boolean isShowGrid() {
        return showGrid;
    }

    @Override
    public void setShowGrid(boolean showGrid) {
        this.showGrid = showGrid;
        repaint();
    }

    @Override
    public void setShowRadar(boolean showRadar) {
        this.showRadar = showRadar;
        repaint();
    }

    @Override
    public void setShowStats(boolean showStats) {
        this.showStats = showStats;
        repaint();
    }

    @Override
    public boolean isTrackRobot() {
        return trackRobot;
    }

    /**
     * Turning tracking off keeps the view where it is; from there it can be dragged.
     */
    @Override
    public void setTrackRobot(boolean trackRobot) {
        if (this.trackRobot && !trackRobot) {
            panX = offsetX;
            panY = offsetY;
        }
        this.trackRobot = trackRobot;
        repaint();
    }

    @Override
    public void toggleGrid() {
        setShowGrid(!showGrid);
    }

    @Override
    public void toggleTrackRobot() {
        setTrackRobot(!trackRobot);
    }

    @Override
    public boolean isAntiAliasing() {
        return antiAliasing;
    }

    @Override
    public void setAntiAliasing(boolean antiAliasing) {
        this.antiAliasing = antiAliasing;
        repaint();
    }

    @Override
    public void toggleAntiAliasing() {
        setAntiAliasing(!antiAliasing);
    }

    @Override
    public TileMap getMap() {
        return map;
    }

    @Override
    public void setMap(TileMap map) {
        this.map = map;
        setSize();
        repaint();
    }

    @Override
    public void setSize() {
        if (map != null) {
            setPreferredSize(new Dimension((int) (map.getWidth() * grid * zoom), (int) (map.getHeight() * grid * zoom)));
        }
        revalidate();
    }

    @Override
    public double getTimeDilatation() {
        return timeDilatation;
    }

    @Override
    public void setTimeDilatation(double timeDilatation) {
        this.timeDilatation = timeDilatation;
    }

    @Override
    public int getMouseTileX() {
        return mouseTileX;
    }

    @Override
    public int getMouseTileY() {
        return mouseTileY;
    }

    @Override
    public void addExecutionListener(ExecutionListener listener) {
        executionListeners.add(listener);
    }

    //
    // Robot actions. Each is called after the World has changed and answers its length in real ms.
    //

    @Override
    public long moveRobotForward(int desired, int actual) {
        finishTweens();
        return realTime(addMove(desired, actual, 1));
    }

    /**
     * The compass move: the turn just started by rotateRobotRight runs first, and the move is
     * queued behind it, so the wait covers both.
     */
    @Override
    public long moveRobotForward(long rotateTimeout, int desired, int actual) {
        return rotateTimeout + realTime(addMove(desired, actual, 1));
    }

    @Override
    public long moveRobotBackward(int desired, int actual) {
        finishTweens();
        return realTime(addMove(desired, actual, -1));
    }

    @Override
    public long rotateRobotLeft(int degrees) {
        return rotate(-degrees);
    }

    @Override
    public long rotateRobotRight(int degrees) {
        return rotate(degrees);
    }

    @Override
    public long robotSeeLeft() {
        return see(-90);
    }

    @Override
    public long robotSeeRight() {
        return see(90);
    }

    @Override
    public long robotPaint() {
        Robot.Paint mode = world.getRobot().getPaintMode();
        lastPaintColor = mode == Robot.Paint.black ? "Black" : "White";
        return realTime(startPaintAnimation("paint" + lastPaintColor, false));
    }

    /**
     * Called while the World still holds the colour being switched off.
     */
    @Override
    public long robotPaintOff() {
        Robot.Paint mode = world.getRobot().getPaintMode();
        if (mode != Robot.Paint.off && mode != null) {
            lastPaintColor = mode == Robot.Paint.black ? "Black" : "White";
        }
        return realTime(startPaintAnimation("paint" + lastPaintColor + "Off", true));
    }

    @Override
    public long robotSwitchPaint() {
        return robotPaintOff() + robotPaint();
    }

    @Override
    public long robotFlipCoin() {
        coinAnimation = skin.getAnimation("coinFlip");
        coinTimeLeft = DEFAULT_EFFECT_TIME;
        if (coinAnimation != null) {
            coinAnimation.start();
            coinTimeLeft = Math.max(coinAnimation.getTotalDuration(), DEFAULT_EFFECT_TIME);
        }
        return realTime(coinTimeLeft);
    }

    /**
     * Also used for eating; a taken beacon shows in the gripper until the VM reports what became
     * of it.
     */
    @Override
    public long robotGripperGet(World.GripperGetEval eval) {
        showCarriedBeacon = world.getRobot().hasBeacon() || eval == World.GripperGetEval.success;
        return gripper();
    }

    @Override
    public long robotGripperPut(World.GripperPutEval eval) {
        showCarriedBeacon = world.getRobot().hasBeacon();
        return gripper();
    }

    @Override
    public void handlePickedItem() {
        showCarriedBeacon = world.getRobot().hasBeacon();
        repaint();
    }

    @Override
    public void handleEatenItem() {
        showCarriedBeacon = world.getRobot().hasBeacon();
        repaint();
    }

    /**
     * The strokes the robot leaves are part of the map, so a repaint shows them.
     */
    @Override
    public void resetCurrentPainting() {
        repaint();
    }

    private long addMove(int desired, int actual, int direction) {
        Robot robot = world.getRobot();
        Tween last = tweens.peekLast();
        double x = last == null ? shownX : last.toX;
        double y = last == null ? shownY : last.toY;
        double angle = last == null ? shownAngle : last.toAngle;
        long total = 0;
        if (actual != 0 || actual == desired) {
            Tween move = tween(x, y, angle, MOVE_TIME * Math.max(1, Math.abs(actual)));
            move.toX = robot.getX();
            move.toY = robot.getY();
            total += move.duration;
        }
        if (actual != desired) {
            // The robot hit something: it nudges towards it and back.
            double rad = Math.toRadians(robot.getOrientation());
            int sign = direction * Integer.signum(desired);
            Tween bump = tween(robot.getX(), robot.getY(), angle, MOVE_TIME);
            bump.peakX = 0.2 * sign * Math.sin(rad);
            bump.peakY = -0.2 * sign * Math.cos(rad);
            total += bump.duration;
        }
        return total;
    }

    private long rotate(int degrees) {
        finishTweens();
        Tween turn = tween(shownX, shownY, shownAngle, ROTATE_TIME * Math.abs(degrees) / 90);
        turn.toAngle = shownAngle + degrees;
        return realTime(turn.duration);
    }

    private long see(double headDegrees) {
        finishTweens();
        tween(shownX, shownY, shownAngle, SEE_TIME).peakHead = headDegrees;
        return realTime(SEE_TIME);
    }

    private long gripper() {
        finishTweens();
        tween(shownX, shownY, shownAngle, GRIPPER_TIME).gripper = true;
        repaint();
        return realTime(GRIPPER_TIME);
    }

    /**
     * Queues a step that stays at the given pose unless the caller sets its target.
     */
    private Tween tween(double x, double y, double angle, long duration) {
        Tween t = new Tween();
        t.fromX = t.toX = x;
        t.fromY = t.toY = y;
        t.fromAngle = t.toAngle = angle;
        t.duration = duration;
        tweens.add(t);
        return t;
    }

    private long startPaintAnimation(String key, boolean off) {
        paintAnimation = skin.getAnimation(key);
        paintAnimationOff = off;
        paintTimeLeft = DEFAULT_EFFECT_TIME;
        if (paintAnimation != null) {
            paintAnimation.start();
            paintTimeLeft = Math.max(paintAnimation.getTotalDuration(), 1);
        }
        return paintTimeLeft;
    }

    /**
     * Animation ms to the real ms the VM waits: a faster speed setting means a shorter wait.
     */
    private long realTime(long animationTime) {
        return (long) (animationTime / timeDilatation);
    }

    /**
     * A new action starts from where the last one ends, even if the timer has not yet shown all
     * of it.
     */
    private void finishTweens() {
        Tween last = tweens.peekLast();
        if (last != null) {
            shownX = last.toX;
            shownY = last.toY;
            shownAngle = normalise(last.toAngle);
        }
        headAngle = 0;
        gripperOpen = false;
        tweens.clear();
    }

    private void snapToWorld() {
        tweens.clear();
        Robot robot = world.getRobot();
        shownX = robot.getX();
        shownY = robot.getY();
        shownAngle = robot.getOrientation();
        headAngle = 0;
        gripperOpen = false;
        showCarriedBeacon = robot.hasBeacon();
    }

    private static double normalise(double angle) {
        return ((angle % 360) + 360) % 360;
    }

    //
    // Run control
    //

    /**
     * Drops what is running, shows the World as it is and forgets the last run's listeners; the
     * Controller adds the new run's listeners right after.
     */
    @Override
    public void start() {
        snapToWorld();
        executionListeners.clear();
        paused = false;
        startDelay = 0;
        paintAnimation = null;
        coinAnimation = null;
        repaint();
    }

    @Override
    public void start(long delay) {
        start();
        startDelay = delay;
    }

    @Override
    public void pause() {
        paused = true;
    }

    @Override
    public void resume() {
        paused = false;
    }

    @Override
    public void stop() {
        snapToWorld();
        coinAnimation = null;
        if (world.getRobot().getPaintMode() == Robot.Paint.off) {
            paintAnimation = null;
        }
        repaint();
    }

    /**
     * Advances the animations by the given real time, scaled by the time dilatation as the waits
     * the actions return are.
     */
    @Override
    public void update(long millis) {
        cloudShift += millis * 0.01;
        if (paused) {
            return;
        }
        if (startDelay > 0) {
            startDelay -= millis;
            return;
        }
        long time = (long) (millis * timeDilatation);

        long left = time;
        while (left > 0 && !tweens.isEmpty()) {
            Tween t = tweens.peek();
            long step = Math.min(left, t.duration - t.elapsed);
            t.elapsed += step;
            left -= step;
            if (t.elapsed >= t.duration) {
                tweens.poll();
                shownX = t.toX;
                shownY = t.toY;
                shownAngle = tweens.isEmpty() ? normalise(t.toAngle) : t.toAngle;
                headAngle = 0;
                gripperOpen = false;
            } else {
                double f = (double) t.elapsed / t.duration;
                double peak = 1 - Math.abs(2 * f - 1);
                shownX = t.fromX + (t.toX - t.fromX) * f + t.peakX * peak;
                shownY = t.fromY + (t.toY - t.fromY) * f + t.peakY * peak;
                shownAngle = t.fromAngle + (t.toAngle - t.fromAngle) * f;
                headAngle = t.peakHead * peak;
                gripperOpen = t.gripper;
            }
        }

        if (paintAnimation != null) {
            paintAnimation.update(time);
            paintTimeLeft -= time;
            // The brush stays down while painting; only the lifting animation goes away.
            if (paintAnimationOff && paintTimeLeft <= 0) {
                paintAnimation = null;
            }
        }
        if (coinAnimation != null) {
            coinAnimation.update(time);
            coinTimeLeft -= time;
            if (coinTimeLeft <= 0) {
                coinAnimation = null;
            }
        }
    }

    //
    // Drawing
    //

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        render((Graphics2D) g, getWidth(), getHeight());
    }

    /**
     * The view as shown, in an opaque RGB image: the screen dump is written as jpg, which ImageIO
     * cannot write with an alpha channel.
     */
    @Override
    public BufferedImage createSnapShot() {
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) {
            Dimension d = getPreferredSize();
            w = Math.max(1, Math.min(2048, d.width));
            h = Math.max(1, Math.min(2048, d.height));
        }
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = image.createGraphics();
        g2.setColor(getBackground());
        g2.fillRect(0, 0, w, h);
        render(g2, w, h);
        g2.dispose();
        return image;
    }

    private void render(Graphics2D g2, int w, int h) {
        countFrame();
        pixelsRendered = w * h;
        if (antiAliasing) {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        }
        if (map == null) {
            return;
        }
        double cell = grid * zoom;
        if (trackRobot) {
            offsetX = axisOffset(w, map.getWidth() * cell, (shownX + 0.5) * cell);
            offsetY = axisOffset(h, map.getHeight() * cell, (shownY + 0.5) * cell);
        } else {
            offsetX = panX;
            offsetY = panY;
        }

        AffineTransform screen = g2.getTransform();
        g2.translate(offsetX, offsetY);
        g2.scale(zoom, zoom);

        // Cells in view; tiles may reach a few cells right and down of their own cell.
        int x0 = Math.max(0, (int) Math.floor(-offsetX / cell) - 5);
        int y0 = Math.max(0, (int) Math.floor(-offsetY / cell) - 5);
        int x1 = Math.min(map.getWidth() - 1, (int) Math.ceil((w - offsetX) / cell));
        int y1 = Math.min(map.getHeight() - 1, (int) Math.ceil((h - offsetY) / cell));

        drawBackground(g2, x0, y0, x1, y1);
        for (int y = y0; y <= y1; y++) {
            for (int x = x0; x <= x1; x++) {
                drawTiles(g2, map.getUnderTiles(x, y), x, y);
            }
        }
        drawStrokes(g2);
        drawBeacons(g2);
        for (int y = y0; y <= y1; y++) {
            for (int x = x0; x <= x1; x++) {
                drawTiles(g2, map.getObstacleTiles(x, y), x, y);
            }
        }
        drawRobot(g2);
        for (int y = y0; y <= y1; y++) {
            for (int x = x0; x <= x1; x++) {
                drawTiles(g2, map.getOverTiles(x, y), x, y);
            }
        }
        drawClouds(g2, x0, y0, x1, y1);
        if (showGrid) {
            drawGrid(g2);
        }

        g2.setTransform(screen);
        if (showRadar) {
            drawRadar(g2, w, h);
        }
        if (showStats) {
            drawStats(g2);
        }
    }

    /**
     * A map narrower than the view is centred; a wider one follows the robot but never shows
     * space beyond its edges.
     */
    private static double axisOffset(int view, double mapSize, double robot) {
        if (mapSize <= view) {
            return (view - mapSize) / 2;
        }
        return Math.max(view - mapSize, Math.min(0, view / 2.0 - robot));
    }

    private void drawBackground(Graphics2D g2, int x0, int y0, int x1, int y1) {
        Image bg = map.getBackground() != null ? map.getBackground() : skin.getImage("background");
        drawRepeated(g2, bg, 0, x0, y0, x1, y1);
    }

    /**
     * Covers the given cells with copies of the image laid edge to edge from the map's top left
     * corner, moved right by shiftX; only the copies that reach into the cells are drawn.
     */
    private void drawRepeated(Graphics2D g2, Image img, int shiftX, int x0, int y0, int x1, int y1) {
        if (img == null || img.getWidth(null) <= 0 || img.getHeight(null) <= 0) {
            return;
        }
        int iw = img.getWidth(null);
        int ih = img.getHeight(null);
        int left = x0 * grid;
        int top = y0 * grid;
        int right = (x1 + 1) * grid;
        int bottom = (y1 + 1) * grid;
        for (int y = top - top % ih; y < bottom; y += ih) {
            for (int x = left - Math.floorMod(left - shiftX, iw); x < right; x += iw) {
                g2.drawImage(img, x, y, null);
            }
        }
    }

    private void drawTiles(Graphics2D g2, List<Animation> tiles, int x, int y) {
        for (Animation tile : tiles) {
            Image img = tile.getImage();
            if (img != null) {
                g2.drawImage(img, x * grid, y * grid, null);
            }
        }
    }

    /**
     * A dot sits on its cell; a line to the right or down is drawn half a cell further on, so it
     * joins the middles of the two cells it links.
     */
    private void drawStrokes(Graphics2D g2) {
        for (TileMap.Stroke s : map.getStrokes()) {
            String color = s.getColor() == 'b' ? "Black" : "White";
            int x = s.getX() * grid;
            int y = s.getY() * grid;
            String kind = "Dot";
            if (s.getType() == '-') {
                kind = "Right";
                x += grid / 2;
            } else if (s.getType() == '|') {
                kind = "Down";
                y += grid / 2;
            }
            Image img = skin.getImage("stroke" + color + kind);
            if (img != null) {
                g2.drawImage(img, x, y, null);
            } else {
                double c = grid / 2.0;
                g2.setColor(s.getColor() == 'b' ? Color.BLACK : Color.WHITE);
                g2.setStroke(new BasicStroke(grid / 6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                double x2 = s.getType() == '-' ? s.getX() * grid + c + grid : s.getX() * grid + c;
                double y2 = s.getType() == '|' ? s.getY() * grid + c + grid : s.getY() * grid + c;
                g2.draw(new Line2D.Double(s.getX() * grid + c, s.getY() * grid + c, x2, y2));
            }
        }
    }

    private void drawBeacons(Graphics2D g2) {
        Image img = skin.getImage("beacon");
        for (TileMap.Beacon b : map.getBeacons()) {
            drawBeacon(g2, img, b.getX() * grid, b.getY() * grid, grid);
        }
    }

    private void drawBeacon(Graphics2D g2, Image img, double x, double y, double size) {
        if (img != null) {
            g2.drawImage(img, (int) x, (int) y, (int) size, (int) size, null);
        } else {
            g2.setColor(Color.ORANGE);
            g2.fillOval((int) (x + size / 4), (int) (y + size / 4), (int) (size / 2), (int) (size / 2));
        }
    }

    private void drawRobot(Graphics2D g2) {
        double cx = (shownX + 0.5) * grid;
        double cy = (shownY + 0.5) * grid;
        AffineTransform saved = g2.getTransform();
        g2.translate(cx, cy);

        if (robotShadow != null) {
            drawCentred(g2, robotShadow, grid / 16.0, grid / 16.0);
        }
        if (paintAnimation != null && paintAnimation.getImage() != null) {
            drawCentred(g2, paintAnimation.getImage(), 0, 0);
        }

        g2.rotate(Math.toRadians(shownAngle));
        if (robotBody != null) {
            drawCentred(g2, robotBody, 0, 0);
        } else {
            g2.setColor(Color.LIGHT_GRAY);
            g2.fillOval(-grid / 3, -grid / 3, 2 * grid / 3, 2 * grid / 3);
        }
        // The gripper sits on the front edge of the body.
        double front = robotBody != null ? robotBody.getHeight(null) / 2.0 : grid / 3.0;
        Image gripper = skin.getImage(gripperOpen ? "robotGripperOpen" : "robotGripperClosed");
        if (gripper != null) {
            drawCentred(g2, gripper, 0, -front);
        }
        if (showCarriedBeacon) {
            drawBeacon(g2, skin.getImage("beacon"), -grid / 6.0, -front - grid / 3.0, grid / 3.0);
        }
        g2.rotate(Math.toRadians(headAngle));
        if (robotHead != null) {
            drawCentred(g2, robotHead, 0, 0);
        } else {
            g2.setColor(Color.RED);
            g2.fillPolygon(new int[] { 0, -grid / 6, grid / 6 }, new int[] { -grid / 3, 0, 0 }, 3);
        }
        g2.setTransform(saved);

        if (coinAnimation != null && coinAnimation.getImage() != null) {
            Image coin = coinAnimation.getImage();
            g2.drawImage(coin, (int) (cx - coin.getWidth(null) / 2.0), (int) (cy - grid * 0.6 - coin.getHeight(null)), null);
        }
    }

    private static void drawCentred(Graphics2D g2, Image img, double dx, double dy) {
        g2.drawImage(img, (int) (dx - img.getWidth(null) / 2.0), (int) (dy - img.getHeight(null) / 2.0), null);
    }

    /**
     * The skin's clouds drift slowly over the map.
     */
    private void drawClouds(Graphics2D g2, int x0, int y0, int x1, int y1) {
        java.awt.Shape clip = g2.getClip();
        g2.clipRect(0, 0, map.getWidth() * grid, map.getHeight() * grid);
        drawRepeated(g2, skin.getImage("clouds"), (int) cloudShift, x0, y0, x1, y1);
        g2.setClip(clip);
    }

    private void drawGrid(Graphics2D g2) {
        int w = map.getWidth() * grid;
        int h = map.getHeight() * grid;
        g2.setColor(new Color(0, 0, 0, 50));
        g2.setStroke(new BasicStroke(1f / (float) zoom));
        for (int x = 0; x <= map.getWidth(); x++) {
            g2.draw(new Line2D.Double(x * grid, 0, x * grid, h));
        }
        for (int y = 0; y <= map.getHeight(); y++) {
            g2.draw(new Line2D.Double(0, y * grid, w, y * grid));
        }
    }

    /**
     * A mini-map in the top right corner: walls, beacons, paint, the robot, and the part of the
     * map the view shows.
     */
    private void drawRadar(Graphics2D g2, int w, int h) {
        int mw = map.getWidth();
        int mh = map.getHeight();
        if (mw == 0 || mh == 0) {
            return;
        }
        double s = Math.max(1, Math.min(6, 150.0 / Math.max(mw, mh)));
        int rw = (int) Math.ceil(mw * s);
        int rh = (int) Math.ceil(mh * s);
        int rx = w - rw - 10;
        int ry = 10;
        g2.setStroke(new BasicStroke(1f));
        g2.setColor(new Color(0, 0, 0, 140));
        g2.fillRect(rx - 2, ry - 2, rw + 4, rh + 4);
        g2.setColor(new Color(160, 160, 160, 220));
        for (int y = 0; y < mh; y++) {
            for (int x = 0; x < mw; x++) {
                if (map.isObstacle(x, y)) {
                    g2.fillRect(rx + (int) (x * s), ry + (int) (y * s), (int) Math.ceil(s), (int) Math.ceil(s));
                }
            }
        }
        for (TileMap.Stroke st : map.getStrokes()) {
            g2.setColor(st.getColor() == 'b' ? Color.BLACK : Color.WHITE);
            int x2 = st.getX() + (st.getType() == '-' ? 1 : 0);
            int y2 = st.getY() + (st.getType() == '|' ? 1 : 0);
            g2.drawLine(rx + (int) ((st.getX() + 0.5) * s), ry + (int) ((st.getY() + 0.5) * s), rx + (int) ((x2 + 0.5) * s),
                    ry + (int) ((y2 + 0.5) * s));
        }
        g2.setColor(Color.YELLOW);
        for (TileMap.Beacon b : map.getBeacons()) {
            g2.fillRect(rx + (int) (b.getX() * s), ry + (int) (b.getY() * s), (int) Math.ceil(s), (int) Math.ceil(s));
        }
        g2.setColor(Color.RED);
        int rs = (int) Math.max(3, s);
        g2.fillRect(rx + (int) ((shownX + 0.5) * s) - rs / 2, ry + (int) ((shownY + 0.5) * s) - rs / 2, rs, rs);

        double cell = grid * zoom;
        g2.setColor(Color.WHITE);
        java.awt.Shape clip = g2.getClip();
        g2.clipRect(rx - 2, ry - 2, rw + 4, rh + 4);
        g2.drawRect(rx + (int) (-offsetX / cell * s), ry + (int) (-offsetY / cell * s), (int) (w / cell * s), (int) (h / cell * s));
        g2.setClip(clip);
    }

    private void drawStats(Graphics2D g2) {
        List<String> lines = new ArrayList<>();
        Robot robot = world.getRobot();
        lines.add("fps: " + fps);
        lines.add("time dilatation: " + String.format("%.2f", timeDilatation));
        lines.add("robot: x=" + robot.getX() + " y=" + robot.getY() + " orientation=" + robot.getOrientation());
        lines.add("mouse tile: " + mouseTileX + ", " + mouseTileY);
        lines.add("zoom: " + String.format("%.2f", zoom));
        for (ExecutionListener listener : executionListeners) {
            if (listener instanceof CountingProfiler) {
                // Only the counts that are not 0, a few to a line, so the overlay stays narrow.
                StringBuilder line = new StringBuilder();
                for (Map.Entry<String, Integer> count : new TreeMap<>(((CountingProfiler) listener).asHashMap()).entrySet()) {
                    if (count.getValue() != null && count.getValue() != 0) {
                        if (line.length() > 40) {
                            lines.add(line.toString());
                            line.setLength(0);
                        }
                        line.append(line.length() == 0 ? "" : ", ").append(count.getKey()).append('=').append(count.getValue());
                    }
                }
                if (line.length() > 0) {
                    lines.add(line.toString());
                }
            }
        }
        g2.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        int lh = g2.getFontMetrics().getHeight();
        int tw = 0;
        for (String line : lines) {
            tw = Math.max(tw, g2.getFontMetrics().stringWidth(line));
        }
        g2.setColor(new Color(0, 0, 0, 150));
        g2.fillRect(8, 8, tw + 12, lh * lines.size() + 8);
        g2.setColor(Color.WHITE);
        for (int i = 0; i < lines.size(); i++) {
            g2.drawString(lines.get(i), 14, 12 + lh * (i + 1) - 4);
        }
    }

    private void countFrame() {
        framesCounted++;
        long now = System.currentTimeMillis();
        if (now - fpsStart >= 1000) {
            fps = (int) (framesCounted * 1000 / (now - fpsStart));
            framesCounted = 0;
            fpsStart = now;
        }
    }
}
