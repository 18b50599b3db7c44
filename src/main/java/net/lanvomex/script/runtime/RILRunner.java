/*
 * Parses text made of procedures into instruction lists and runs them on a stack machine that
 * drives the robot in the Controller's world. execute splits the text into lines and
 * space-separated words and groups the lines after each "proc NAME ..." under that name. It then
 * resets the per-run state, reads limits from the options, copies the environment into the heap of
 * globals, and lets runProgram start a "main" frame. runProgram fetches the instruction at the top
 * frame's pointer, hands it to performCommand and advances the pointer. It drops frames whose
 * pointer has left their procedure, and it stops when doEnd is set or main runs out. Values pass
 * through the top frame's stack via pushValue and popValue, and runtime messages come back in an
 * ExecResult.
 */
package net.lanvomex.script.runtime;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import net.lanvomex.Controller;
import net.lanvomex.script.command.JumpCommand;
import net.lanvomex.script.command.SeeCommand;
import net.lanvomex.script.compile.Value;
import net.lanvomex.script.compile.Values;
import net.lanvomex.script.hook.ExecutionListener;
import net.lanvomex.server.ExecResult;
import net.lanvomex.util.collection.MapUtil;
import net.lanvomex.util.random.MersenneTwisterFast;
import net.lanvomex.world.Robot;
import net.lanvomex.world.Robot.Paint;
import net.lanvomex.world.TileMap;
import net.lanvomex.world.World;

/**
 * Runs RIL code: procedures made of lines of space separated instructions.
 */

public class RILRunner {

    private HashMap<String, List<String[]>> ril; // procedure name -> its instructions
    private HashMap<String, String[]> procParams; // procedure name -> parameter names of its header
    /**
     * Call stack. For each step, the top frame supplies the instruction, the value stack and the
     * parameters.
     */
    private Stack<Frame> frameStack;
    /**
     * Global variables by name. They are seeded from the environment, written by asn for names
     * that aren't parameters of the current frame, and read by var, getValue and getHeapVar. Their
     * count is what maxHeapSize limits.
     */
    private HashMap<String, Integer> heap;
    /**
     * Source of the coin flips of fc; it is recreated on every execute.
     */
    private MersenneTwisterFast random;
    private ExecutionListener[] executionListeners;
    /**
     * Messages gathered by showMessage, capped at maxRuntimeMessages, and returned as the
     * ExecResult's message array.
     */
    private ArrayList<RunMessage> runMessages;
    /**
     * Robot cell before (1) and after (2) each command; performCommand compares them to paint the
     * path crossed while paint mode is on.
     */
    private int robotX1, robotY1, robotX2, robotY2;
    /**
     * Values popped by the current command, kept in push order because popValue inserts each one
     * at the front. It is replaced at the start of every command.
     */
    private List<Value<Integer>> lastArgs;
    /**
     * Why the run stopped. It is set by the limit checks, by "end", or by runProgram when main
     * runs out of instructions.
     */
    private Termination termination;
    /**
     * Stop flag that runProgram checks before each instruction. It is set by "end" and by the
     * command, heap and call-stack limits.
     */
    private boolean doEnd;


    /**
     * Stop reasons stored in termination; normal covers both "end" and main running past its last
     * instruction.
     */
    public enum Termination {
        normal,
        maxCommandsExceeded,
        maxHeapExceeded,
        maxCallStackExceeded
    }

    /**
     * Limits are read again on each execute. For commands and heap, zero or less disables the
     * check, while the call-stack limit is off only when negative.
     */
    private int maxCommandsToExecute = -1;
    private int maxCallStackSize = -1;
    private int maxHeapSize = -1;
    /**
     * Counts commands against maxCommandsToExecute; it is incremented only after both limit checks
     * pass.
     */
    private int commandsExecuted = 0;

    /**
     * Cap on the messages kept per run; further showMessage calls are dropped silently.
     */
    private int maxRuntimeMessages = 150;
    private int runTimeMessageCount = 0;

    private Map<String, String> executionOptions;

    /**
     * Looks up a global only, never a frame parameter, and matches the name exactly. It returns
     * null before the first execute or when the name is unset.
     */
    public Integer getValue(String variableName) {
        if (heap == null) {
            return null;
        }
        if (heap.containsKey(variableName)) {
            return heap.get(variableName);
        }
        return null;
    }

    /**
     * Parses and runs the program in one call; the heap stays readable afterwards through getValue
     * and getHeapVar.
     */
    public ExecResult execute(String ril, Map<String, String> options,
            HashMap<String, Integer> environment,
            ExecutionListener... executionListeners) {
        return execute(ril, options, environment, true, executionListeners);
    }

    /**
     * With doRun false, the text is parsed and the state reset without running, so the result
     * carries an empty message list.
     */
    private ExecResult execute(String ril, Map<String, String> options,
            HashMap<String, Integer> environment, boolean doRun,
            ExecutionListener... executionListeners) {
        this.ril = new HashMap<>();
        procParams = new HashMap<>();
        ArrayList<String[]> currentProcCmds = null;
        // Each line is one instruction whose words are split on single spaces, so ops[0] is the
        // opcode and the rest are operands. An empty line inside a procedure becomes an
        // instruction matching no case, which only counts as a step.
        for (String line : ril.split("\n")) {
            String[] ops = line.split(" ");
            // A repeated proc name replaces the earlier body and parameter list.
            if ("proc".equals(ops[0])) {
                currentProcCmds = new ArrayList<>();
                this.ril.put(ops[1], currentProcCmds);
                // "proc NAME p0 p1": a call binds its arguments to p0, p1 in this order
                procParams.put(ops[1], Arrays.copyOfRange(ops, 2, ops.length));
            } else if (!"procend".equals(ops[0])) {
                // Lines after a procend keep going into the previous procedure, because procend
                // doesn't reset currentProcCmds; only lines before the first proc are rejected.
                if (currentProcCmds == null) {
                    throw new IllegalArgumentException("Malformed RIL");
                }
                currentProcCmds.add(ops);
            }
        }

        // Per-run state is rebuilt here, so one runner can execute several programs in turn.
        frameStack = new Stack<>();
        heap = new HashMap<>();
        random = new MersenneTwisterFast();
        commandsExecuted = 0;
        // end sets doEnd, so every run starts it afresh
        doEnd = false;
        runTimeMessageCount = 0;
        runMessages = new ArrayList<>();

        executionOptions = options;
        if(environment == null) {
            environment = new HashMap<>();
        }

        maxCommandsToExecute = MapUtil.getInt(options, "maxCommandsToExecute", -1);
        // Without its own option, the call-stack limit follows the command limit. With no options
        // at all both are -1, and neither check applies.
        maxCallStackSize = MapUtil.getInt(options, "maxCallStackSize", maxCommandsToExecute);
        maxHeapSize = MapUtil.getInt(options, "maxHeapSize", -1);
        this.executionListeners = executionListeners;

        // copy environment into heap now
        for (Map.Entry<String, Integer> entry : environment.entrySet()) {
            // Environment entries count toward maxHeapSize from the first command on.
            heap.put(entry.getKey(), entry.getValue());
        }

        if (doRun) {
            runProgram();
        }
        // The result carries only the collected messages besides the leading true; variables are
        // read from the runner afterwards.
        return new ExecResult(true, runMessages.toArray(new RunMessage[runMessages.size()]), null, null, null, null);
    }

    /**
     * Executes one instruction against the Controller's current world. It checks the limits,
     * counts the command, dispatches on the opcode, then paints any cells crossed. Robot actions
     * and see push a result only while the frame is inside an expression; int, var and the
     * operators push regardless.
     */
    private void performCommand(String[] op) {
        Controller controller = Controller.getInstance();
        // Limits are checked before counting. With maxCommandsToExecute 3, the fourth call sets
        // doEnd without executing, and runProgram still advances the pointer once before it stops.
        if (maxCommandsToExecute > 0 && commandsExecuted >= maxCommandsToExecute ) {
            termination = Termination.maxCommandsExceeded;
            doEnd = true;
            return;
        }
        // Uses the heap size from before this command, so one more global can still be added.
        // Example: with limit 5 and size 4, an asn of a new name makes 5, and the next command
        // stops the run.
        if (maxHeapSize > 0 && heap.size() >= maxHeapSize ) {
            termination = Termination.maxHeapExceeded;
            doEnd = true;
            return;
        }
        commandsExecuted++;
        lastArgs = new LinkedList<Value<Integer>>();
        World world = controller.getWorld();
        Robot robot = world.getRobot();

        robotX1 = robot.getX();
        robotY1 = robot.getY();
        for (ExecutionListener listener : executionListeners) {
        }
        // The top frame is read once, so after a call the rest of this command still refers to the
        // caller's frame.
        Frame currentFrame = frameStack.peek();
        String cmd = op[0];

        switch (cmd) {
            // "[" and "]" bracket an expression; inside one, robot actions leave their result on
            // the stack for the enclosing computation.
            case "[":
                currentFrame.inExpression = true;
                break;
            case "]":
                currentFrame.inExpression = false;
                break;
            case "shi":
                // shi prints the popped value to stdout and, inside an expression, puts it back.
                int i = popValue();
                System.out.println(i);
                if (currentFrame.inExpression) {
                    pushValue(i);
                }
                break;
            case "f":
                int amount = popValue();
                // The pushed result is the value returned by moveRobotForward, not the requested
                // amount.
                int actualAmount = world.moveRobotForward(amount);
                if (currentFrame.inExpression) {
                    pushValue(actualAmount);
                }
                break;
            case "b":
                amount = popValue();
                actualAmount = world.moveRobotBackward(amount);
                if (currentFrame.inExpression) {
                    pushValue(actualAmount);
                }
                break;
            case "r":
                amount = popValue();
                // Amounts are quarter turns: 1 is 90 degrees, 3 is 270 and -1 is -90. The pushed
                // result is the count, not the degrees.
                int deg = amount * 90;
                world.rotateRobotRight(deg);
                if (currentFrame.inExpression) {
                    pushValue(amount);
                }
                break;
            case "l":
                amount = popValue();
                deg = amount * 90;
                world.rotateRobotLeft(deg);
                if (currentFrame.inExpression) {
                    pushValue(amount);
                }
                break;
            case "n": {
                // Compass moves first turn to face the named direction with one right rotation,
                // then move forward. For north, facing EAST gives -90 (a left quarter turn) and
                // facing SOUTH gives 180. An orientation matching none of the four cases leaves 0.
                int currentOrientation = robot.getOrientation();
                int rotateClockWise = 0;
                switch (currentOrientation) {
                    case Robot.NORTH:
                        rotateClockWise = 0; // North
                        break;
                    case Robot.EAST:
                        rotateClockWise = -90; // East
                        break;
                    case Robot.SOUTH:
                        rotateClockWise = 180; // South
                        break;
                    case Robot.WEST:
                        rotateClockWise = 90; // West
                        break;
                }
                world.rotateRobotRight(rotateClockWise);
                // The amount is popped after the turn, so with amount 0 the robot still turns but
                // doesn't move.
                amount = popValue();
                actualAmount = world.moveRobotForward(amount);
                if (currentFrame.inExpression) {
                    pushValue(actualAmount);
                }
                break;
            }
            case "s": {
                // Same scheme toward south: from WEST, -90 turns left to face south; from EAST, 90
                // turns right.
                int currentOrientation = robot.getOrientation();
                int rotateClockWise = 0;
                switch (currentOrientation) {
                    case Robot.NORTH:
                        rotateClockWise = 180; // North
                        break;
                    case Robot.EAST:
                        rotateClockWise = 90; // East
                        break;
                    case Robot.SOUTH:
                        rotateClockWise = 0; // South
                        break;
                    case Robot.WEST:
                        rotateClockWise = -90; // West
                        break;
                }
                world.rotateRobotRight(rotateClockWise);
                amount = popValue();
                actualAmount = world.moveRobotForward(amount);
                if (currentFrame.inExpression) {
                    pushValue(actualAmount);
                }
                break;
            }
            case "e": {
                // Toward east: from NORTH turn 90 right, from SOUTH 90 left, from WEST half a
                // turn.
                int currentOrientation = robot.getOrientation();
                int rotateClockWise = 0;
                switch (currentOrientation) {
                    case Robot.NORTH:
                        rotateClockWise = 90; // North
                        break;
                    case Robot.EAST:
                        rotateClockWise = 0; // East
                        break;
                    case Robot.SOUTH:
                        rotateClockWise = -90; // South
                        break;
                    case Robot.WEST:
                        rotateClockWise = 180; // West
                        break;
                }
                world.rotateRobotRight(rotateClockWise);
                amount = popValue();
                actualAmount = world.moveRobotForward(amount);
                if (currentFrame.inExpression) {
                    pushValue(actualAmount);
                }
                break;
            }
            case "w": {
                // Toward west: from NORTH turn 90 left, from SOUTH 90 right, from EAST half a
                // turn.
                int currentOrientation = robot.getOrientation();
                int rotateClockWise = 0;
                switch (currentOrientation) {
                    case Robot.NORTH:
                        rotateClockWise = -90; // North
                        break;
                    case Robot.EAST:
                        rotateClockWise = 180; // East
                        break;
                    case Robot.SOUTH:
                        rotateClockWise = 90; // South
                        break;
                    case Robot.WEST:
                        rotateClockWise = 0; // West
                        break;
                }
                world.rotateRobotRight(rotateClockWise);
                amount = popValue();
                actualAmount = world.moveRobotForward(amount);
                if (currentFrame.inExpression) {
                    pushValue(actualAmount);
                }
                break;
            }
            case "see":
                // As a statement, see does nothing. Any direction word other than left and right
                // means front.
                if (currentFrame.inExpression) {
                    SeeCommand.Direction dir = null;
                    // "see DIRECTION SUBJECT"
                    switch (op[1]) {
                        case "left":
                            dir = SeeCommand.Direction.left;
                            break;
                        case "right":
                            dir = SeeCommand.Direction.right;
                            break;
                        default:
                            dir = SeeCommand.Direction.front;
                            break;
                    }
                    Point p = robot.lookAt(dir);
                    TileMap map = world.getMap();

                    // beacon and obstacle test the single cell returned by lookAt and push 1 or 0.
                    // white, black and clear push what the world's range methods return for that
                    // direction. An unknown subject pushes nothing.
                    switch (op[2]) {
                        case "beacon":
                            currentFrame.valueStack.push(map.containsBeacon(p.x, p.y) ? 1 : 0);
                            break;
                        case "white":
                            currentFrame.valueStack.push(world.rangeColor(dir, Paint.white));
                            break;
                        case "black":
                            currentFrame.valueStack.push(world.rangeColor(dir, Paint.black));
                            break;
                        case "obstacle":
                            currentFrame.valueStack.push(map.isClear(p.x, p.y) ? 0 : 1);
                            break;
                        case "clear":
                            currentFrame.valueStack.push(world.rangeClear(dir));
                            break;
                    }

                }
                break;
            case "int":
                // int pushes its literal whether or not the frame is in an expression.
                currentFrame.valueStack.push(Values.parseInt(op[1], 0));
                break;
            case "var": {
                // a parameter of this frame, else a global; an unnamed variable is written as its value
                Integer value = currentFrame.args.get(op[1]);
                if (value == null) {
                    value = heap.get(op[1]);
                }
                pushValue(value != null ? value : Values.parseInt(op[1], 0));
                break;
            }
            case "neg":
                pushValue(-popValue());
                break;
            case "call": {
                // "call NAME ARITY": arguments are popped last to first, so the first parameter
                // gets the value pushed first
                Frame newFrame = new Frame(currentFrame, op[1], 0);
                String[] params = procParams.get(op[1]);
                // Example: with "proc p a b", pushing 7 then 9 and running "call p 2", i1=1 pops 9
                // into b and i1=0 pops 7 into a. Values beyond the header are popped and dropped.
                // Parameters without a value stay unset, so var falls back to a global or the
                // literal. All pops come from the caller, since the new frame is not yet pushed.
                for (int i1 = Values.parseInt(op[2], 0) - 1; i1 >= 0; i1--) {
                    int val = popValue();
                    if (params != null && i1 < params.length) {
                        newFrame.args.put(params[i1], val);
                    }
                }
                // the new frame keeps pointer 0: runProgram advances the caller's frame
                pushFrame(newFrame);
                break;
            }
            case "end":
                // end only sets the flag; runProgram stops before the next instruction, in
                // whichever frame is active.
                doEnd = true;
                break;
            case "pw":
                // Paint opcodes push 1 when the mode changed and 0 when it was already set,
                // queuing a message in that case. Switching a colour on also paints the current
                // cell at once.
                if (robot.getPaintMode() == Paint.off) {
                    robot.setPaintMode(Paint.white);
                    world.getMap().paint(robot.getX(), robot.getY(), Paint.white);
                    if (currentFrame.inExpression) {
                        pushValue(1);
                    }
                } else if (robot.getPaintMode() == Paint.white) {
                    showMessage("robo.message.AlreadyPaintWhite", -1);
                    if (currentFrame.inExpression) {
                        pushValue(0);
                    }
                } else {
                    robot.setPaintMode(Paint.white);
                    world.getMap().paint(robot.getX(), robot.getY(), Paint.white);
                    if (currentFrame.inExpression) {
                        pushValue(1);
                    }
                }
                break;
            case "pb":
                if (robot.getPaintMode() == Paint.off) {
                    robot.setPaintMode(Paint.black);
                    world.getMap().paint(robot.getX(), robot.getY(), Paint.black);
                    if (currentFrame.inExpression) {
                        currentFrame.valueStack.push(1);
                    }
                } else if (robot.getPaintMode() == Paint.black) {
                    showMessage("robo.message.AlreadyPaintBlack", -1);
                    if (currentFrame.inExpression) {
                        pushValue(0);
                    }
                } else {
                    robot.setPaintMode(Paint.black);
                    world.getMap().paint(robot.getX(), robot.getY(), Paint.black);
                    if (currentFrame.inExpression) {
                        pushValue(1);
                    }
                }
                break;
            case "sp":
                // sp never paints; it only turns the mode off.
                if (robot.getPaintMode() == Paint.off) {
                    showMessage("robo.message.AlreadyStopPainting", -1);
                    if (currentFrame.inExpression) {
                        pushValue(0);
                    }
                } else {
                    robot.setPaintMode(Paint.off);
                    if (currentFrame.inExpression) {
                        pushValue(1);
                    }
                }
                break;
            case "gg":
                // Each failure outcome queues its own message and yields 0; any other outcome
                // yields 1.
                World.GripperGetEval ggEval = world.gripperGet();
                if (ggEval == World.GripperGetEval.againstObstacle) {
                    showMessage("robo.message.GripperGetAgainstObstacle", -1);
                    if (currentFrame.inExpression) {
                        pushValue(0);
                    }
                } else if (ggEval == World.GripperGetEval.noBeacon) {
                    showMessage("robo.message.GripperGetNoBeacon", -1);
                    if (currentFrame.inExpression) {
                        pushValue(0);
                    }
                } else if (ggEval == World.GripperGetEval.alreadyBeacon) {
                    showMessage("robo.message.GripperGetAlreadyBeacon", -1);
                    if (currentFrame.inExpression) {
                        pushValue(0);
                    }
                } else {
                    if (currentFrame.inExpression) {
                        pushValue(1);
                    }
                }
                break;
            case "ge":
                // ge checks only the obstacle and missing-beacon outcomes; any other outcome
                // yields 1.
                World.GripperGetEval geEval = world.gripperEat();
                if (geEval == World.GripperGetEval.againstObstacle) {
                    showMessage("robo.message.GripperGetAgainstObstacle", -1);
                    if (currentFrame.inExpression) {
                        pushValue(0);
                    }
                } else if (geEval == World.GripperGetEval.noBeacon) {
                    showMessage("robo.message.GripperGetNoBeacon", -1);
                    if (currentFrame.inExpression) {
                        pushValue(0);
                    }
                } else {
                    if (currentFrame.inExpression) {
                        pushValue(1);
                    }
                }
                break;
            case "gp":
                World.GripperPutEval gpEval = world.gripperPut();
                if (gpEval == World.GripperPutEval.againstObstacle) {
                    showMessage("robo.message.GripperPutAgainstObstacle", -1);
                    if (currentFrame.inExpression) {
                        pushValue(0);
                    }
                } else if (gpEval == World.GripperPutEval.noBeacon) {
                    showMessage("robo.message.GripperPutNoBeacon", -1);
                    if (currentFrame.inExpression) {
                        pushValue(0);
                    }
                } else {
                    if (currentFrame.inExpression) {
                        pushValue(1);
                    }
                }
                break;
            case "fc":
                currentFrame.valueStack.push(random.nextInt(2)); // flip a coin: 0 or 1
                break;
            case "jmpa":
                // The operand is a 0-based instruction index in the current procedure. Storing it
                // minus one lets runProgram's increment land on it: jmpa 4 stores 3, and the
                // increment makes it 4.
                frameStack.peek().commandPointer = Values.parseInt(op[1], frameStack.peek().commandPointer + 1) - 1;
                break;
            case "jmpr":
                // Relative to the jump itself: at index 5, jmpr -2 stores 5 - 3 = 2, and the
                // increment gives 3. jmpr 1 simply moves on to the next instruction.
                frameStack.peek().commandPointer += Values.parseInt(op[1], 1) - 1;
                break;
            case "jmpz":
                // The condition is consumed either way, and the jump happens only when it is 0.
                if (popValue() == 0) {
                    frameStack.peek().commandPointer = Values.parseInt(op[1], frameStack.peek().commandPointer + 1) - 1;
                }
                break;
            case "ret":
                // allow this command at anytime, jump to end of procedure scope.
                frameStack.peek().commandPointer = ril.get(currentFrame.signature).size();
                if (!currentFrame.valueStack.isEmpty()) {
                    int value = currentFrame.valueStack.pop();
                    if (currentFrame.context != null && currentFrame.context.inExpression) {
                        currentFrame.context.valueStack.push(value);
                    }
                }
                break;
            case "lt": {
                // Binary operators pop the right operand first: after pushing 5 then 3, sub gives
                // 5 - 3 = 2 and lt gives false.
                int b = popValue();
                int a = popValue();
                pushValue(Values.asInt(a < b));
                break;
            }
            case "leq": {
                int b = popValue();
                int a = popValue();
                pushValue(Values.asInt(a <= b));
                break;
            }
            case "gt": {
                int b = popValue();
                int a = popValue();
                pushValue(Values.asInt(a > b));
                break;
            }
            case "geq": {
                int b = popValue();
                int a = popValue();
                pushValue(Values.asInt(a >= b));
                break;
            }
            case "eq": {
                int b = popValue();
                int a = popValue();
                pushValue(Values.asInt(a == b));
                break;
            }
            case "neq": {
                int b = popValue();
                int a = popValue();
                pushValue(Values.asInt(a != b));
                break;
            }
            case "and": {
                int b = popValue();
                int a = popValue();
                // Both operands are always popped and evaluated, so nothing short-circuits at this
                // level.
                pushValue(Values.asInt(Values.asBoolean(a) && Values.asBoolean(b)));
                break;
            }
            case "or": {
                int b = popValue();
                int a = popValue();
                pushValue(Values.asInt(Values.asBoolean(a) || Values.asBoolean(b)));
                break;
            }
            case "not": {
                int a = popValue();
                // Only 0 counts as false, so any other value, negative included, negates to false.
                pushValue(Values.asInt(a == 0));
                break;
            }
            case "add": {
                int b = popValue();
                int a = popValue();
                pushValue(a + b);
                break;
            }
            case "sub": {
                int b = popValue();
                int a = popValue();
                pushValue(a - b);
                break;
            }
            case "mul": {
                int b = popValue();
                int a = popValue();
                // int arithmetic wraps on overflow, as Java int does.
                pushValue(a * b);
                break;
            }
            case "div": {
                int b = popValue();
                int a = popValue();
                // Division truncates toward zero, as in Java, so -7 / 2 is -3. A zero divisor
                // throws ArithmeticException out of execute.
                pushValue(a / b);
                break;
            }
            case "asn":
                String varname = op[1];
                // asn writes the current frame's parameter when it has one by that name, otherwise
                // a global; new globals enlarge the heap that maxHeapSize checks.
                if (currentFrame.args.containsKey(varname)) {
                    currentFrame.args.put(varname, popValue());
                } else {
                    heap.put(varname, popValue());
                }
                break;
        }

        // note that the robot has moved, if so.
        robotX2 = robot.getX();
        // The path runs from the cell before this command to the one after, in the mode active
        // now. A paint opcode that just switched the mode has already painted the current cell
        // itself.
        robotY2 = robot.getY();
        if ((robotX1 != robotX2 || robotY1 != robotY2) && robot.getPaintMode() != Paint.off) {
            world.getMap().paint(robotX1, robotY1, robotX2, robotY2, world.getRobot().getPaintMode());
        }

        for (ExecutionListener listener : executionListeners) {
        }
        // only "end" ends the run normally; a call over the stack limit keeps its reason
        if (doEnd && "end".equals(cmd)) {
            termination = Termination.normal;
        }
    }

    /**
     * Starts a frame for "main" at instruction 0 and steps until doEnd is set or main runs past
     * its last instruction. Without a main procedure, insideScope is false at once and the run
     * ends normally with no command executed.
     */
    private void runProgram() {
        frameStack.empty();
        // pushFrame refuses only when the current size exceeds a non-negative limit; with the
        // stack empty it never does, so main is always pushed.
        pushFrame(new Frame(null, "main", 0));

        Controller controller = Controller.getInstance();
        controller.getWorld();
        for (ExecutionListener listener : executionListeners) {
        }
        commandsExecuted = 0;
        while (!doEnd) {
            // get the top stack frame
            Frame currentFrame = frameStack.peek();

            // unwind our scope until the frame is within the scope we're trying to execute.
            while (frameStack.size() > 1 && !currentFrame.insideScope(currentFrame.commandPointer)) {
                // switch to earlier scope
                frameStack.pop();
                currentFrame = frameStack.peek();
            }
            // Only main running out ends the run normally here; the loop above has already dropped
            // every finished callee.
            if (frameStack.size() == 1 && !currentFrame.insideScope(currentFrame.commandPointer)) {
                termination = Termination.normal;
                break;
            }
            String[] currentCommand = ril.get(currentFrame.signature).get(currentFrame.commandPointer);

            performCommand(currentCommand);
            // The increment applies to the frame that was on top before the command. After a call
            // it advances the caller, while the new callee begins at 0.
            currentFrame.commandPointer++;

        }
        for (ExecutionListener listener : executionListeners) {
        }
    }

    /**
     * Messages beyond maxRuntimeMessages are dropped without error; every call here passes -1 as
     * the line.
     */
    private void showMessage(String msg, int line) {
        if (runTimeMessageCount < maxRuntimeMessages) {
            runMessages.add(new RunMessage(msg, false, line));
            ++runTimeMessageCount;
        }
    }

    /**
     * Checks the size before pushing. With a limit of 2, a third frame is still pushed and a
     * fourth refused, and the refused call's arguments are already gone from the caller.
     */
    private void pushFrame(Frame frame) {
        if (maxCallStackSize >= 0 && frameStack.size() > maxCallStackSize ) {
            termination = Termination.maxCallStackExceeded;
            doEnd = true;
        } else {
            frameStack.push(frame);
        }
    }

    private void jump(JumpCommand jc) {
        if (jc.isAbsolute()) {
            frameStack.peek().commandPointer = jc.getJump() - 1;
        } else {
            frameStack.peek().commandPointer += jc.getJump() - 1;
        }
    }

    /**
     * An empty stack yields 0 instead of throwing, so add on a lone 4 computes 0 + 4. Each popped
     * value is prepended to lastArgs, which exists only once performCommand has started a command.
     */
    public int popValue() {
        Frame currentFrame = frameStack.peek();
        int i = currentFrame.valueStack.isEmpty() ? 0 : currentFrame.valueStack.pop();
        lastArgs.add(0, Values.i(i));
        return i;
    }

    /**
     * Pushes onto the top frame regardless of inExpression; callers check that flag themselves.
     */
    public void pushValue(int val) {
        frameStack.peek().valueStack.push(val);
    }

    /**
     * Case-insensitive lookup that scans every key. If two globals differ only in case, whichever
     * the HashMap yields first wins. getValue, by contrast, matches exactly.
     */
    public Integer getHeapVar(String varname) {
        if (heap == null || varname == null) {
            return null;
        }
        for (String key : heap.keySet()) {
            if (varname.equalsIgnoreCase(key)) {
                return heap.get(key);
            }
        }
        return null;
    }

    /**
     * One activation of a procedure. signature selects its instruction list, commandPointer
     * indexes into it, args maps parameter names to values, and valueStack holds temporaries and
     * results. It is an inner class so that insideScope can read the runner's parsed procedures.
     */
    public class Frame {

        protected Frame context; // calling frame
        protected String signature;
        private HashMap<String, Integer> args;
        protected Stack<Integer> valueStack; // for values passed in and out of the function
        protected int commandPointer;
        protected boolean inExpression; // Expressions return a value on the valueStack

        /**
         * branchPointer is the starting instruction index; every frame created here starts at 0.
         */
        public Frame(Frame context, String fqProcName, int branchPointer) {
            this.context = context;
            this.signature = fqProcName;
            this.commandPointer = branchPointer;
            args = new HashMap<String, Integer>();
            valueStack = new Stack<Integer>();
            inExpression = false;
        }

        /**
         * False both for an unknown procedure name and for an index outside 0 to size - 1;
         * runProgram treats either as the frame having finished.
         */
        public boolean insideScope(int index) {
            List<String[]> commands = ril.get(signature);
            return (commands != null && 0 <= index && index < commands.size());
        }

        @Override
        public String toString() {
            return signature;
        }
    }

}
