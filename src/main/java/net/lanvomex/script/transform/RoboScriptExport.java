package net.lanvomex.script.transform;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.lanvomex.ApplicationInfo;
import net.lanvomex.script.command.AssignmentCommand;
import net.lanvomex.script.command.BeginElseCommand;
import net.lanvomex.script.command.BeginElseIfCommand;
import net.lanvomex.script.command.BeginIfCommand;
import net.lanvomex.script.command.BeginRepeatCommand;
import net.lanvomex.script.command.BeginRepeatWhileCommand;
import net.lanvomex.script.command.BreakCommand;
import net.lanvomex.script.command.Command;
import net.lanvomex.script.command.Comment;
import net.lanvomex.script.command.CustomCallCommand;
import net.lanvomex.script.command.EndCommand;
import net.lanvomex.script.command.EndElseCommand;
import net.lanvomex.script.command.EndIfCommand;
import net.lanvomex.script.command.EndRepeatCommand;
import net.lanvomex.script.command.EndRepeatWhileCommand;
import net.lanvomex.script.command.ExpressionMarker;
import net.lanvomex.script.command.FlipCoin;
import net.lanvomex.script.command.GripperEatCommand;
import net.lanvomex.script.command.GripperGetCommand;
import net.lanvomex.script.command.GripperPutCommand;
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
import net.lanvomex.script.compile.RoboCompiler5;
import net.lanvomex.script.compile.Value;
import net.lanvomex.script.compile.Variable;
import net.lanvomex.script.expression.And;
import net.lanvomex.script.expression.Compare;
import net.lanvomex.script.expression.False;
import net.lanvomex.script.expression.Not;
import net.lanvomex.script.expression.Operator;
import net.lanvomex.script.expression.Or;
import net.lanvomex.script.expression.Token;
import net.lanvomex.script.expression.True;
import net.lanvomex.util.ListStrings;
import net.lanvomex.util.StringUtil;
import net.lanvomex.util.collection.DualMap;

/**
 * Base implementation for translation lanvomex scripts to other languages.
 * Uses the RoboCompiler and special templates to generate code. 
 *  
 */
public class RoboScriptExport {

	protected String RM_COMMAND_PREFIX;
	protected String MAIN;
	protected String PROC_DEF;
	protected String REPEAT;
	protected String REPEAT_WHILE;
	protected String FOREVER;
	protected String RETURN;
    protected String BREAK;
	protected String IF;
	protected String ELSE;
	protected String ELSE_IF;
	protected String SEMICOLON;
	protected String BLOCK_OPEN;
	protected String BLOCK_CLOSE;
	protected String INT_DEF;
	protected String COMMENT;
	protected String AND;
	protected String OR;
	protected String NOT;
	protected String NEQ;
    protected String TRUE;
    protected String FALSE;
    private boolean BOOLEAN_AS_INT_SEMANTICS;

	protected String roboScript;
	protected String template;
	protected StringBuilder export;
	protected int indent;
	private boolean blocksOnStartOnNewLine; // whether block openers go on their own line
	private Stack<String> intExprStack;

	protected DualMap<String> procNameIds;
	protected DualMap<String> procVarIds;

	public RoboScriptExport() {
		this(null);
	}

	public RoboScriptExport(String template) {
		this.template = template;
		procNameIds = new DualMap<String>();
		procVarIds = new DualMap<String>();
	}

	/**
	 * Translates a script to a specific template, already taking the default
	 * user inputs into account.
	 * 
	 * @param roboScript
	 * @param template
	 * @return
	 * @throws Exception
	 */
	public String export(String roboScript, String template) throws Exception {

		this.roboScript = roboScript;
		this.template = template;

		Map<String, String> vars = getVars();
		String[][] userVars = getUserVars();

		// Defaults from ${VAR_USER_INPUT} lines override ${VAR} entries with the same name.
		for (int i = 0; i < userVars[0].length; i++) {
			String userVarName = userVars[0][i];
			String userVarDefault = userVars[1][i];
			vars.put(userVarName, userVarDefault);
		}

		return export(roboScript, template, vars);
	}

	/**
	 * Translates a script according to the given template, using the given
	 * values for the variables.
	 * 
	 * @param roboScript
	 * @param template
	 * @param userVars
	 * @return
	 * @throws Exception
	 */
	public String export(String roboScript, String template, Map<String, String> userVars) throws Exception {

		this.roboScript = roboScript;
		this.template = template;
		export = new StringBuilder();
		indent = 0;
		intExprStack = new Stack<String>();
		blocksOnStartOnNewLine = false;

		RoboCompiler5 rc = new RoboCompiler5(roboScript, true);
		Program program = rc.compile();

		System.out.println("program = \n" + program);

		if (program == null)
			throw new Exception("The script did not compile correctly. Check it before exporting.");

		if (!hasPlaceholder(template, "\\$\\{GENERATED_CODE\\}")) {
			throw new Exception("The does not contain a ${GENERATED_CODE} placeholder.");
		}

		// The first compile only checks that the script compiles. The level-1 program from this
		// second compile is the one exported.
		rc = new RoboCompiler5(roboScript, true);
		program = rc.compileLevel1Program();

		System.out.println("program L1 = \n" + program);

		RM_COMMAND_PREFIX = parseMetaVar("${RM_COMMAND_PREFIX}", "");
		MAIN = parseMetaVar("${MAIN}", "public void execute");
		PROC_DEF = parseMetaVar("${PROC_DEF}", "private int");
		REPEAT = parseMetaVar("${REPEAT}", "for(${I} = 0; ${I} < ${N}; ${I} = ${I} + 1)");
		REPEAT_WHILE = parseMetaVar("${REPEAT_WHILE}", "while");
		FOREVER = parseMetaVar("${FOREVER}", "while(true)");
		RETURN = parseMetaVar("${RETURN}", "return");
        BREAK = parseMetaVar("${BREAK}", "break");
		IF = parseMetaVar("${IF}", "if");
		ELSE = parseMetaVar("${ELSE}", "else");
		// Its default is built from ELSE and IF, so it must be read after both.
		ELSE_IF = parseMetaVar("${ELSE_IF}", ELSE + " " + IF);
		SEMICOLON = parseMetaVar("${SEMICOLON}", ";");
		BLOCK_OPEN = parseMetaVar("${BLOCK_OPEN}", "{");
		BLOCK_CLOSE = parseMetaVar("${BLOCK_CLOSE}", "}");
		INT_DEF = parseMetaVar("${INT_DEF}", "int");
		COMMENT = parseMetaVar("${COMMENT}", "//");
		AND = parseMetaVar("${AND}", "&");
		OR = parseMetaVar("${OR}", "|");
		NOT = parseMetaVar("${NOT}", "!");
		NEQ = parseMetaVar("${NEQ}", "!=");
        TRUE = parseMetaVar("${TRUE}", "1");
        FALSE = parseMetaVar("${FALSE}", "0");
        // Boolean.parseBoolean is case-insensitive, and any value other than "true" gives false,
        // including the default "FALSE".
        BOOLEAN_AS_INT_SEMANTICS = Boolean.parseBoolean(parseMetaVar("${BOOLEAN_AS_INT_SEMANTICS}", "FALSE"));

		// A non-integer INIT_INDENT makes Integer.parseInt throw NumberFormatException.
		indent = Integer.parseInt(parseMetaVar("${INIT_INDENT}", "1"));

		writeln(COMMENT, " BEGINNING OF GENERATED CODE");
		writeln(COMMENT, " Code generated by ", ApplicationInfo.NAME, " - ", ApplicationInfo.VERSION_LONG);
		writeln("");

		for (String varname : program.getHeapVars().keySet()) {
			// Each heap variable is declared once at the top, initialized to 0, with its script
			// name escaped in a trailing comment.
			writeln(INT_DEF, " ", procVar(new Variable<String>(varname)), " = 0", SEMICOLON, " ", COMMENT, " ",
					StringUtil.unicodeEscape(varname));
		}
		writeln("");

		int itervar = 0;
		for (Program.Signature sig : program.getSignatures()) {
			if (sig.getName().equals("main")) {
				writeln(MAIN, BLOCK_OPEN);
			} else if (sig.getName().startsWith("!")) {
				continue;
			} else {
				writeln(COMMENT, " robo procedure: ", StringUtil.unicodeEscape(sig.toString()));

				ListStrings.Transformer transformer = new ListStrings.Transformer<Variable>() {
					@Override
					public String transform(Variable variable) {
						return INT_DEF + " " + procVar(variable);
					}
				};

				writeln(PROC_DEF, " ", procName(sig), ListStrings.toString(transformer, sig.getParams(), "(", ")", ", "),
						BLOCK_OPEN);
			}

			indent++;

			// Stands in for the loop counter declarations of this procedure. The number of
			// counters is only known after the body is written, so the line is patched at the end
			// of the loop. By then, earlier procedures' placeholders are already gone.
			writeln(metaVar("ITERVARS")); // placeholder

			for (int cix = 0; cix < program.getCommands(sig).size(); cix++) {
				Command cmd = program.getCommand(sig, cix);

				String basicCall = null;
				if (cmd instanceof ExpressionMarker.BeginExpressionMarker) {
					// Returns the index of the END marker, and the loop's cix++ then steps past
					// it. The expression's pieces are pushed on intExprStack, and the next
					// statement pops them.
					cix = processExpression(cix, program, sig);
				} else if (cmd instanceof Comment) {
					writeln(COMMENT, StringUtil.unicodeEscape(((Comment) cmd).getContent()));
				} else if ((basicCall = basicCommandCall(cmd)) != null) {
					writeln(basicCall, SEMICOLON);
				} else if (cmd instanceof EndCommand) {
					writeln(RM_COMMAND_PREFIX, "end()", SEMICOLON);
				} else if (cmd instanceof BreakCommand) {
					writeln(BREAK, SEMICOLON);
				} else if (cmd instanceof ReturnCommand) {
					// Pops the value left by the preceding expression block. An empty stack throws
					// EmptyStackException.
					writeln(RETURN, " ", intExprStack.pop(), SEMICOLON);
				} else if (cmd instanceof BeginRepeatCommand) {
					itervar++;
					String ivar = "i" + itervar;

					BeginRepeatCommand brc = (BeginRepeatCommand) cmd;
					if (brc.isForever()) {
						write(FOREVER);
						writeBlockOpen();
					} else {
						// Substitutes the template's ${I} and ${N}. Example: with the default
						// REPEAT, counter i1 and a count of 3, the result is "for(i1 = 0; i1 < 3;
						// i1 = i1 + 1)".
						write(format(REPEAT, metaVar("I"), ivar, metaVar("N"), intExprStack.pop()));
						writeBlockOpen();
					}

					indent++;
				} else if (cmd instanceof BeginRepeatWhileCommand) {
                    if(!BOOLEAN_AS_INT_SEMANTICS)
                        write(REPEAT_WHILE, "(asBoolean(", intExprStack.pop(), "))");
					else
					    write(REPEAT_WHILE, "(", intExprStack.pop(), ")");
					writeBlockOpen();
					indent++;
				} else if (cmd instanceof BeginIfCommand) {
                    if(!BOOLEAN_AS_INT_SEMANTICS)
                        write(IF, "(asBoolean(", intExprStack.pop(), "))");
                    else
					    write(IF, "(", intExprStack.pop(), ")");
					writeBlockOpen();
					indent++;
				} else if (cmd instanceof BeginElseIfCommand) {
					// Closes the previous branch at the outer indent before the else-if header.
					// The new branch then reopens one level deeper.
					indent--;
					writeln(BLOCK_CLOSE);
                    if(!BOOLEAN_AS_INT_SEMANTICS)
                        appendi(export, indent, ELSE_IF, "(asBoolean(", intExprStack.pop(), "))");
                    else
					    appendi(export, indent, ELSE_IF, "(", intExprStack.pop(), ")");
					writeBlockOpen();
					indent++;
				} else if (cmd instanceof BeginElseCommand) {
					indent--;
					writeln(BLOCK_CLOSE);
					write(ELSE, " ");
					writeBlockOpen();
					indent++;
				} else if (cmd instanceof EndIfCommand || cmd instanceof EndElseCommand
						|| cmd instanceof EndRepeatCommand || cmd instanceof EndRepeatWhileCommand) {
					indent--;
					writeln(BLOCK_CLOSE);
				} else if (cmd instanceof CustomCallCommand) {

					CustomCallCommand cc = (CustomCallCommand) program.getCommand(sig, cix);
					// Calls to "!" identifiers produce no code, matching the "!" signatures
					// skipped above.
					if (!cc.getIdentifier().startsWith("!")) {
						Program.Signature ccSig = program.getSignature(cc.getIdentifier(), cc.arity(), true);

						int arity = ccSig.arity();
						LinkedList<String> args = new LinkedList<String>();
						for (int i = 0; i < arity; i++) {
							// Arguments come off the stack last-first, so addFirst restores source
							// order. Example: pushed "a" then "b" pops "b", then "a", giving [a,
							// b].
							args.addFirst(intExprStack.pop());
						}

						writeln(procName(ccSig), ListStrings.toString(args, "(", ")", ","), SEMICOLON);
					}
				} else if (cmd instanceof AssignmentCommand) {

					String varname = ((AssignmentCommand) cmd).getVarname();
					writeln(procVar(new Variable<String>(varname)), " = ", intExprStack.pop(), SEMICOLON);
				}

			}

			if (itervar > 0) {
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < itervar; i++) {
					appendln(sb, indent, INT_DEF, INT_DEF.isEmpty() ? "" : " ", "i", (i + 1), " = 0", SEMICOLON);
				}

				// The leading " *" in the pattern also swallows the placeholder's indent, since
				// each declaration line brings its own. Example: three repeat loops give "int i1 =
				// 0;", "int i2 = 0;" and "int i3 = 0;".
				export = new StringBuilder(patch(export, " *" + metaVarPat("ITERVARS"), sb.toString()));
			} else {
				// With no loops, the placeholder becomes an indent-only line rather than
				// disappearing.
				export = new StringBuilder(patch(export, " *" + metaVarPat("ITERVARS"), indent(indent)));
			}

			indent--;
			// Counters are numbered per procedure, so every procedure starts again at i1.
			itervar = 0;
			// The extra "\n" leaves a blank line after each procedure.
			writeln(BLOCK_CLOSE, "\n");
		}
		writeln(COMMENT, " END OF GENERATED CODE");

		// generate code for calls prototypes
		StringBuilder prototypes = new StringBuilder(COMMENT + " Function prototypes\n");
		for (Program.Signature sig : program.getSignatures()) {
			if (!sig.getName().equals("main") && !sig.getName().startsWith("!")) {
				ListStrings.Transformer transformer = new ListStrings.Transformer<Variable>() {
					@Override
					public String transform(Variable variable) {
						return INT_DEF + " " + procVar(variable);
					}
				};
				appendln(prototypes, 0, INT_DEF, " ", procName(sig),
						ListStrings.toString(transformer, sig.getParams(), "(", ")", ","), SEMICOLON);
			}
		}
		// COMMENT goes into the pattern quoted, so its characters are matched as they are. The
		// optional comment marker before the placeholder is replaced together with it.
		template = patch(template, " *(" + Pattern.quote(COMMENT) + ")* *" + metaVarPat("FUNCTION_PROTOTYPES"),
				prototypes.toString());

		// paste 'export' in template
		template = patch(template, " *(" + Pattern.quote(COMMENT) + ")* *" + metaVarPat("GENERATED_CODE"), export.toString());

		// paste extra variables in template
		Map<String, String> vars = getVars();
		if (userVars != null)
			vars.putAll(userVars);

		// Runs after the generated code is pasted, so ${NAME} placeholders inside that code are
		// substituted too.
		template = patchMetaVars(template, vars);

		parseMetaVars(template, metaVar("POST_PROCESS"));

		return template;
	}

	/**
	 * Obtains the value from a meta-variable with the given name. If not found,
	 * return default value. Example: in the template, the line
	 * ${ADDITIONAL_INFO:Question}=Why do go outside? is read from the template,
	 * and getMetaValue( "ADDITIONAL_INFO:Question" ) returns "Why do go
	 * outside?".
	 */
	public String getMetaValue(String metaVarName) {
		return parseMetaVar(template, metaVar(metaVarName), "");
	}

	/**
	 * Obtains all variable names in the form:
	 * "${VAR} = name = value" resulting in a map name-->value
	 */
	public Map<String, String> getVars() {
		ArrayList<String> sets = parseMetaVars(template, metaVar("VAR"));
		HashMap<String, String> result = new HashMap<String, String>(sets.size());
		for (String set : sets) {
			// The limit of 2 keeps later '=' signs in the value. Example: "speed = 10 = x" gives
			// key "speed" and value "10 = x". A line without '=' throws
			// ArrayIndexOutOfBoundsException.
			String[] field = set.trim().split(" *= *", 2);
			result.put(field[0], field[1]);
		}
		return result;
	}

	/**
	 * Returns an array of arrays where:
	 * 
	 * - index 0 contains all meta variable names,
	 * 
	 * - index 1 contains all default values,
	 * 
	 * - index 2 contains all labels leading the questions,
	 * 
	 * - index 3 shows which encoding should be used for the output.
	 * 
	 * @return an array of arrays containing variable names, their default
	 *         values, labels and the used encoding for each
	 */
	public String[][] getUserVars() {

		ArrayList<String> sets = parseMetaVars(template, metaVar("VAR_USER_INPUT"));
		String[][] result = new String[4][sets.size()];

		for (int i = 0, setsSize = sets.size(); i < setsSize; i++) {
			// Expects "name = default | label | encoding", and fewer than three '|' parts throws
			// ArrayIndexOutOfBoundsException. Label and encoding are not trimmed: "speed = 10 |
			// Speed | text" gives label " Speed " and encoding " text".
			String[] fieldLabel = sets.get(i).trim().split("\\|");
			result[2][i] = fieldLabel[1];

			String[] field = fieldLabel[0].trim().split(" *= *", 2);
			result[0][i] = field[0];
			result[1][i] = field[1];
			result[3][i] = fieldLabel[2];

		}

		return result;
	}

	/**
	 * Same as getUserVars(), but additional information will be added in front,
	 * the first column will be the information column<br>
	 * - index 0: names<br>
	 * - index 1: default values<br>
	 * - index 2: labels<br>
	 * - index 3: encodings
	 */
	public String[][] getUserVarsWithHead() {

		ArrayList<String> sets = parseMetaVars(template, metaVar("VAR_USER_INPUT"));
		int n = sets.size() + 1;
		String[][] result = new String[4][n];

		// Column 0 is a fixed info entry, so template entries are shifted by one.
		result[0][0] = "info";
		result[1][0] = "";
		result[2][0] = "";
		result[3][0] = "html";

		for (int i = 1; i < n; i++) {

			String[] fieldLabel = sets.get(i - 1).trim().split("\\|");
			result[2][i] = fieldLabel[1];

			String[] field = fieldLabel[0].trim().split(" *= *", 2);
			result[0][i] = field[0];
			result[1][i] = field[1];
			result[3][i] = fieldLabel[2];
		}

		return result;
	}

	public String[] getPostprocessCommands() {
		ArrayList<String> postprocesses = parseMetaVars(template, metaVar("POST_PROCESS"));
		String[] result = new String[postprocesses.size()];
		return postprocesses.toArray(result);
	}

	/**
	 * Builds the literal ${NAME} form of a meta-variable.
	 */
	protected static String metaVar(String varName) {
		return "${" + varName + "}";
	}

	/**
	 * Used for example in patch(str, regex, replacement) when you want to patch
	 * a meta-varaible
	 */
	protected static String metaVarPat(String varName) {
		return "\\$\\{" + varName + "\\}";
	}

	protected String parseMetaVar(String key, String defaultVal) {
		return parseMetaVar(template, key, defaultVal);
	}

	/**
	 * Parses a variable from a String that was taken from a template. The
	 * metavar line in the template must have the syntax
	 * 
	 * ${META_VARNAME} [SPACE]* = [SPACE]* varValue [NEWLINE]
	 * 
	 * Example: ${MY_VAR} = My Initial Value
	 * 
	 * 
	 * @param src
	 *            the content from where the variable is to be parsed
	 * @param key
	 *            the full meta variable, e.g. ${MY_VAR}
	 * @param defaultVal
	 *            returned when the variable is not found
	 * @return the initial variable setting for the meta variable specified
	 *         in key
	 */
	protected static String parseMetaVar(CharSequence src, String key, String defaultVal) {
		// \Q..\E matches the key literally, and MULTILINE lets $ end the value at the line end.
		// Only the first matching line counts, and its value is trimmed. A key not followed by '='
		// is not matched.
		Pattern p = Pattern.compile("\\Q" + key + "\\E *= *(.*?)$", Pattern.MULTILINE);
		Matcher matcher = p.matcher(src);
		if (matcher.find()) {
			if (matcher.groupCount() > 0) {
				return matcher.group(1).trim();
			}
		}
		return defaultVal;
	}

	/**
	 * Collects the values of all lines of the form "key = value".
	 * 
	 * @param src
	 *            the content from where the variables are to be parsed
	 * @param key
	 *            the full meta variable, e.g. ${MY_VAR}
	 * @return all values found for the key, in order
	 */
	protected static ArrayList<String> parseMetaVars(CharSequence src, String key) {

		ArrayList<String> vars = new ArrayList<String>();
		Pattern p = Pattern.compile("\\Q" + key + "\\E *= *(.*?)$", Pattern.MULTILINE);
		Matcher matcher = p.matcher(src);
		while (matcher.find()) {
			if (matcher.groupCount() > 0) {
				vars.add(matcher.group(1).trim());
			}
		}
		return vars;
	}

	protected boolean hasPlaceholder(CharSequence source, String placeholder) {
		return Pattern.compile(placeholder, Pattern.MULTILINE).matcher(source).find();
	}

	protected String procName(Program.Signature sig) {
		// Lowercased before lookup, so case does not distinguish procedures.
		return "proc" + procNameIds.getId(sig.getName().toLowerCase());
	}

	protected String procName(String sig) {
		return "proc" + procNameIds.getId(sig.toLowerCase());
	}

	protected String procVar(Variable var) {
		// A variable without a name is a literal and is written as its value. Named ones are
		// lowercased, so case does not distinguish variables.
		return var.getName() == null ? var.getValue().toString() : "var"
				+ procVarIds.getId(var.getName().toLowerCase());
	}

	/**
	 * 
	 * @param fromIx
	 *            ExpressionMarker.BEGIN
	 * @return ix of ExpressionMarker.END
	 */
	private int processExpression(int fromIx, Program program, Program.Signature sig) {

		ArrayList<Command> commands = program.getCommands(sig);

		int endIx = fromIx;
		for (; endIx < commands.size(); endIx++) {
			Command cmd = commands.get(endIx);
			if (ExpressionMarker.END.equals(cmd)) {
				break;
			}
		}

		prepareArgs(commands.subList(fromIx + 1, endIx));

		return endIx;
	}

	private String basicCommand1(Command cmd) {

		return RM_COMMAND_PREFIX + basicCommandName(cmd) + "(" + intExprStack.pop() + ")";

	}

	private String basicCommand0(Command cmd) {

		return RM_COMMAND_PREFIX + basicCommandName(cmd) + "()";

	}

	private void prepareArgs(List<? extends Token> tokens) {
		int tokensSize = tokens.size();
		// The operator precedence of each binary expression text on intExprStack, by identity;
		// other entries are single operands or calls and never need brackets.
		IdentityHashMap<String, Integer> operandPrecedence = new IdentityHashMap<String, Integer>();
		for (int i = 0; i < tokensSize; i++) {
			Token token = tokens.get(i);
			if (token == null) {
				continue;
			}

			int type = token.getType();

			String basicCall = null;
			// Checked first so that basic commands used inside expressions consume their own
			// argument from the stack.
			if ((basicCall = basicCommandCall(token)) != null) {
				intExprStack.push(basicCall);
			} else if (type == 1 && !(token instanceof CustomCallCommand)) {
				// A call without arguments is type 1 as well; it is written as a call below.
				intExprStack.push(basicCommandName((Command) token));

			} else if (token instanceof Operator) {

				Operator op = (Operator) token;
				if (type == 2) { // function-style operator
					int nargs = op.arity();
					LinkedList<String> args = new LinkedList<String>();
					for (int j = nargs - 1; j >= 0; j--) {
						// A prefix operator binds tighter than any binary one, so a binary operand
						// keeps its brackets: "-(a + b)" must not become "- a + b".
						String arg = intExprStack.pop();
						args.addFirst(operandPrecedence.containsKey(arg) ? "(" + arg + ")" : arg);
					}

					// Calls and moves use parentheses. Other function-style operators are followed
					// by a space, e.g. "name x".
					boolean doBrackets = (token instanceof CustomCallCommand) || (token instanceof MoveForwardCommand)
							|| (token instanceof MoveBackwardCommand) || (token instanceof MoveCompassCommand);
					String bra = doBrackets ? "(" : " ";
					String ket = doBrackets ? ")" : "";
					String expr;
					if (!BOOLEAN_AS_INT_SEMANTICS && isBooleanArgOperator(token))
						expr = ListStrings.toString(args, "asInt(" + operatorName(token) + "asBoolean(", "))", ", ");
					else
						expr = ListStrings.toString(args, operatorName(token) + bra, ket, ", ");

					// Compare results are wrapped in asInt so every stack entry stays an int
					// expression.
					intExprStack.push(!BOOLEAN_AS_INT_SEMANTICS && isBooleanResultOperator(token) ? "asInt(" + expr + ")"
							: expr);

				} else if (type == 4) { // binary operator
					// The right operand is on top of the stack, so it is popped first.
					String b = intExprStack.pop();
					String a = intExprStack.pop();

					int tPrecedence = token.getPrecedence();
					// An operand built by a looser operator gets brackets, and so does a right
					// operand built by an equally tight one, as all binary operators group from
					// the left. Example: "10 - (2 - 3)" keeps its brackets, "10 - 2 - 3" needs none.
					if (operandPrecedence.containsKey(a) && operandPrecedence.get(a) < tPrecedence)
						a = "(" + a + ")";
					if (operandPrecedence.containsKey(b) && operandPrecedence.get(b) <= tPrecedence)
						b = "(" + b + ")";
					String expr;
					// Without int semantics, And/Or/Not operands become booleans and the result
					// becomes an int again. Example: "asInt(asBoolean(a) & asBoolean(b))".
					if (!BOOLEAN_AS_INT_SEMANTICS && isBooleanArgOperator(token))
						expr = "asInt(asBoolean(" + a + ") " + operatorName(token) + " asBoolean(" + b + "))";
					else {
						expr = a + " " + operatorName(token) + " " + b;
						operandPrecedence.put(expr, tPrecedence);
					}

					intExprStack
							.push(!BOOLEAN_AS_INT_SEMANTICS && isBooleanResultOperator(token) ? "asInt(" + expr + ")"
									: expr);

				} else if (type == 5) { // single-argument operator
					String a = intExprStack.pop();
					String expr;
					if (!BOOLEAN_AS_INT_SEMANTICS && isBooleanArgOperator(token))
						expr = "asInt(asBoolean(" + a + ")" + operatorName(token) + ")";
					else
						expr = a + operatorName(token);

					intExprStack.push(!BOOLEAN_AS_INT_SEMANTICS && isBooleanResultOperator(token) ? "asInt(" + expr + ")"
							: expr);
				}

			} else if (token instanceof CustomCallCommand) {
				CustomCallCommand call = (CustomCallCommand) token;
				int nargs = call.arity();
				LinkedList<String> args = new LinkedList<String>();
				for (int j = nargs - 1; j >= 0; j--) {
					args.addFirst(intExprStack.pop());
				}

				intExprStack.push(ListStrings.toString(args, procName(call.getIdentifier()) + "(", ")", ", "));
			} else if (token instanceof True) {
				intExprStack.push(this.TRUE);
			} else if (token instanceof False) {
				intExprStack.push(this.FALSE);
			} else if (token instanceof Variable) {
				intExprStack.push(procVar((Variable) token));
			} else if (token instanceof Value) {
				intExprStack.push(token.toString());
			} else {
				intExprStack.push(token.toString());
			}
		}
	}

	protected static String perception(SeeCommand sc) {
		// Example: direction text "front" and subject "white" give "frontIsWhite".
		return sc.getDirection() + "Is" + uppercaseFirst(sc.getSubject().toString());
	}

	protected String basicCommandCall(Token tok) {
		if (!(tok instanceof Command))
			return null;
		String result = null;
		Command cmd = (Command) tok;

		// BASIC COMMANDS the user sees
		if (cmd instanceof MoveForwardCommand) {
			result = basicCommand1(cmd);
		} else if (cmd instanceof MoveBackwardCommand) {
			result = basicCommand1(cmd);
		} else if (cmd instanceof MoveCompassCommand) {
			result = RM_COMMAND_PREFIX + basicCommandName(cmd) + "(" + intExprStack.pop() + ")";
		} else if (cmd instanceof RotateLeftCommand) {
			result = basicCommand1(cmd);
		} else if (cmd instanceof RotateRightCommand) {
			result = basicCommand1(cmd);
		} else if (cmd instanceof SeeCommand) {
			result = basicCommand0(cmd);
		} else if (cmd instanceof PaintWhite) {
			result = basicCommand0(cmd);
		} else if (cmd instanceof PaintBlack) {
			result = basicCommand0(cmd);
		} else if (cmd instanceof StopPaint) {
			result = basicCommand0(cmd);
		} else if (cmd instanceof GripperGetCommand) {
			result = basicCommand0(cmd);
		} else if (cmd instanceof GripperPutCommand) {
			result = basicCommand0(cmd);
		} else if (cmd instanceof GripperEatCommand) {
			result = basicCommand0(cmd);
		} else if (cmd instanceof FlipCoin) {
			result = basicCommand0(cmd);
		} else if (cmd instanceof ShowIntCommand) {
			result = basicCommand1(cmd);
		}
		return result;
	}

	protected String basicCommandName(Command cmd) {
		// BASIC COMMANDS
		if (cmd instanceof MoveForwardCommand) {
			return "forward";
		} else if (cmd instanceof MoveBackwardCommand) {
			return "backward";
		} else if (cmd instanceof MoveCompassCommand) {
			return ((MoveCompassCommand) cmd).getDirection().toString();
		} else if (cmd instanceof RotateLeftCommand) {
			return "left";
		} else if (cmd instanceof RotateRightCommand) {
			return "right";
		} else if (cmd instanceof PaintWhite) {
			return "paintWhite";
		} else if (cmd instanceof PaintBlack) {
			return "paintBlack";
		} else if (cmd instanceof StopPaint) {
			return "stopPainting";
		} else if (cmd instanceof GripperGetCommand) {
			return "gripperGet";
		} else if (cmd instanceof GripperPutCommand) {
			return "gripperPut";
		} else if (cmd instanceof GripperEatCommand) {
			return "gripperEat";
		} else if (cmd instanceof FlipCoin) {
			return "flipCoin";
		} else if (cmd instanceof ShowIntCommand) {
			return "show";
		}
		// EXPRESSION COMMANDS
		else if (cmd instanceof SeeCommand) {
			return perception((SeeCommand) cmd);
		} else if (cmd instanceof Variable) {
			return procVar((Variable) cmd);
		} else if (cmd instanceof Value) {
			return cmd.toString();
		} else if (cmd instanceof True) {
			return this.TRUE;
		} else if (cmd instanceof False) {
			return this.FALSE;
		}
		return cmd.toString();
	}

	protected String operatorName(Token token) {
		if (token instanceof And) {
			return AND;
		} else if (token instanceof Or) {
			return OR;
		} else if (token instanceof Not) {
			return NOT;
		} else if (token instanceof Compare && ((Compare) token).getToken().equals("~=")) {
			return NEQ;
		} else {
			return token.toString();
		}
	}

	protected boolean isBooleanArgOperator(Token token) {
		return (token instanceof And) || (token instanceof Or) || (token instanceof Not);
	}

	protected boolean isBooleanResultOperator(Token token) {
		return (token instanceof Compare);
	}

	protected static String uppercaseFirst(String s) {
		// Null or empty input gives null.
		return (s == null || s.length() < 1) ? null : (Character.toUpperCase(s.charAt(0)) + s.substring(1));
	}

	// =====================================================================
	// INTERNAL TOOLS
	// =====================================================================

	// Replaces each literal placeholder args[k] by args[k + 1] in msg
	protected String format(String msg, String... args) {
		String result = msg;
		for (int i = 0; i < args.length;) {
			// Arguments are literal-pattern and replacement pairs, and an odd count throws
			// ArrayIndexOutOfBoundsException. Replacements are quoted, so '$' and '\' in them are
			// kept as they are.
			Pattern p = Pattern.compile(args[i++], Pattern.LITERAL);
			Matcher m = p.matcher(result);
			result = m.replaceAll(Matcher.quoteReplacement(args[i++]));
		}
		return result;
	}

	protected StringBuilder write(Object... ss) {
		return appendi(export, indent, ss);
	}

	protected static StringBuilder appendi(StringBuilder sb, int indent, Object... ss) {
		sb = writeIndent(sb, indent);
		return append(sb, ss);
	}

	protected static StringBuilder append(StringBuilder sb, Object... ss) {
		for (Object s : ss) {
			sb = sb.append(s);
		}
		return sb;
	}

	protected StringBuilder writeln(Object... ss) {
		return appendln(export, indent, ss);
	}

	protected static StringBuilder appendln(StringBuilder sb, int indent, Object... ss) {
		sb = writeIndent(sb, indent);
		return append(sb, ss).append('\n');
	}

	protected StringBuilder writeIndent() {
		return appendi(export, indent);
	}

	protected static StringBuilder writeIndent(StringBuilder sb, int indent) {
		for (int i = 0; i < indent; i++) {
			sb.append("    ");
		}
		return sb;
	}

	protected void writeBlockOpen() {
		// In the code shown, this is only ever false, so the opener is appended to the open header
		// line. When true, the header line is ended and the opener goes on its own indented line.
		if (blocksOnStartOnNewLine) {
			appendln(export, 0);
			writeln(BLOCK_OPEN);
		} else {
			// The indent is 0 because the line already carries its indent from write(...).
			appendln(export, 0, BLOCK_OPEN);
		}
	}

	protected static String indent(int indent) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < indent; i++) {
			sb.append("    ");
		}
		return sb.toString();
	}

	public static String patch(CharSequence source, String placeholder, String content) {
		Pattern p = Pattern.compile(placeholder, Pattern.MULTILINE);
		Matcher m = p.matcher(source);

		// content is inserted literally, so '\' and '$' in it are kept as they are
		return m.replaceAll(Matcher.quoteReplacement(content));

	}

	public static String patchMetaVars(CharSequence org, Map<String, String> env) {
		String result = org.toString();
		for (String var : env.keySet()) {
			// Names go into the pattern unquoted between \$\{ and \}, while values are inserted
			// literally.
			result = result.replaceAll(metaVarPat(var), Matcher.quoteReplacement(env.get(var)));
		}
		return result;
	}

	protected static boolean patchTemplate(File template, File target, Pattern pattern, String replacement)
			throws IOException {
		// the files are closed also when reading or writing fails
		try (BufferedReader reader = new BufferedReader(new FileReader(template));
				BufferedWriter writer = new BufferedWriter(new FileWriter(target))) {

			boolean succes = false;
			String line = null;
			// Works line by line: any line containing a match is replaced entirely by the replacement.
			// The output always uses "\n" line ends, and the files use the platform's default charset.
			while ((line = reader.readLine()) != null) {
				Matcher m = pattern.matcher(line);
				if (m.find()) {
					writer.write(replacement + "\n");
					succes = true;
				} else {
					writer.write(line + "\n");
				}
			}

			// True if at least one line matched.
			return succes;
		}
	}

}
