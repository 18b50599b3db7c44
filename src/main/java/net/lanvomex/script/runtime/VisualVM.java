/*
 * VisualVM interprets a compiled robot-script Program one command at a time on a stack of frames,
 * drives the World and its IMonitor animation, and reports progress to ExecutionListeners. The
 * caller feeds elapsed milliseconds to update, which calls doUpdate; doUpdate counts down the wait
 * returned by the previous command and, once it runs out, finishes that command's visual effects
 * and then fetches the next command. In interactive mode that command comes from the queue filled
 * by appendCommand; in run and step mode it comes from the top frame's procedure, after frames
 * whose pointer has left their procedure are popped. performCommand dispatches on the command's
 * type, takes arguments from the frame's value stack, pushes results when an expression is open,
 * and returns the animation time. An END command, running past the main procedure, or a breached
 * limit on commands, heap or call stack all end the run through doStopAction.
 */
package net.lanvomex.script.runtime;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import net.lanvomex.Controller;
import net.lanvomex.ResourceManager;
import net.lanvomex.gui.IMonitor;
import net.lanvomex.script.command.AssignmentCommand;
import net.lanvomex.script.command.Command;
import net.lanvomex.script.command.CustomCallCommand;
import net.lanvomex.script.command.EndCommand;
import net.lanvomex.script.command.ExpressionMarker;
import net.lanvomex.script.command.FlipCoin;
import net.lanvomex.script.command.GotoCommand;
import net.lanvomex.script.command.GripperEatCommand;
import net.lanvomex.script.command.GripperGetCommand;
import net.lanvomex.script.command.GripperPutCommand;
import net.lanvomex.script.command.JumpCommand;
import net.lanvomex.script.command.JumpIfZeroCommand;
import net.lanvomex.script.command.MoveBackwardCommand;
import net.lanvomex.script.command.MoveCompassCommand;
import net.lanvomex.script.command.MoveForwardCommand;
import net.lanvomex.script.command.PaintBlack;
import net.lanvomex.script.command.PaintWhite;
import net.lanvomex.script.command.ReturnCommand;
import net.lanvomex.script.command.RotateLeftCommand;
import net.lanvomex.script.command.RotateRightCommand;
import net.lanvomex.script.command.SeeCommand;
import net.lanvomex.script.command.ShowIntCommand;
import net.lanvomex.script.command.StopPaint;
import net.lanvomex.script.compile.Program;
import net.lanvomex.script.compile.Value;
import net.lanvomex.script.compile.Values;
import net.lanvomex.script.compile.Variable;
import net.lanvomex.script.compile.Variables;
import net.lanvomex.script.expression.False;
import net.lanvomex.script.expression.Operator;
import net.lanvomex.script.expression.True;
import net.lanvomex.script.hook.ExecutionListener;
import net.lanvomex.util.random.MersenneTwisterFast;
import net.lanvomex.world.Robot;
import net.lanvomex.world.TileMap;
import net.lanvomex.world.TileMapPathfinding;
import net.lanvomex.world.World;

public class VisualVM { 
	
	/**
	 * run executes commands continuously, step executes them only while a step granted by step()
	 * is pending, and interactive executes commands appended to the queue instead of a program.
	 */
	public static enum Mode {
		run, step, interactive	
	}
	
	private Program program;
	/**
	 * The top frame belongs to the procedure now executing and the bottom frame to the main
	 * procedure; pushFrame compares its size against maxCallStackSize.
	 */
	private Stack<Frame> frameStack;
	/**
	 * Global variables written by AssignmentCommand, keyed by the name program.getHeapVarName
	 * returns; getHeapVar reads them case-insensitively, and performCommand checks their count
	 * against maxHeapSize before each command.
	 */
	private HashMap<String, Value<Integer>> heap;
	private MersenneTwisterFast random;
	private Icon executeIcon, pauseIcon, stopIcon;
	private boolean started, paused, stopped;
	/**
	 * A step is only consumed by a command that returns a nonzero wait, so in step mode zero-time
	 * commands such as pushes and operators run within the same step.
	 */
	private boolean doStep; //allows a single step in step mode
	/**
	 * Decreased by deltaT in doUpdate; the next command is due once it reaches zero or below, and
	 * any overshoot is carried forward as waitTimeLeft.
	 */
	private long wait; // waiting time in milliseconds before next command is executed
	private Mode currentMode; // Mode of execution (run, step, interactive)
	private LinkedList<Command> commandQueue; // command queue for the simulator
	private Command currentCommand; //command currently executed
	/**
	 * Rebuilt for every command; popValue inserts each value at the front, so a command that pops
	 * y and then x records [x, y], the order the arguments were pushed.
	 */
	private List<Value<Integer>> lastArgs; // arguments the last command had
	/**
	 * doUpdate uses the before and after positions to draw a painted line when updateWorldPaint is
	 * set.
	 */
	private int robotX1, robotY1, robotX2, robotY2; //robot position (before/after executing a command)
	private boolean updateWorldPaint; //true if the robot paints while changing it's position
	/**
	 * When either flag is set, doUpdate plays monitor.robotPaint as an extra wait before notifying
	 * listeners, then clears both flags.
	 */
	private boolean switchToWhite, switchToBlack; // true when switching between white and black paints
	
	/**
	 * Passed to the monitor each time a command becomes due, and used to scale the remaining time
	 * when a breakpoint pauses execution.
	 */
	private double timeDilatation = 1.0; // factor which is used to control run speed
	/**
	 * A wait of 1 ms has almost no animation, but because it is nonzero it ends a step and makes
	 * the script panel mark the executed line.
	 */
	private final long MIN_STEPPABLE_TIMEOUT = 1; // minimal waiting time of a steppable command
	/**
	 * Used as the ActionEvent id when doStopAction triggers the controller's stop action.
	 */
	public static final int PROGRAM_FINISHED = -559038801;
	/**
	 * While positive, doUpdate only counts it down and runs no command, and update does not repeat
	 * its loop.
	 */
	private long startDelay = 0; //timer for an initial delay before program start
	
	private ArrayList<ExecutionListener> executionListeners = new ArrayList<ExecutionListener>();		
	/**
	 * Stays null until performCommand, pushFrame or doUpdate set it just before calling
	 * doStopAction.
	 */
	private Termination termination; // reason why the program execution stopped
	
	public static enum Termination {normal, maxCommandsExceeded, maxHeapExceeded, maxCallStackExceeded};
	// resource limits for the simulator
	private int maxCommandsToExecute = -1;
	/**
	 * The command and heap limits apply only when positive, but this limit applies whenever it is
	 * zero or more; a limit of 0 still lets startProgram push the main frame onto the cleared
	 * stack, but stops at the first call.
	 */
	private int maxCallStackSize = -1;
	private int maxHeapSize = -1;
	
	
	private int commandsExecuted = 0; // number of the commands already executed
	/**
	 * One counter is shared by the loop in update and the recursion inside doUpdate, so together
	 * they run at most about this many commands per update call.
	 */
	private int MAX_RECURSIVE_UPDATE = 100; // maximum depth of recursive doUpdate() calls for inner loops 
	private int recursiveUpdateCount = 0; // current depth of recursive doUpdate() calls
	/**
	 * runTimeMessageCount is only ever increased, so the cap applies over the whole lifetime of
	 * this VM, not per run.
	 */
	private int maxRuntimeMessages = 150; // maximum number messages displayed for invalid robot operations
	private int runTimeMessageCount = 0; // current number of messages displayed for invalid robot operations
	
	/**
	 * The VM starts out already running, with a placeholder main frame, so commands given to
	 * appendCommand run without startProgram; doUpdate polls the queue in this mode, so the
	 * frame's null signature and pointer are never used to fetch commands.
	 */
	public VisualVM() {
		currentMode = Mode.interactive;
		commandQueue = new LinkedList<Command>();
		timeDilatation = Controller.getInstance().getRunPanel().getTimeDilatation();
		
		//interactive mode can be seen as a (single-frame) main procedure for literal commands
		started = true;
		paused = false;
		stopped = false;
		commandsExecuted = 0;
		frameStack = new Stack<Frame>();
		frameStack.push(new Frame(null, null, 0)); //empty main procedure
		heap = new HashMap<String, Value<Integer>>();
		random = new MersenneTwisterFast();
	}
	
	/**
	 * Starts out stopped and not started, so update does nothing until startProgram has been
	 * called.
	 */
	public VisualVM(Program program) {
		currentMode = Mode.run;
		
		this.program = program;
		frameStack = new Stack<Frame>();
		heap = new HashMap<String, Value<Integer>>();		
		random = new MersenneTwisterFast();
		timeDilatation = Controller.getInstance().getRunPanel().getTimeDilatation();
		ResourceManager rm = Controller.getInstance().getResourceManager();
		executeIcon = rm.getIcon("execute");
		pauseIcon = rm.getIcon("pause");
		stopIcon = rm.getIcon("stop");
		
		started = false;
		stopped = true;
		paused = false;
		commandsExecuted = 0;
	}
	
	public Program getProgram() {
		return program;
	}
	public void setProgram(Program program) {
		this.program = program;
	}
	
	public int getMaxCommandsToExecute() {
		return maxCommandsToExecute;
	}
	public void setMaxCommandsToExecute(int maxCommandsToExecute) {
		this.maxCommandsToExecute = maxCommandsToExecute;
	}

	public int getMaxCallStackSize() {
		return maxCallStackSize;
	}
	
	public void setMaxCallStackSize(int maxCallStackSize) {
		this.maxCallStackSize = maxCallStackSize;
	}

	public void setMaxHeapSize(int maxHeapSize) {
		this.maxHeapSize = maxHeapSize;
	}
	
	public int getMaxRuntimeMessages() {
		return maxRuntimeMessages;
	}
	public void setMaxRuntimeMessages(int maxRuntimeMessages) {
		this.maxRuntimeMessages = maxRuntimeMessages;
	}
	
	
	public Mode getCurrentMode() {
		return currentMode;
	}
	public void setCurrentMode(Mode currentMode) {
		this.currentMode = currentMode;
	}
	
	
	public boolean isInteractiveMode() {
		return currentMode == Mode.interactive;
	}
			
	/**
	 * Depends only on the paused flag, so it is also true for a VM that is stopped or has not been
	 * started.
	 */
	public boolean isRunning() {
		return !paused;
	}
	
	public boolean isPaused() {
		return paused;
	}
	
	public boolean isStopped() {
		return stopped;
	}
	
	public long getWait() {
		return wait;
	}
	
	public Termination getTermination() {
		return termination;
	}
	
	public Stack<VisualVM.Frame> getFrameStack() {
		return frameStack;
	}
		
	
/*
 *  Executes a command from program or the command queue. 
 *  Returns the wait time for the simulation.
 */
	private long performCommand(Command cmd) {
		Controller controller = Controller.getInstance();
		// Checked before the counter is increased, so exactly maxCommandsToExecute commands run:
		// with a limit of 3, commands run at counts 0, 1 and 2, and the fourth sees 3 >= 3 and
		// stops without running.
		if ((maxCommandsToExecute > 0) && (commandsExecuted >= maxCommandsToExecute)) { //max number of commands has been executed 
			termination = Termination.maxCommandsExceeded;
			doStopAction();
			return 0;		
		}

		// Checked before the command runs, so the assignment that creates the entry reaching the
		// limit still runs: with a limit of 2, the command after the second new variable stops the
		// run.
		if ((maxHeapSize > 0) && (heap.size() >= maxHeapSize)) { // maximum heap size exceeded
			termination = Termination.maxHeapExceeded;
			doStopAction();
			return 0;		
		}
		
		commandsExecuted++;
		lastArgs = new LinkedList<Value<Integer>>();
		long timeout = 0;
		boolean doEnd = false;
		World world = controller.getWorld();
		Robot robot = world.getRobot();
		IMonitor monitor = controller.getMonitor();
		
		// Recorded before dispatch; compared with the position after dispatch to detect movement
		// while painting.
		robotX1 = robot.getX();
		robotY1 = robot.getY();
		
		for (ExecutionListener executionListener: executionListeners) {
			executionListener.commandStart(cmd, world);
		}
		
		// Taken before dispatch, so the branches that push a frame (Goto, custom calls) still
		// refer to the caller's frame afterwards.
		Frame currentFrame = frameStack.peek();

		// While inExpression is set, commands push a result for the enclosing expression, such as
		// the distance actually moved; outside an expression they leave nothing on the value
		// stack.
		if (cmd instanceof ExpressionMarker.BeginExpressionMarker) {
			currentFrame.inExpression = true;
		} else if (cmd instanceof ExpressionMarker.EndExpressionMarker) {
			currentFrame.inExpression = false;
		} else if (cmd instanceof ShowIntCommand) {
			// The value is shown at the line of currentCommand, which doUpdate sets to this
			// command before calling performCommand.
			ShowIntCommand sic = (ShowIntCommand) cmd;
			int i = popValue();
			sic.setAmount(i);			
			controller.getRunPanel().showMessage(""+i, currentCommand.getLineNumber());
			if (currentFrame.inExpression)
				pushValue(i);			
		} else if (cmd instanceof MoveForwardCommand) {
			// An empty value stack yields 0 through popValue; the distance the world reports is
			// what the monitor animates and what an expression receives.
			int amount = popValue();
			((MoveForwardCommand) cmd).setAmount(Variables.iVar(null, amount));
			int actualAmount = world.moveRobotForward(amount);
			((MoveForwardCommand) cmd).setActualAmount(actualAmount);
			timeout = monitor.moveRobotForward(amount, actualAmount);
			if (currentFrame.inExpression)
				pushValue(actualAmount);			
		} else if (cmd instanceof MoveBackwardCommand) {
			int amount = popValue();
			((MoveBackwardCommand) cmd).setAmount(Variables.iVar(null,amount));
			int actualAmount = world.moveRobotBackward(amount);
			((MoveBackwardCommand) cmd).setActualAmount(actualAmount);
			timeout = monitor.moveRobotBackward(amount, actualAmount);			
			if (currentFrame.inExpression)
				pushValue(actualAmount);			
		} else if (cmd instanceof RotateRightCommand) {
			int amount = popValue();
			((RotateRightCommand) cmd).setAmount(amount);
			// The amount counts quarter turns: an amount of 2 rotates by 180 degrees.
			int deg = amount * 90;
			world.rotateRobotRight(deg);
			timeout = monitor.rotateRobotRight(deg);			
			if (currentFrame.inExpression)
				pushValue(amount);			
		} else if (cmd instanceof RotateLeftCommand) {
			int amount = popValue();
			((RotateLeftCommand) cmd).setAmount(amount);
			int deg = amount * 90;
			world.rotateRobotLeft(deg);
			timeout = monitor.rotateRobotLeft(deg);			
			if (currentFrame.inExpression)
				pushValue(amount);			
		} else if (cmd instanceof MoveCompassCommand) {
			MoveCompassCommand mcc = (MoveCompassCommand) cmd;
			// The absolute direction is turned into a clockwise rotation relative to the current
			// orientation; facing EAST, north gives -90, so rotateRobotRight(-90) makes a left
			// quarter turn before the move forward.
			int currentOrientation = robot.getOrientation();
			int rotateClockWise = 0;
			switch (currentOrientation) {
				case Robot.NORTH:  
					switch (mcc.getDirection()) {
						case north: rotateClockWise = 0; break;
						case south: rotateClockWise = 180; break;
						case east: rotateClockWise = 90; break;
						case west: rotateClockWise = -90; break;
					}
					break;
				case Robot.EAST:  
					switch (mcc.getDirection()) {
						case north: rotateClockWise = -90; break;
						case south: rotateClockWise = 90; break;
						case east: rotateClockWise = 0; break;
						case west: rotateClockWise = 180; break;
					}
					break;
				case Robot.SOUTH: 
					switch (mcc.getDirection()) {
						case north: rotateClockWise = 180; break;
						case south: rotateClockWise = 0; break;
						case east: rotateClockWise = -90; break;
						case west: rotateClockWise = 90; break;
					}
					break;
				case Robot.WEST: 
					switch (mcc.getDirection()) {
						case north: rotateClockWise = 90; break;
						case south: rotateClockWise = -90; break;
						case east: rotateClockWise = 180; break;
						case west: rotateClockWise = 0; break;
					}
					break;
			}
			//rotate in terms of RotateRight...
			mcc.setActualRotateClockwise(rotateClockWise);
			world.rotateRobotRight(rotateClockWise);
			timeout = monitor.rotateRobotRight(rotateClockWise);			
			//...then move forward			
			int amount = popValue();
			mcc.setAmount(Variables.iVar(null,amount));
			int actualAmount = world.moveRobotForward(amount);
			mcc.setActualAmount(actualAmount);
			// The rotation's timeout is handed to this overload of moveRobotForward, and its
			// result becomes the command's timeout.
			timeout = monitor.moveRobotForward(timeout, amount, actualAmount);
			if (currentFrame.inExpression)
				pushValue(actualAmount);			
		} else if (cmd instanceof GotoCommand) {
			GotoCommand gotoCommand = (GotoCommand) cmd;
			int fromX = world.getRobot().getX();
			int fromY = world.getRobot().getY();
			// Y is popped first because the X argument was pushed before it.
			int toY = popValue();
			int toX = popValue();
			TileMapPathfinding pathfinding = new TileMapPathfinding(world.getMap());
			List<Command> directions = pathfinding.getDirections(fromX, fromY, toX, toY, gotoCommand.getLineNumber(), true);			
			// null from path finding and an empty path to another cell both give -1; an empty path
			// when the robot already stands on the target gives 0.
			if (directions == null) {
				// path finding gave an invalid result
				pushValue(-1);
			} else if (directions.isEmpty()) {				
				if (toX == fromX && toY == fromY) {
					//target is current path => success
					pushValue(0);					
				} else {
					//no path was found to target	
					pushValue(-1);					
				}
			} else {
				//create a 'now procedure' for the path found				
				Program.Signature gotoProc = program.createAnonymousProcedure(directions);				
				// The anonymous procedure ends by pushing half the number of direction commands
				// and returning, so with 6 directions it returns 3, and the Return hands that
				// value to the caller frame if the caller is inside an expression.
				program.addCommand(gotoProc, Values.i(directions.size()/2)); //number of directions is twice the "real" path length 
				program.addCommand(gotoProc, new ReturnCommand(gotoCommand.getLineNumber(),false));
				Frame newFrame = new Frame(currentFrame, gotoProc, 0);
				newFrame.removeProcedureAtExit = true; // procedure can be finally removed when popped off the frame stack
				pushFrame(newFrame);				
			}						
		} else if (cmd instanceof SeeCommand) {
			SeeCommand sc = (SeeCommand) cmd;
			// Looking left or right has its own animation; looking to the front only takes the
			// minimal step time.
			if (SeeCommand.Direction.left == sc.getDirection()) {
				timeout = monitor.robotSeeLeft();
			} else if (SeeCommand.Direction.right == sc.getDirection()) {
				timeout = monitor.robotSeeRight();
			} else {
				timeout = MIN_STEPPABLE_TIMEOUT; //seeing to front does not take a lot of time
			}
			// beacon and obstacle test only the single cell lookAt returns, while white, black and
			// clear use the world's range queries along the seen direction.
			if (currentFrame.inExpression) {
				Point p = robot.lookAt(sc);
				TileMap map = world.getMap();
				switch (sc.getSubject()) {
					case beacon: currentFrame.valueStack.push(Values.i(map.containsBeacon(p.x,  p.y))); break;
					case white: currentFrame.valueStack.push(Values.i(world.rangeColor(sc.getDirection(), Robot.Paint.white))); break;
					case black: currentFrame.valueStack.push(Values.i(world.rangeColor(sc.getDirection(), Robot.Paint.black))); break;
					case obstacle: currentFrame.valueStack.push(Values.i(!map.isClear(p.x,  p.y))); break;
					case clear: currentFrame.valueStack.push(Values.i(world.rangeClear(sc.getDirection()))); break;
			}
		}	
		} else if (cmd instanceof Value) {
			// A literal value pushes itself onto the stack, converted to an integer value.
			currentFrame.valueStack.push(Values.asIntValue((Value)cmd));
		} else if (cmd instanceof PaintWhite) {
			// Three cases: from off, painting starts on the current cell; if white is already
			// active, only a message is shown and 0 is pushed; from the other color, the old paint
			// animation is stopped and a flag makes doUpdate replay the paint animation.
			if (robot.getPaintMode() == Robot.Paint.off) {		 				
 				robot.setPaintMode(Robot.Paint.white);
				controller.getWorld().getMap().paint( robotX1, robotY1, Robot.Paint.white);
 				timeout = monitor.robotPaint();
 				if (currentFrame.inExpression)
 					pushValue(1);			
			} else if (robot.getPaintMode() == Robot.Paint.white) {
	 			showMessage("robo.message.AlreadyPaintWhite", cmd.getLineNumber());
	 			if (currentFrame.inExpression)
 					pushValue(0);			
			} else {
				timeout = monitor.robotPaintOff();
				robot.setPaintMode(Robot.Paint.white);
				controller.getWorld().getMap().paint( robotX1, robotY1, Robot.Paint.white);
				switchToBlack = true;
				if (currentFrame.inExpression)
 					pushValue(1);			
 			}

		} else if (cmd instanceof PaintBlack) {
			// Same three cases as PaintWhite; pushing Values.i(1) directly has the same effect as
			// pushValue(1).
			if (robot.getPaintMode() == Robot.Paint.off) {		 				
 				robot.setPaintMode(Robot.Paint.black);
				controller.getWorld().getMap().paint( robotX1, robotY1, Robot.Paint.black);
 				timeout = monitor.robotPaint();
 				if (currentFrame.inExpression)
 					currentFrame.valueStack.push(Values.i(1));			
			} else if (robot.getPaintMode() == Robot.Paint.black) {
	 			showMessage("robo.message.AlreadyPaintBlack", cmd.getLineNumber());
	 			if (currentFrame.inExpression)
 					pushValue(0);			
			} else {
				timeout = monitor.robotPaintOff();
				robot.setPaintMode(Robot.Paint.black);
				controller.getWorld().getMap().paint( robotX1, robotY1, Robot.Paint.black);
				switchToBlack = true;
				if (currentFrame.inExpression)
 					pushValue(1);			
 			}

		} else if (cmd instanceof StopPaint) {
			// Stopping is reported as a failure with 0 only when the robot was not painting at
			// all.
			if (robot.getPaintMode() == Robot.Paint.off) {
	 			showMessage("robo.message.AlreadyStopPainting", cmd.getLineNumber());
	 			if (currentFrame.inExpression)
 					pushValue(0);			
			} else {
				timeout = monitor.robotPaintOff();
				robot.setPaintMode(Robot.Paint.off);
				if (currentFrame.inExpression)
 					pushValue(1);			
 			}
		} else if (cmd instanceof GripperGetCommand) {
			// Any result other than the three failure results counts as success; the monitor
			// animates the gripper for every result, failures included.
			World.GripperGetEval eval = world.gripperGet();
			if (eval == World.GripperGetEval.againstObstacle) {
	 			showMessage("robo.message.GripperGetAgainstObstacle", cmd.getLineNumber());
	 			if (currentFrame.inExpression)
 					pushValue(0);			
			} else if (eval == World.GripperGetEval.noBeacon) {				
	 			showMessage("robo.message.GripperGetNoBeacon", cmd.getLineNumber());
	 			if (currentFrame.inExpression)
 					pushValue(0);			
			} else if (eval == World.GripperGetEval.alreadyBeacon) {				
	 			showMessage("robo.message.GripperGetAlreadyBeacon", cmd.getLineNumber());
	 			if (currentFrame.inExpression)
 					pushValue(0);			
			} else {
	 			if (currentFrame.inExpression)
 					pushValue(1);	 			
			}
			timeout = monitor.robotGripperGet(eval);
		} 		else if (cmd instanceof GripperEatCommand) {
			// The picked beacon is only removed from the world later, in doUpdate, after the eat
			// animation has finished.
			World.GripperGetEval eval = world.gripperEat();
			if (eval == World.GripperGetEval.againstObstacle) {
	 			showMessage("robo.message.GripperGetAgainstObstacle", cmd.getLineNumber());
	 			if (currentFrame.inExpression)
 					pushValue(0);			
			} else if (eval == World.GripperGetEval.noBeacon) {				
	 			showMessage("robo.message.GripperGetNoBeacon", cmd.getLineNumber());
	 			if (currentFrame.inExpression)
 					pushValue(0);			
			} else {
	 			if (currentFrame.inExpression)
 					pushValue(1);	 			
			}
			timeout = monitor.robotGripperGet(eval);
		} else if (cmd instanceof GripperPutCommand) {
			World.GripperPutEval eval = world.gripperPut();
			if (eval == World.GripperPutEval.againstObstacle) {
	 			showMessage("robo.message.GripperPutAgainstObstacle", cmd.getLineNumber());
	 			if (currentFrame.inExpression)
 					pushValue(0);			
			} else if (eval == World.GripperPutEval.noBeacon) {				
	 			showMessage("robo.message.GripperPutNoBeacon", cmd.getLineNumber());
	 			if (currentFrame.inExpression)
 					pushValue(0);			
			} else {
	 			if (currentFrame.inExpression)
 					pushValue(1);	 			
			}
			timeout = monitor.robotGripperPut(eval);
		} else if (cmd instanceof JumpCommand) {
			JumpCommand jumpCommand = (JumpCommand) cmd;
			jump(jumpCommand);			
			// Only jumps marked steppable take time, so compiler-generated jumps do not consume a
			// step.
			if (jumpCommand.isSteppable())
				timeout = MIN_STEPPABLE_TIMEOUT;
		} else if (cmd instanceof ReturnCommand) {			
			// Jumping to the procedure's size moves past its last command: for 5 commands the
			// pointer becomes 4, doUpdate raises it to 5, and insideScope(5) fails on the next
			// update, so the frame is popped.
			int size = program.getCommands(currentFrame.signature).size();
			jump(new JumpCommand(cmd.getLineNumber(), size, JumpCommand.Mode.absolute, true));
			// Returns with a line number of 0 or below take no time.
			timeout = (cmd.getLineNumber() > 0) ? MIN_STEPPABLE_TIMEOUT : 0;
			// The top value is handed on only if the caller is evaluating an expression; otherwise
			// it is dropped.
			if (!currentFrame.valueStack.isEmpty()) {				
				Value<Integer> value = currentFrame.valueStack.pop();
				if (currentFrame.context != null) {
					if (currentFrame.context != null && currentFrame.context.inExpression)						
						currentFrame.context.valueStack.push(value);
				}
			}
		} else if (cmd instanceof JumpIfZeroCommand) {
// changes commandPointer of currentFrame
			jump(((JumpIfZeroCommand)cmd).getJumpCommand(currentFrame.valueStack));			
		} else if (cmd instanceof Operator) {
			// The last value popped fills index 0, so operands keep the order they were pushed:
			// for a - b, a then b are pushed and args becomes [a, b]; unlike popValue, these pops
			// are neither recorded in lastArgs nor default to 0.
			Operator op = (Operator) cmd;
			Value[] args = new Value[op.arity()];
			for (int i = op.arity()-1; i >= 0; i--) {
				args[i] = currentFrame.valueStack.pop();
			}
			currentFrame.valueStack.push(Values.i(op.eval(args)));			
		} else if (cmd instanceof True) {
			currentFrame.valueStack.push(Values.i(true));
		} else if (cmd instanceof False) {
			currentFrame.valueStack.push(Values.i(false));
		} else if (cmd instanceof FlipCoin) {
			// nextInt(2) yields 0 or 1.
			int i = random.nextInt(2);
			currentFrame.valueStack.push(Values.i(i));
			timeout = monitor.robotFlipCoin();
		} else if (cmd instanceof AssignmentCommand) {
			String varName = ((AssignmentCommand) cmd).getVarname();
			// A parameter of the current procedure takes precedence over a global of the same
			// name; otherwise the value is stored both in the program and in this VM's heap.
			if (currentFrame.signature.hasParam(varName)) {
				currentFrame.signature.getParam(varName).setValue(Values.i(popValue()));
 			} else {
 				int i = popValue();
				program.setHeapVar(varName, i);
				// under the spelling the program keeps, so x and X stay one variable here too
				heap.put(program.getHeapVarName(varName), Values.i(i));
 			}
			timeout = MIN_STEPPABLE_TIMEOUT;
		} else if (cmd instanceof Variable) {
			Variable var = (Variable) cmd; 
			String name = var.getName();
			// Lookup order is procedure parameter, then global heap variable, then the value the
			// Variable itself carries.
			if (currentFrame.signature.hasParam(name)) {
				Value val = currentFrame.signature.getParam(name).getValue();				
				currentFrame.valueStack.push(Values.i(Values.asInt(val)));
			} else if (getHeapVar(name) != null) {
				currentFrame.valueStack.push(getHeapVar(name));				
			} else {
				currentFrame.valueStack.push(Values.asIntValue((var).getValue()));
			}
		} else if (cmd instanceof CustomCallCommand) {
			CustomCallCommand customCall = (CustomCallCommand) cmd;
			// Arguments are set on the signature returned by copy(), not on the call's own
			// signature, and the new frame uses that signature, so parameter lookups in the callee
			// find these values.
			Program.Signature newSig = customCall.getSignature().copy();
			ArrayList<Variable> args = customCall.getArguments();			
			if (args != null) {				
				ArrayList<Variable> params = newSig.getParams();
				// The last argument lies on top of the stack, so for f(a, b) b is popped first
				// into params[1] and a into params[0].
				for (int i = args.size()-1; i >= 0; i--) {
					int val = popValue();
					params.get(i).setValue(Values.i(val));
				}
			}
			Frame newFrame = new Frame(currentFrame, newSig, 0);
			pushFrame(newFrame);
			// Calls whose identifier starts with "!" take no step time.
			if (!customCall.getIdentifier().startsWith("!"))
				timeout = MIN_STEPPABLE_TIMEOUT;			
		} else if (cmd instanceof EndCommand) {
			doEnd = true;
			timeout = MIN_STEPPABLE_TIMEOUT;
		}
		
		
		//detect paint updates due to robot movement
		robotX2 = robot.getX();
		robotY2 = robot.getY();
		// Movement with paint on makes doUpdate draw a line from the old to the new position
		// before the next command runs.
		if ((robotX1 != robotX2) || (robotY1 != robotY2)) {
			if (robot.getPaintMode() != Robot.Paint.off) {
				 updateWorldPaint = true;  
			}
		}
		
		// END reports its own completion to the listeners here, before the run is stopped.
		if (doEnd) {
			for (ExecutionListener executionListener: executionListeners) {
				executionListener.commandEnd(cmd, lastArgs, world);
			}
			termination = Termination.normal;
			doStopAction();
		}
		
		return timeout;
	}
	
	private void showMessage(String msg, int line) {
		// Each message key is resolved to its text through the ResourceManager; once the cap is
		// reached, further messages are dropped silently.
		if (runTimeMessageCount < maxRuntimeMessages) {
			Controller controller = Controller.getInstance();
			ResourceManager rm = Controller.getInstance().getResourceManager();
			controller.getRunPanel().showMessage(rm.getLabel(msg), line);
			runTimeMessageCount++;
		}
	}
	
	private void pushFrame(Frame frame) {
		// The size is checked before the push, so the stack can reach one frame more than the
		// limit: with a limit of 3, a fourth frame is pushed onto three, and the next push onto
		// four stops the run.
		if ((maxCallStackSize >= 0) && (frameStack.size() > maxCallStackSize)) {
			termination = Termination.maxCallStackExceeded;
			doStopAction();
		} else {
			frameStack.push(frame);
		}
	}
	
	private void jump(JumpCommand jc) {
		// One is subtracted because doUpdate increases the pointer after every command: an
		// absolute jump to 7 sets 6, so command 7 runs next.
		if (jc.isAbsolute())
			frameStack.peek().commandPointer = jc.getJump() -1;
		else
			frameStack.peek().commandPointer += (jc.getJump() -1); // the command pointer will be increased after the execution 

	}
		
	/** 
	 * variable names in heap are stored case insensitive.
	 * @param varname name of the variable
	 * @return value of the variable or <code>null</code> if not defined
	 */
	public Value<Integer> getHeapVar(String varname) {		
		// A linear scan over all keys; if several keys differ only by case, the first one the
		// HashMap's iteration order yields wins.
		if (heap == null || varname == null) {
			return null;
		}
		for (String var: heap.keySet()) {
			if (varname.equalsIgnoreCase(var)) {
				return heap.get(var);
			}
		}	
		return null;		
	}
	
	public synchronized void appendCommand(Command c) {		
		// Synchronized so that it cannot interleave with the queue poll in doUpdate, which runs on
		// another thread.
		commandQueue.add(c);
	}
	
	/*
	 * Switches to step mode and allows the next command to be executed
	 */
	public synchronized void step() {
		// Also switches the mode to step, so continuous running resumes only through
		// setCurrentMode.
		doStep = true;
		currentMode = Mode.step;
	}
	public void startProgram(long delay) {
		startDelay  = delay;
		startProgram();
	}
			
	public void startProgram() {
		// frames left by a run stopped inside a procedure must not lie under the new main frame
		frameStack.clear();
		// Goes through the limit check, but with the stack just cleared its size is 0, so the main
		// frame is pushed for any limit.
		pushFrame(new Frame(null, Program.MAIN_PROC, 0));
		paused = false;
		stopped = false;
		timeDilatation = Controller.getInstance().getRunPanel().getTimeDilatation();
		Controller controller = Controller.getInstance();
		World world = controller.getWorld();		
		for (ExecutionListener executionListener: executionListeners) {
			executionListener.programStart(program, world);
		}
		// Reset so that the command limit applies to each run; the heap is not cleared here.
		commandsExecuted = 0;
		started = true;
	}
	
	private void fireExecutionListenerProgramEnd() {
		Controller controller = Controller.getInstance();
		World world = controller.getWorld();
		for (ExecutionListener executionListener: executionListeners) {
			executionListener.programEnd(program,world);
		}
	}
	
	public void pause() {
		paused = true;
	}
	
	public void stopExe() {
		stopped = true;
		fireExecutionListenerProgramEnd();
	    // With started false, update returns at once until startProgram runs again.
	    started = false;
	}
	
	private void doStopAction() {
		//stops execution by simulating a keypress of the stop button
		Controller controller = Controller.getInstance();
		ResourceManager rm = Controller.getInstance().getResourceManager();
		// Stopping goes through the controller's stop action, as if the stop button had been
		// pressed, with PROGRAM_FINISHED as the event id.
		controller.getStopAction().actionPerformed(new ActionEvent(this, PROGRAM_FINISHED, ""));
		controller.getStatusBar().setMainLabel(new JLabel(rm.getLabel("robo.message.ProgramTerminated"), stopIcon, SwingConstants.LEFT));
	}
	
	public void resumeExe() {
		paused = false;
	}
	
	public int popValue() {
		Frame currentFrame = frameStack.peek();
		// An empty stack yields 0 instead of failing; each value is recorded at the front of
		// lastArgs.
		int i = (currentFrame.valueStack.isEmpty()) ? 0 : currentFrame.valueStack.pop().getPrimitive().intValue();
		lastArgs.add(0, Values.i(i));
		return i;
	}
	
	public void pushValue(int val) {
		frameStack.peek().valueStack.push(Values.i(val));
	}
	
	public void setTimeDilatation(double td) {
		timeDilatation = td;
	}
	
	public void addExecutionListener(ExecutionListener el) {
		executionListeners.add(el);
	}
	
	public void update(long deltaT) {
		if (!started)
			return;
		// Keeps executing zero-wait commands within one tick, and ends when a command leaves a
		// wait, the run stops, a start delay is pending, the VM is interactive, a step-mode VM has
		// no pending step, or the shared counter passes its cap.
		do {
			recursiveUpdateCount++;
			doUpdate(deltaT);
		} while (((recursiveUpdateCount <= MAX_RECURSIVE_UPDATE)) &&
				  (wait == 0) && !stopped && !isInteractiveMode() && (startDelay == 0) && ((currentMode != Mode.step) || doStep));
		recursiveUpdateCount = 0;
	}
	
	public void doUpdate(long deltaT) {		
		// The delay is counted down and floored at 0; no command runs during the tick in which it
		// expires.
		if (startDelay > 0) { // if a start delay has been set wait it up before starting execution...
			startDelay = startDelay - deltaT;
			if (startDelay < 0)
				startDelay =0;
			return;
		}
		
		if (!paused && !stopped) {
			wait = wait - deltaT;
			if (wait <= 0) { //execute command
				// Overshoot is kept for later commands: with wait 5 and deltaT 12, wait becomes
				// -7, so 7 ms remain for the commands that follow.
				long waitTimeLeft = -wait;
				wait = 0;
				
				Controller controller = Controller.getInstance();				
				World world = controller.getWorld();
				IMonitor monitor = controller.getMonitor();
				monitor.setTimeDilatation(timeDilatation);
				// This block finishes the previous command's effects before the next one starts:
				// painted lines, collision messages, picked or eaten items and paint switches.
				if ((currentMode == Mode.run) || ((currentMode == Mode.step) && doStep) || isInteractiveMode()) {
					if (updateWorldPaint) { // robot painted while moving (draw lines)
						world.getMap().paint( robotX1, robotY1, robotX2, robotY2, world.getRobot().getPaintMode() );
						monitor.resetCurrentPainting();
						updateWorldPaint = false;
					}
					if (currentCommand != null) {						
						if (((currentCommand instanceof MoveForwardCommand) || (currentCommand instanceof MoveBackwardCommand)) &&
								(world.getLastCollisionObject() != null)) {
							if (world.getLastCollisionObject() == World.CollisionObject.wall) 
								showMessage("robo.message.CollisionWithWall", currentCommand.getLineNumber());
							else if (world.getLastCollisionObject() == World.CollisionObject.beacon) 
								showMessage("robo.message.CollisionWithBeacon", currentCommand.getLineNumber());
						}
						if (currentCommand instanceof GripperGetCommand) {
							monitor.handlePickedItem();
						}																	
						if (currentCommand instanceof GripperEatCommand) {
							world.removePickedBeacon();
							monitor.handleEatenItem();
						}						
						// Returning with a new wait postpones the previous command's commandEnd
						// until the paint animation is over.
						if (switchToBlack || switchToWhite) {
							wait = monitor.robotPaint();
							switchToWhite = false;
							switchToBlack = false;
							return; //do not fire command end while switching the paint
						}
					}	
				}	
				// The previous command's end is reported here; before the first command of a run
				// currentCommand is null, and listeners receive null.
				for (ExecutionListener executionListener: executionListeners) {
					executionListener.commandEnd(currentCommand, lastArgs, world);
				}
					
				if (isInteractiveMode()) {
					synchronized (this) { // appendCommand adds to the queue from the GUI thread
						currentCommand = commandQueue.poll();
					}					
					if (currentCommand != null) {
						wait = performCommand(currentCommand);
					}									
				} else if ((currentMode == Mode.run) || ((currentMode == Mode.step) && doStep)) {
										
					// Frames whose pointer has left their procedure are popped, all but the main
					// frame; anonymous procedures made by Goto are removed from the program as
					// they are popped.
					Frame currentFrame = frameStack.peek();
					while ((frameStack.size() > 1) && !currentFrame.insideScope(currentFrame.commandPointer)) {
						frameStack.pop();										
						if (currentFrame.removeProcedureAtExit) {
 // remove a 'now procedure' from program
							program.removeProcedure(currentFrame.signature);
						}
						currentFrame = frameStack.peek();						
					}
					// The main frame running past its last command is the normal end of the
					// program.
					if (frameStack.size() == 1 && !currentFrame.insideScope(currentFrame.commandPointer)) {
						 
						termination=Termination.normal;
						doStopAction();
						return;
					}
					
					currentCommand = program.getCommands(currentFrame.signature).get(currentFrame.commandPointer);
					boolean doBreakPint = false;
// Only stop at breakpoint when running. If stepping, the breakpoint will be ignored to allow repeated steps on the same line
// (otherwise, the step command could not get out of a loop or leave a custom call elegantly)						
					if (controller.getScriptPanel().getLineNumberPanel().containsBreakpoint(currentCommand.getLineNumber()) && (currentMode == Mode.run)) {
						monitor.update((long)(waitTimeLeft * timeDilatation)); //complete the last action before stopping...
						controller.getPauseAction().actionPerformed(null); //pause via the pause action
						controller.getScriptPanel().scrollToLine(currentCommand.getLineNumber());
						doStep = true;
						doBreakPint = true; // to avoid recursive call to doUpdate for waitTimeLeft when perfoming the next command
					}
					wait = performCommand(currentCommand);
				
					// With no display, no wait remains, so update's loop runs command after
					// command without animation time.
					if (controller.headless) {
						wait = 0;
						waitTimeLeft = 0;
					}
					
					if ((wait > 0) && !controller.headless) {
						controller.getScriptPanel().setExecutedLine(currentCommand.getLineNumber());
						controller.getScriptPanel().setFrameStack(frameStack);
						controller.getScriptPanel().setHeap(heap);
					}
					if ((wait > 1) && !controller.headless) {					
						// Swing components are updated on the event dispatch thread. Names
						// starting with "_" or "!" are not shown. The command is taken now, as
						// further commands may run before the task does.
						Command shown = currentCommand;
						SwingUtilities.invokeLater(() -> {
							String status = shown.toString();
							if (!status.startsWith("_") && !status.startsWith("!"))
								controller.getStatusBar().setMainLabel(new JLabel(status, executeIcon, SwingConstants.LEFT));
						});						
					}
					if (currentMode == Mode.step) {
						controller.getScriptPanel().scrollToLine(currentCommand.getLineNumber());
					}
					// Advancing currentFrame, not the top frame, matters for calls: the caller
					// moves past the call while the new frame starts at 0.
					currentFrame.commandPointer++;
					if (wait != 0) {
						doStep = false;
						// Any nonzero wait below 1 becomes 1, so it still counts as pending time.
						wait = (wait < 1) ? 1 : wait; //enforce a minimum wait of 1 ms
					}
					// execute further commands within the remaining time, limited to avoid a stack overflow
					if (!doBreakPint && (((waitTimeLeft > 0) && !controller.headless) || ((currentMode == Mode.step) && doStep)) && ((recursiveUpdateCount <= MAX_RECURSIVE_UPDATE))) {
						recursiveUpdateCount++;
						doUpdate(waitTimeLeft);				
					}
				}															
			}
		}			
	}
	
	
	/**
	 * Holds one procedure activation: its own value stack for expression evaluation and a pointer
	 * into its procedure's command list.
	 */
	public class Frame { // One Stackframe in the VM..
		/**
		 * The caller's frame; a Return passes its result to it when the caller is inside an
		 * expression.
		 */
		protected Frame context;
		protected Program.Signature signature;
		protected Stack<Value<Integer>> valueStack;
		protected int commandPointer;
		protected boolean inExpression;
		protected boolean removeProcedureAtExit; // if procedure was anonymous it can be removed from program when the corres. frame is popped off the stack

		public Frame(Frame context, Program.Signature signature, int commandPointer) {
			this.context = context;
			this.signature = signature;
			this.commandPointer = commandPointer;
			valueStack = new Stack<Value<Integer>>();
			inExpression = false;
			removeProcedureAtExit = false;
		}
				
		/**
		 * A procedure without a command list counts as out of scope, so its frame is popped just
		 * like one that has finished.
		 */
		public boolean insideScope(int index) {
			ArrayList<Command> commands = program.getCommands(signature);
			return (commands != null && 0 <= index && index < commands.size());
		}
		
		public String toString() {
			return signature.toString();
		}
		
		public String toConcreteString() {
			return signature.toConcreteString();
		}
	}

}
