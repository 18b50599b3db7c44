package net.lanvomex.script.runtime;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

import net.lanvomex.Controller;
import net.lanvomex.ResourceManager;
import net.lanvomex.script.command.AssignmentCommand;
import net.lanvomex.script.command.Command;
import net.lanvomex.script.command.CustomCallCommand;
import net.lanvomex.script.command.GotoCommand;
import net.lanvomex.script.command.JumpCommand;
import net.lanvomex.script.command.JumpIfZeroCommand;
import net.lanvomex.script.command.MoveBackwardCommand;
import net.lanvomex.script.command.MoveCompassCommand;
import net.lanvomex.script.command.MoveForwardCommand;
import net.lanvomex.script.command.ReturnCommand;
import net.lanvomex.script.command.RotateLeftCommand;
import net.lanvomex.script.command.RotateRightCommand;
import net.lanvomex.script.command.SeeCommand;
import net.lanvomex.script.command.ShowIntCommand;
import net.lanvomex.script.compile.Program;
import net.lanvomex.script.compile.RoboCompiler5;
import net.lanvomex.script.compile.Value;
import net.lanvomex.script.compile.Values;
import net.lanvomex.script.compile.Variable;
import net.lanvomex.script.compile.Variables;
import net.lanvomex.script.expression.Operator;
import net.lanvomex.script.hook.ExecutionListener;
import net.lanvomex.server.ExecResult;
import net.lanvomex.util.collection.MapUtil;
import net.lanvomex.util.random.MersenneTwisterFast;
import net.lanvomex.world.Robot;
import net.lanvomex.world.TileMap;
import net.lanvomex.world.TileMapPathfinding;
import net.lanvomex.world.World;

/**
 * Script runner. Compiles scripts and holds a program. Runs the program.
 */
public class RoboScriptRunner {

	private Program program;
	private Stack<Frame> frameStack;
	private HashMap<String, Value<Integer>> heap;
	private MersenneTwisterFast random;
	private ExecutionListener[] executionListeners;
	private ArrayList<RunMessage> runMessages;
	
	private int robotX1;
	private int robotY1;
	private int robotX2;
	private int robotY2;
	
	private List<Value<Integer>> lastArgs;
	
	// termination state
	public enum Termination {normal, maxCommandsExceeded, maxHeapExceeded, maxCallStackExceeded};
	private Termination termination;
	
	// end flag, will terminate
	private boolean doEnd;
	
	// execution restrictions
	private int maxCommandsToExecute = -1;
	private int maxCallStackSize = -1;
	private int maxHeapSize = -1;
	private int commandsExecuted = 0;
	
	// limit number of runtime messages
	private int maxRuntimeMessages = 150;
	private int runTimeMessageCount = 0;
	
	// execution options of last execution
	private Map<String, String> executionOptions;
	
	/**
	 * Gets a variable value set by the executed script.
	 * @param variableName The variable name that was defined.
	 * @return The value of the variable or null if the variable couldn't be found.
	 */
	public Integer getValue(String variableName) {
		// Before the first execution there is no heap. Afterwards only exact-name heap variables
		// are found, never procedure parameters.
		if (this.heap == null) {
			return null;
		}
		if (this.heap.containsKey(variableName)) {
			return this.heap.get(variableName).getPrimitive();
		}
		// otherwise null
		return null;
	}
	
	/**
	 * Prepares a program for execution.
	 * @param script The program to execute.
	 * @param options Options to further describe the requested execution. Can be null.
	 * @param environment The mapping of environment variables (e.g., i1) to values. Can be null.
	 * @return The compilation results.
	 */	
	public ExecResult prepare(String script, Map<String, String> options, HashMap<String, Integer> environment) {
		return this.execute(script, null, options, environment, false);
	}
	
	/**
	 * Prepares a program for execution.
	 * @param script The program to execute.
	 * @param options Options to further describe the requested execution. Can be null.
	 * @param environmentVars The environment variables of the environment that the program
	 * will be executed in. Each is initialized with 0.
	 * @return The compilation results.
	 */
	public ExecResult prepare(String script, Map<String, String> options, Collection<String> environmentVars) {
		// Every listed environment variable starts at 0. Duplicate names collapse into one entry.
		HashMap<String, Integer> environment = new HashMap<>();
		for (String environmentVar : environmentVars) {
			environment.put(environmentVar, 0);
		}
		return this.execute(script, null, options, environment, false);
	}
	
	/**
	 * Executes a program prepared in a prior call to prepare. Allows execution of the same program
	 * with different environments.
	 * @param environment The mapping of the environment variable identifiers to their values.
	 * @param executionListeners Listeners to inform about the execution.
	 * @return Information about the execution, or null if no program was prepared.
	 */
	public ExecResult executePrepared(HashMap<String, Integer> environment, ExecutionListener... executionListeners) {
		return this.program == null ? null : this.execute(this.program, this.executionOptions, environment, executionListeners);
	}
	
	/**
	 * Compiles a script and runs the program if compilation succeeded.
	 * @param script The program to execute.
	 * @param options All options that regard the current execution.
	 * @param environment The mapping of environment variables to values. Can be null.
	 * @param executionListeners Instances of {@link ExecutionListener} to be notified during program execution.
	 * @return The execution result. The result may be successful or not (check for {@link ExecResult#successful}).
	 */
	public ExecResult execute(String script, Map<String, String> options, HashMap<String, Integer> environment,
			ExecutionListener... executionListeners) {
		return this.execute(script, null, options, environment, true, executionListeners);
	}
	
	/**
	 * Runs an already compiled program.
	 * @param program The program to execute.
	 * @param options All options that regard the current execution.
	 * @param environment The mapping of environment variables to values. Can be null.
	 * @param executionListeners Instances of {@link ExecutionListener} to be notified during program execution.
	 * @return The execution result. The result may be successful or not (check for {@link ExecResult#successful}).
	 */
	public ExecResult execute(Program program, Map<String, String> options, HashMap<String, Integer> environment,
			ExecutionListener... executionListeners) {
		return this.execute(null, program, options, environment, true, executionListeners);
	}
	
	/**
	 * Executes a program script or an already compiled program. This will either execute the compiled program or will compile
	 * and execute the program script. It will not execute if there are compilation errors.
	 * @param script The program script to be compiled and executed. If this is non-null, the given {@link Program} will not be used.
	 * @param program The {@link Program} to be executed when no script is given.
	 * @param options Execution options that modify the interpretation of the program.
	 * @param environment The values of the variables in the environment that should be set for execution.
	 * @param doRun True: If the compilation produces no errors, the program will be executed. 
	 * False: The program will not be executed. This is intended for preparing a program prior
	 * to execution.
	 * @param executionListeners Instances of {@link ExecutionListener} to be notified during program execution.
	 * @return Information about the execution or compilation results.
	 */
	private ExecResult execute(String script, Program program, Map<String, String> options,
			HashMap<String, Integer> environment, boolean doRun, ExecutionListener... executionListeners) {
		Controller controller = Controller.getInstance();
		ResourceManager resourceManager = controller.getResourceManager();
		
		// All run state is rebuilt on every call, so values, messages and counters never carry
		// over between executions.
		frameStack = new Stack<Frame>();
		heap = new HashMap<String, Value<Integer>>();
		random = new MersenneTwisterFast();

		commandsExecuted = 0;
		doEnd = false;
		runTimeMessageCount = 0;
		runMessages = new ArrayList<RunMessage>();
		ExecResult execResult;

		this.executionOptions = options;
		
		// handle environment variables (optional)
		if (environment == null) {
			environment = new HashMap<String, Integer>();
		}
		
		// Locale: Determine the locale, if possible
		if (script != null)	{
			if (MapUtil.containsKey(options, "language")) {
				String lang = options.get("language");
				// Brackets, spaces and quotes are stripped before splitting, so ['en', 'nl']
				// becomes "en,nl" and two candidates go to guessRLD. Only a value like "[,]"
				// yields no parts and falls back to "en".
				lang = lang.replaceAll("[\\[\\] '\"]", "");
				String[] langOptions = lang.split(",");
				if (langOptions.length > 1) {
					lang = resourceManager.guessRLD(script, langOptions);
				} else if (langOptions.length == 1) {
					lang = langOptions[0];
				} else {
					lang = "en";
				}
				resourceManager.setCurrentLocale(new Locale(lang));
			} else if (resourceManager.getBooleanPreference("UseRLDDetection")) {
				resourceManager.guessRLD(script);
			}
		}
		
		if (!MapUtil.getBoolean(options, "extraterrestrial", false)) {
			// Open the map
			if (MapUtil.containsKey(options, "map")) {
				controller.getOpenMapAction().openAnyMapFormat(options.get("map"));
			}
			
			// Set start location and orientation of robot
			World world = controller.getWorld();
			// The world is restored before the robot is placed, so the default start coordinates
			// are the restored position, not the position after the last run.
			world.restore();
			Robot robot = world.getRobot();
			robot.setX(MapUtil.getInt(options, "robotStartX", robot.getX()));
			robot.setY(MapUtil.getInt(options, "robotStartY", robot.getY()));
			robot.setOrientation(MapUtil.get(options, "robotStartOrientation", "n"));
		}
		
		// check for errors in the program otherwise run the program
		RoboCompiler5 compiler5 = null;
		if (script != null) {
			// The environment names are passed to the compiler so the script can refer to them.
			compiler5 = new RoboCompiler5(script, true, environment.keySet());
			try {
				program = compiler5.compile();
			} catch (Exception compileEx) {
				// A compile exception ends the call here, so no program is kept, no world setup is
				// undone and no listener is called.
				return new ExecResult(false, compiler5.getErrorsAsRunMessages(), null, null, null, null);
			}
		}
		// handle error at this point and create execution result; run program
		this.program = program;
		if (program != null) {
			this.maxCommandsToExecute = MapUtil.getInt(options, "maxCommandsToExecute", -1);
			// Without its own option, the call stack limit takes the command limit. A command
			// limit of 0 means unlimited commands but gives a call stack limit of 0.
			this.maxCallStackSize = MapUtil.getInt(options, "maxCallStackSize", this.maxCommandsToExecute);
			this.maxHeapSize = MapUtil.getInt(options, "maxHeapSize", -1);
			this.executionListeners = executionListeners;
			
			// install what the user sent as the environment into the heap
			for (Map.Entry<String, Integer> entry : environment.entrySet()) {
				this.heap.put(entry.getKey(), Values.i(entry.getValue()));
			}
			
			if (doRun) {
				this.runProgram();
			}
			
			execResult = new ExecResult(true, this.runMessages.toArray(new RunMessage[this.runMessages.size()]), null,
					null, null, null);
			
			execResult.level1Program = program.getLevel1Program();
			
			return execResult;
		}
		return new ExecResult(false, compiler5.getErrorsAsRunMessages(), null, null, null, null);
	}
	
	/**
	 * Performs one step of the program and informs any execution listeners of the command.
	 * @param cmd Command to execute.
	 */
	private void performCommand(Command cmd) {
		Controller controller = Controller.getInstance();

		// detect max commands
		if (this.maxCommandsToExecute > 0 && this.commandsExecuted >= this.maxCommandsToExecute) {
			// max commands to execute reached
			this.termination = Termination.maxCommandsExceeded;
			this.doEnd = true;
			return;
		}

		// detect max heap
		if (this.maxHeapSize > 0 && this.heap.size() >= this.maxHeapSize) {
			// max heap size reached
			this.termination = Termination.maxHeapExceeded;
			this.doEnd = true;
			return;
		}

		this.commandsExecuted++;
		this.lastArgs = new LinkedList<Value<Integer>>();
		
		World world = controller.getWorld();
		Robot robot = world.getRobot();
		robotX1 = robot.getX();
		robotY1 = robot.getY();
		
		for (ExecutionListener executionListener : this.executionListeners) {
			executionListener.commandStart(cmd, world);
		}
		
		Frame currentFrame = frameStack.peek();
		
		// decide what to do, based on the simple class name of the command
		String type = cmd.getClass().getSimpleName();
		if (cmd instanceof Operator) {
			type = "Operator";
		}
		
		switch (type) {
			case "BeginExpressionMarker":
				// mark that we are working in an expression
				currentFrame.inExpression = true;
				break;
			case "EndExpressionMarker":
				// mark that we are now done with the expression
				currentFrame.inExpression = false;
				break;
			case "ShowIntCommand":
				ShowIntCommand sic = (ShowIntCommand) cmd;
				int i = this.popValue();
				sic.setAmount(i);
				// Commands push their result only inside an expression, so when used as a
				// statement they leave the value stack unchanged.
				if (currentFrame.inExpression) {
					this.pushValue(i);
				}
				break;
			case "MoveForwardCommand":
				int amount = this.popValue();
				((MoveForwardCommand) cmd).setAmount(Variables.iVar(null, amount));
				int actualAmount = world.moveRobotForward(amount);
				((MoveForwardCommand) cmd).setActualAmount(actualAmount);
				if (currentFrame.inExpression) {
					this.pushValue(actualAmount);
				}
				break;
			case "MoveBackwardCommand":
				amount = this.popValue();
				((MoveBackwardCommand) cmd).setAmount(Variables.iVar(null, amount));
				actualAmount = world.moveRobotBackward(amount);
				((MoveBackwardCommand) cmd).setActualAmount(actualAmount);
				if (currentFrame.inExpression) {
					this.pushValue(actualAmount);
				}
				break;
			case "RotateRightCommand":
				amount = this.popValue();
				((RotateRightCommand) cmd).setAmount(amount);
				// The amount counts quarter turns, so 3 becomes 270 degrees.
				int deg = amount * 90;
				world.rotateRobotRight(deg);
				if (currentFrame.inExpression) {
					this.pushValue(amount);
				}
				break;
			case "RotateLeftCommand":
				amount = this.popValue();
				((RotateLeftCommand) cmd).setAmount(amount);
				deg = amount * 90;
				world.rotateRobotLeft(deg);
				if (currentFrame.inExpression) {
					this.pushValue(amount);
				}
				break;
			case "MoveCompassCommand":
				MoveCompassCommand mcc = (MoveCompassCommand) cmd;
				int currentOrientation = robot.getOrientation();
				int rotateClockWise = 0;
				// Orientation is in degrees clockwise from north, so 0, 90, 180 and 270 are the
				// only handled values; any other leaves the rotation at 0. A value of -90 means a
				// quarter turn counter-clockwise.
				switch (currentOrientation) {
					// Where is the robot heading now?
					case Robot.NORTH:
						// The robot is heading north
						switch (mcc.getDirection()) {
							case north: rotateClockWise = 0; break;
							case south: rotateClockWise = 180; break;
							case east: rotateClockWise = 90; break;
							case west: rotateClockWise = -90; break;
						}
						break;
						
					case Robot.EAST:
						// The robot is heading east
						switch (mcc.getDirection()) {
							case north: rotateClockWise = -90; break;
							case south: rotateClockWise = 90; break;
							case east: rotateClockWise = 0; break;
							case west: rotateClockWise = 180; break;
						}
						break;
						
					case Robot.SOUTH:
						// The robot is heading south
						switch (mcc.getDirection()) {
							case north: rotateClockWise = 180; break;
							case south: rotateClockWise = 0; break;
							case east: rotateClockWise = -90; break;
							case west: rotateClockWise = 90; break;
						}
						break;
						
					case Robot.WEST: 
						// The robot is heading west
						switch (mcc.getDirection()) {
							case north: rotateClockWise = 90; break;
							case south: rotateClockWise = -90; break;
							case east: rotateClockWise = 180; break;
							case west: rotateClockWise = 0; break;
						}
						break;
				}
				mcc.setActualRotateClockwise(rotateClockWise);
				// The robot turns before the distance is popped, so the turn happens even when the
				// move then covers 0 tiles.
				world.rotateRobotRight(rotateClockWise);
				amount = this.popValue();
				mcc.setAmount(Variables.iVar(null, amount));
				actualAmount = world.moveRobotForward(amount);
				mcc.setActualAmount(actualAmount);
				if (currentFrame.inExpression) {
					this.pushValue(actualAmount);
				}
				break;
			case "GotoCommand":
				// as in VisualVM: the path found becomes an anonymous procedure of compass moves
				// that returns the path length; -1 when there is no path, 0 when already there
				GotoCommand gotoCommand = (GotoCommand) cmd;
				int fromX = robot.getX();
				int fromY = robot.getY();
				// Y was pushed last, so it is popped first.
				int toY = this.popValue();
				int toX = this.popValue();
				TileMapPathfinding pathfinding = new TileMapPathfinding(world.getMap());
				List<Command> directions = pathfinding.getDirections(fromX, fromY, toX, toY, gotoCommand.getLineNumber(), true);
				if (directions == null) {
					this.pushValue(-1);
				} else if (directions.isEmpty()) {
					this.pushValue(toX == fromX && toY == fromY ? 0 : -1);
				} else {
					Program.Signature gotoProc = program.createAnonymousProcedure(directions);
					// the directions hold a value before every move, so the path has half as many steps
					program.addCommand(gotoProc, Values.i(directions.size() / 2));
					program.addCommand(gotoProc, new ReturnCommand(gotoCommand.getLineNumber(), false));
					Frame gotoFrame = new Frame(currentFrame, gotoProc, 0);
					gotoFrame.removeProcedureAtExit = true;
					this.pushFrame(gotoFrame);
				}
				break;
			case "SeeCommand":
				// now we are looking at an interpreter see command
				SeeCommand sc = (SeeCommand) cmd;
				// Outside an expression a see command does nothing. beacon and obstacle test the
				// single looked-at tile; white, black and clear test a range in the given
				// direction.
				if (currentFrame.inExpression) {
					Point p = robot.lookAt(sc);
					TileMap map = world.getMap();
					switch (sc.getSubject()) {
						case beacon:
							currentFrame.valueStack.push(Values.i(map.containsBeacon(p.x, p.y)));
							break;
						case white:
							currentFrame.valueStack.push(Values.i(world.rangeColor(sc.getDirection(), Robot.Paint.white)));
							break;
						case black:
							currentFrame.valueStack.push(Values.i(world.rangeColor(sc.getDirection(), Robot.Paint.black)));
							break;
						case obstacle:
							currentFrame.valueStack.push(Values.i(!map.isClear(p.x, p.y)));
							break;
						case clear:
							currentFrame.valueStack.push(Values.i(world.rangeClear(sc.getDirection())));
							break;
					}
				}
				break;
			case "Value":
				// push a value to the value stack
				currentFrame.valueStack.push(Values.asIntValue((Value) cmd));
				break;
			case "PaintWhite":
				if (robot.getPaintMode() == Robot.Paint.off) {
					robot.setPaintMode(Robot.Paint.white);
					world.getMap().paint(robot.getX(), robot.getY(), Robot.Paint.white);
					if (currentFrame.inExpression) {
						this.pushValue(1);
					}
				} else if (robot.getPaintMode() == Robot.Paint.white) {
					this.showMessage("robo.message.AlreadyPaintWhite", cmd.getLineNumber());
					if (currentFrame.inExpression) {
						this.pushValue(0);
					}
				} else {
					// Switching from the other colour repaints the current tile and counts as
					// success. Only a repeat of the same colour pushes 0.
					robot.setPaintMode(Robot.Paint.white);
					world.getMap().paint(robot.getX(), robot.getY(), Robot.Paint.white);
					if (currentFrame.inExpression) {
						this.pushValue(1);
					}
				}
				break;
			case "PaintBlack":
				if (robot.getPaintMode() == Robot.Paint.off) {
					robot.setPaintMode(Robot.Paint.black);
					world.getMap().paint(robot.getX(), robot.getY(), Robot.Paint.black);
					if (currentFrame.inExpression) {
						currentFrame.valueStack.push(Values.i(1));
					}
				} else if (robot.getPaintMode() == Robot.Paint.black) {
					this.showMessage("robo.message.AlreadyPaintBlack", cmd.getLineNumber());
					if (currentFrame.inExpression) {
						this.pushValue(0);
					}
				} else {
					robot.setPaintMode(Robot.Paint.black);
					world.getMap().paint(robot.getX(), robot.getY(), Robot.Paint.black);
					if (currentFrame.inExpression) {
						this.pushValue(1);
					}
				}
				break;
			case "StopPaint":
				if (robot.getPaintMode() == Robot.Paint.off) {
					this.showMessage("robo.message.AlreadyStopPainting", cmd.getLineNumber());
					if (currentFrame.inExpression) {
						this.pushValue(0);
					}
				} else {
					robot.setPaintMode(Robot.Paint.off);
					if (currentFrame.inExpression) {
						this.pushValue(1);
					}
				}				
				break;
			case "GripperGetCommand":
				World.GripperGetEval ggEval = world.gripperGet();
				if (ggEval == World.GripperGetEval.againstObstacle) {
					this.showMessage("robo.message.GripperGetAgainstObstacle", cmd.getLineNumber());
					if (currentFrame.inExpression) {
						this.pushValue(0);
					}
				} else if (ggEval == World.GripperGetEval.noBeacon) {
					this.showMessage("robo.message.GripperGetNoBeacon", cmd.getLineNumber());
					if (currentFrame.inExpression) {
						this.pushValue(0);
					}
				} else if (ggEval == World.GripperGetEval.alreadyBeacon) {
					this.showMessage("robo.message.GripperGetAlreadyBeacon", cmd.getLineNumber());
					if (currentFrame.inExpression) {
						this.pushValue(0);
					}
				} else if (currentFrame.inExpression) {
					this.pushValue(1);
				}
				break;
			case "GripperEatCommand":
				World.GripperGetEval geEval = world.gripperEat();
				if (geEval == World.GripperGetEval.againstObstacle) {
					this.showMessage("robo.message.GripperGetAgainstObstacle", cmd.getLineNumber());
					if (currentFrame.inExpression) {
						this.pushValue(0);
					}
				} else if (geEval == World.GripperGetEval.noBeacon) {
					this.showMessage("robo.message.GripperGetNoBeacon", cmd.getLineNumber());
					if (currentFrame.inExpression) {
						this.pushValue(0);
					}
				} else if (currentFrame.inExpression) {
					this.pushValue(1);
				}
				break;
			case "GripperPutCommand":
				World.GripperPutEval gpEval = world.gripperPut();
				if (gpEval == World.GripperPutEval.againstObstacle) {
					this.showMessage("robo.message.GripperPutAgainstObstacle", cmd.getLineNumber());
					if (currentFrame.inExpression) {
						this.pushValue(0);
					}
				} else if (gpEval == World.GripperPutEval.noBeacon) {
					this.showMessage("robo.message.GripperPutNoBeacon", cmd.getLineNumber());
					if (currentFrame.inExpression) {
						this.pushValue(0);
					}
				} else if (currentFrame.inExpression) {
					this.pushValue(1);
				}
				break;
			case "JumpCommand":
				// jump the command pointer
				JumpCommand jumpCommand = (JumpCommand) cmd;
				this.jump(jumpCommand);
				break;
			case "ReturnCommand":
				// jump to the end of the current procedure's commands, so its frame gets popped
				int size = program.getCommands(currentFrame.signature).size();
				// Jumping to the command count leaves the pointer one past the last command after
				// the increment, so the next loop pass sees it out of scope and pops this frame.
				this.jump(new JumpCommand(cmd.getLineNumber(), size, JumpCommand.Mode.absolute, true));
				// is there anything to return?
				if (!currentFrame.valueStack.isEmpty()) {
					// Only the top value is returned. It reaches the caller's stack only when the
					// caller is inside an expression; otherwise it is discarded.
					Value<Integer> value = currentFrame.valueStack.pop();
					// if we had a valid context and we are in an expression
					// push the values on the stack passed by the context
					if (currentFrame.context != null && currentFrame.context.inExpression) {
						currentFrame.context.valueStack.push(value);
					}
				}
				break;
			case "JumpIfZeroCommand":
				// handle a if-start or if-elseif command
				this.jump(((JumpIfZeroCommand) cmd).getJumpCommand(currentFrame.valueStack));
				break;
			case "Operator":
				// pop as many values as needed from the stack for the operator
				Operator op = (Operator) cmd;
				// Arguments are filled from the end, so args[0] is the operand pushed first. For
				// "7 - 2", 7 then 2 are pushed and args is [7, 2]. These pops skip popValue, so
				// they are not recorded in lastArgs, and the stack must already hold arity values.
				Value[] args = new Value[op.arity()];
				for (int i1 = op.arity() - 1; i1 >= 0; i1--) {
					args[i1] = currentFrame.valueStack.pop();
				}
				// call the operator and push the result
				currentFrame.valueStack.push(Values.i(op.eval(args)));
				break;
			case "True":
				// push true to the stack
				currentFrame.valueStack.push(Values.i(true));
				break;
			case "False":
				// push false to the stack
				currentFrame.valueStack.push(Values.i(false));
				break;
			case "FlipCoin":
				// push a random value to the stack
				currentFrame.valueStack.push(Values.i(this.random.nextInt(2)));
				break;
			case "AssignmentCommand":
				String varname = ((AssignmentCommand) cmd).getVarname();
				// either a parameter of the current context or a heap variable
				if (currentFrame.signature.hasParam(varname)) {
					currentFrame.signature.getParam(varname).setValue(Values.i(this.popValue()));
				} else {
					int value = this.popValue();
					this.program.setHeapVar(varname, value);
					// under the spelling the program keeps, so x and X stay one variable here too
					this.heap.put(this.program.getHeapVarName(varname), Values.i(value));
				}
				break;
			case "Variable":
				Variable var = (Variable) cmd;
				String name = var.getName();
				// Lookup order is parameter, then heap variable, then the value carried by the
				// Variable command itself.
				if (currentFrame.signature.hasParam(name)) {
					Value val = currentFrame.signature.getParam(name).getValue();
					currentFrame.valueStack.push(Values.i(Values.asInt(val)));
				} else if (this.getHeapVar(name) != null) {
					currentFrame.valueStack.push(this.getHeapVar(name));
				} else {
					currentFrame.valueStack.push(Values.asIntValue(var.getValue()));
				}
				break;
			case "CustomCallCommand":
				CustomCallCommand customCall = (CustomCallCommand) cmd;
				// Argument values are set on the copy's parameters, not on the parameters held by
				// the command.
				Program.Signature newSig = customCall.getSignature().copy();
				ArrayList<Variable> ccargs = customCall.getArguments();
				if (ccargs != null) {
					ArrayList<Variable> params = newSig.getParams();
					// Arguments are popped last to first, so parameter 0 receives the first
					// argument pushed.
					for (int i1 = ccargs.size() - 1; i1 >= 0; i1--) {
						int val = this.popValue();
						params.get(i1).setValue(Values.i(val));
					}
				}
				// The new frame starts at 0 and keeps that value, because runProgram increments
				// the frame it fetched before this command, which is the caller's.
				Frame newFrame = new Frame(currentFrame, newSig, 0);
				this.pushFrame(newFrame);
				break;
			case "EndCommand":
				doEnd = true;
				break;
		}
		
		robotX2 = robot.getX();
		robotY2 = robot.getY();
		
		// Tiles are painted along the move from the position captured before the command, which
		// covers every command that moves the robot.
		if (robotX1 != robotX2 || robotY1 != robotY2) {
			if (robot.getPaintMode() != Robot.Paint.off) {
				world.getMap().paint(robotX1, robotY1, robotX2, robotY2, world.getRobot().getPaintMode());
			}
		}
		
		for (ExecutionListener executionListener : this.executionListeners) {
			executionListener.commandEnd(cmd, lastArgs, world);
		}
		
		// only the end command ends the run normally; a call over the stack limit keeps its reason
		if (doEnd && "EndCommand".equals(type)) {
			termination = Termination.normal;
		}
	}

	/**
	 * Runs the loaded program.
	 */
	private void runProgram() {
		frameStack.empty();
		pushFrame(new Frame(null, Program.MAIN_PROC, 0));
		Controller controller = Controller.getInstance();
		World world = controller.getWorld();
		for (ExecutionListener executionListener : this.executionListeners) {
			executionListener.programStart(program, world);
		}
		commandsExecuted = 0;
		while (!doEnd) {
			Frame currentFrame = frameStack.peek();
			// Pop every frame whose pointer has run past its commands. A signature with no command
			// list counts as finished. The main frame is never popped here.
			while (frameStack.size() > 1 && !currentFrame.insideScope(currentFrame.commandPointer)) {
				// we are in a sub routine and reached its end
				// return to the last routine by removing the last frame
				frameStack.pop();
				if (currentFrame.removeProcedureAtExit) {
					program.removeProcedure(currentFrame.signature);
				}
				currentFrame = frameStack.peek();
			}
			// this is the main method and we have reached its end
			if (frameStack.size() == 1 && !currentFrame.insideScope(currentFrame.commandPointer)) {
				termination = Termination.normal;
				break;
			}
			// fetch the next command
			Command currentCommand = program.getCommands(currentFrame.signature).get(currentFrame.commandPointer);
			// do the command and move on
			this.performCommand(currentCommand);
			currentFrame.commandPointer++;
		}
		for (ExecutionListener executionListener : this.executionListeners) {
			executionListener.programEnd(program, world);
		}
	}
	
	private void showMessage(String msg, int line)
	{
		// At most maxRuntimeMessages messages are recorded per run. Later messages are dropped
		// without notice.
		if (this.runTimeMessageCount < this.maxRuntimeMessages) {			
			runMessages.add(new RunMessage(msg, false, line));
			runTimeMessageCount++;
		}
	}
	private void pushFrame(Frame frame) {
		// A limit of N allows N + 1 frames, because the check runs before the push. With 0, only
		// the main frame fits and any custom call ends the run. A negative limit disables the
		// check.
		if (this.maxCallStackSize >= 0 && this.frameStack.size() > this.maxCallStackSize) {
			this.termination = Termination.maxCallStackExceeded;
			this.doEnd = true;
		} else {
			frameStack.push(frame);
		}
	}
	
	private void jump(JumpCommand jc) {
		if (jc.isAbsolute()) {
			// Execution resumes at the target because runProgram increments the pointer after
			// every command, so the pointer is set one short. An absolute jump to 5 leaves 4, then
			// 5 after the increment; a relative jump of 3 from 10 leaves 12, then 13.
			frameStack.peek().commandPointer = jc.getJump() - 1;
		} else {
			frameStack.peek().commandPointer += jc.getJump() - 1;
		}
	}
	
	public int popValue() {
		Frame currentFrame = frameStack.peek();
		
		// An empty stack yields 0 rather than failing, so a missing operand acts as 0.
		int i = currentFrame.valueStack.isEmpty() ? 0 : currentFrame.valueStack.pop().getPrimitive();
		
		// Each popped value is inserted at the front, so lastArgs ends up in push order. lastArgs
		// is replaced at the start of every command, so this only works while a command is
		// running.
		lastArgs.add(0, Values.i(i));
		
		return i;
	}
	
	public void pushValue(int val) {
		frameStack.peek().valueStack.push(Values.i(val));
	}
	
	public Value<Integer> getHeapVar(String varname) {
		if (this.heap == null || varname == null) {
			return null;
		}
		for (String var : this.heap.keySet()) {
			// Lookup here ignores case, but heap keys are stored with their exact spelling, and
			// getValue compares exactly.
			if (varname.equalsIgnoreCase(var)) {
				return this.heap.get(var);
			}
		}
		return null;
	}
	
	public class Frame {
		/**
		 * The calling frame. Return values are pushed onto its value stack, and it is null for the
		 * main frame.
		 */
		protected Frame context;
		protected Program.Signature signature;
		protected Stack<Value<Integer>> valueStack;
		/**
		 * Index into this signature's command list. An index outside the list marks the frame as
		 * finished.
		 */
		protected int commandPointer;
		protected boolean inExpression;
		// set for the anonymous procedure of a goto, which is removed when its frame is popped
		protected boolean removeProcedureAtExit;
		public Frame(Frame context, Program.Signature signature, int commandPointer) {
			this.context = context;
			this.signature = signature;
			this.commandPointer = commandPointer;
			this.valueStack = new Stack<Value<Integer>>();
			this.inExpression = false;
		}
		public boolean insideScope(int index) {
			ArrayList<Command> commands = program.getCommands(signature);
			return commands != null && 0 <= index && index < commands.size();
		}
		@Override
		public String toString() {
			return signature.toString();
		}
	}
	
}
