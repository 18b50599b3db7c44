package net.lanvomex.script.compile;

import java.io.File;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.lanvomex.Controller;
import net.lanvomex.ResourceManager;
import net.lanvomex.gui.Pong;
import net.lanvomex.script.command.AssignmentCommand;
import net.lanvomex.script.command.BeginElseCommand;
import net.lanvomex.script.command.BeginElseIfCommand;
import net.lanvomex.script.command.BeginIfCommand;
import net.lanvomex.script.command.BeginProcDefCommand;
import net.lanvomex.script.command.BeginRepeatCommand;
import net.lanvomex.script.command.BeginRepeatWhileCommand;
import net.lanvomex.script.command.BreakCommand;
import net.lanvomex.script.command.Command;
import net.lanvomex.script.command.CommandInfo;
import net.lanvomex.script.command.Comment;
import net.lanvomex.script.command.CustomCallCommand;
import net.lanvomex.script.command.EndCommand;
import net.lanvomex.script.command.EndIfCommand;
import net.lanvomex.script.command.EndRepeatCommand;
import net.lanvomex.script.command.EndRepeatWhileCommand;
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
import net.lanvomex.script.expression.And;
import net.lanvomex.script.expression.Bra;
import net.lanvomex.script.expression.Compare;
import net.lanvomex.script.expression.Divide;
import net.lanvomex.script.expression.False;
import net.lanvomex.script.expression.Ket;
import net.lanvomex.script.expression.Minus;
import net.lanvomex.script.expression.Negate;
import net.lanvomex.script.expression.Not;
import net.lanvomex.script.expression.OperatorStack;
import net.lanvomex.script.expression.Or;
import net.lanvomex.script.expression.Plus;
import net.lanvomex.script.expression.Times;
import net.lanvomex.script.expression.Token;
import net.lanvomex.script.expression.True;
import net.lanvomex.script.runtime.RunMessage;
import net.lanvomex.util.StringUtil;
import net.lanvomex.world.generator.MapGenerator;
import net.lanvomex.world.generator.MapGeneratorUtil;

/**
 * Keeps the whole parse state in fields that the parse methods read and update in place, so those
 * methods only work in the order the compile passes call them.
 */
public class RoboCompiler5 {

    /**
     * Anchored with ^ and without MULTILINE, so it matches only a '#' comment at the very front of
     * workingSource, which is always the current parse position; the lookahead stops before the
     * newline so parseWS still counts that line break.
     */
    private static final Pattern COMMENT = Pattern.compile("^#.*?(?=\\n|\\z)");
    /**
     * Searched over the whole source with MULTILINE, so any line of the form '# map: name' counts,
     * with the word map in any case and spaces optional; group 1 is the rest of that line, which
     * preprocess trims and uses as the map name.
     */
    private static final Pattern COMMENT_MAP = Pattern.compile("^\\s*# *(?i)map *: *(.+?)$", Pattern.MULTILINE);
    /**
     * An identifier starts with a letter, optionally followed by combining marks, then any
     * letters, marks, digits or underscores; the ^ limits it to the current parse position, so
     * 'x1' matches but '1x' does not.
     */
    private static final Pattern IDENTIFIER = Pattern.compile("^(\\p{L}\\p{M}*)[\\p{L}\\p{M}0-9_]*");
    /**
     * Matches an identifier followed by '=' with optional spaces on both sides; group 1 is the
     * variable name and the whole match is what tryParseAssignment consumes before parsing the
     * right-hand side.
     */
    private static final Pattern ASIGNMENT = Pattern.compile("^((\\p{L}\\p{M}*)[\\p{L}\\p{M}0-9_]*) *= *");
    private static final String SPACE = "(?=\\s)";
    
    /**
     * Pattern per command key, filled by the three init* helpers; parseKeyword looks keys up here,
     * so every key passed to parseKeyword must have been registered by initKeywords.
     */
    private HashMap<String, Pattern> keywordPatterns;

    /**
     * Maps each command key to the spelling a script must use, as returned by the resource
     * manager; for operators the key and the spelling are the same string. The values also serve
     * as the reserved-word list and as the names shown in error messages.
     */
    private HashMap<String, String> keywordStrings;
    
    private static final char BRA = '(';
    private static final char KET = ')';
    private static final char BLOCK_OPEN = '{';
    private static final char BLOCK_CLOSE = '}';
    /**
     * Optional minus then digits, but parseExpression tries the '-' operator first, so a leading
     * minus in an expression is read as Minus and only the digits as the literal; in '-3' this
     * gives Minus and 3, and the Minus later becomes Negate.
     */
    private static final Pattern INTEGER = Pattern.compile("^[-]?\\d+");
    private static final char ARGUMENT_SEPARATOR = ',';
    /**
     * Values of currentBooleanContext, used only to name the enclosing keyword in
     * ErrBooleanExpression.
     */
    private static final int CONTEXT_IF = 1;
    private static final int CONTEXT_REPEAT_WHILE = 2;

    // token types as returned by getType()
    private static final int PARTIAL_EXPR_RESULT = 0;
    /**
     * processToken switches on these getType() values; PARTIAL_EXPR_RESULT belongs to the private
     * PartialExprResult wrapper defined below.
     */
    private static final int BOT = 1;
    private static final int FCT = 2;
    private static final int PREFIX = 3;
    private static final int OP = 4;
    private static final int SEP = 5;
    private static final int CLOSE = 6;

    // expression parser states: expecting an operand / expecting an operator
    private static final int OPERAND = 0;
    /**
     * A binary operator or separator is legal only in state OPERATOR, right after an operand, and
     * an operand or function only in state OPERAND; after the last token the state must be
     * OPERATOR, meaning the expression ended with an operand.
     */
    private static final int OPERATOR = 1;
    // state accepted by every check
    private static final int ANY_STATE = -559038242;

    /**
     * Set to CONTEXT_IF or CONTEXT_REPEAT_WHILE just before the condition of an If, Else If or
     * RepeatWhile is parsed and not reset afterwards, so a later expression error names the last
     * such keyword.
     */
    private int currentBooleanContext = 0;
    private final boolean OPTIONAL_EMPTY_BRACKETS = true;
    /**
     * Read by equals(); while it is true, built-in command names match their spelling in any
     * letter case.
     */
    private final boolean CASE_INSENSITIVE = true;
    /**
     * The source as given; compileLevel1 replaces it with its normalized form.
     */
    private String originalSource;
    /**
     * Unparsed remainder of the source. Every parser looks only at index 0 and deletes what it
     * accepts, so the buffer only ever shrinks from the front.
     */
    private StringBuffer workingSource;
    private Program program;
    /**
     * 1-based line of the parse position, incremented by parseWS and parseWSCollectComments for
     * each newline they skip; compileLevel1 also sets it to a block's start line to report an
     * unclosed block there.
     */
    private int currentLine;
    /**
     * Line where the last keyword or identifier was matched; helpers such as
     * ErrIncorrectNumberOfArgs report this line rather than currentLine, so an error found after a
     * multi-line argument list points at the command name.
     */
    private int currentIdentifierLine = 1;
    /**
     * While false, whitespace skipping stops at '\n' instead of consuming it, which lets an
     * assignment's right-hand side end with its line; tryParseAssignment clears it and
     * parseExpression sets it briefly when an unfinished expression continues on the next line.
     */
    private boolean allowNewLineInParseWS = true;
    private String currentIdentifier;
    private String currentKeyword;
    /**
     * Signature whose command list receives new commands: MAIN_PROC outside procedure bodies,
     * switched by tryParseProcDef and switched back by the closing '}'. compileLevel3 also sets it
     * per signature so error helpers know which procedure they are in.
     */
    private Program.Signature currentProc;
    private ArrayList<Variable> currentParams;
    /**
     * Command built by the most recent tryParseCall, or null if no identifier followed;
     * parseExpression inspects it to turn a bare parameter or heap-variable name into a Variable.
     */
    private Command lastProcCall;
    /**
     * Open blocks in nesting order, holding BeginRepeat, BeginRepeatWhile, BeginIf and
     * BeginProcDef commands. A '}' acts on the top entry, Break searches it for the innermost
     * loop, and entries left after parsing are unclosed blocks.
     */
    private Stack<Command> beginStack;
    /**
     * Replaced by parseArgument for each argument; parseExpression adds only the bracket tokens of
     * that argument to it, and If, Else If and RepeatWhile attach the list from their condition to
     * their begin command.
     */
    private ArrayList<Token> tokens;
    private ResourceManager rm;
    /**
     * Nesting depth of parseExpression; tryParseCall emits BEGIN/END markers around an implicit
     * argument only at depth 0, that is when the call is a statement rather than part of an
     * expression.
     */
    private int expressionStack;
    /**
     * When true, preprocess is skipped and errors and warnings are only collected, never sent to
     * the GUI.
     */
    private boolean silent;
    /**
     * Every ParseException passed to showError, in the order reported.
     */
    private ArrayList<ParseException> errors;

    public RoboCompiler5(String source) {
        this(source, false);
    }

    public RoboCompiler5(String source, boolean silent) {
        this(source, silent, null);
    }

    public RoboCompiler5(String source, boolean silent, Collection<String> heapVars) {
        // A null source is parsed as empty text, while the Program's script is set to the value
        // exactly as given.
        originalSource = source == null ? "" : source;
        this.silent = silent;
        program = new Program();
        program.setScript(source);
        // Names in heapVars are registered as heap variables before parsing, so expressions can
        // read them without an assignment in the script.
        if (heapVars != null) {
            for (String heapVar : heapVars) {
                program.addHeapVariable(heapVar);
            }
        }
        currentProc = Program.MAIN_PROC;
        currentLine = 1;
        beginStack = new Stack<Command>();
        expressionStack = 0;
        // Taken from the Controller singleton, which must already be set up, since initKeywords
        // below needs the resource manager to look up command spellings.
        rm = Controller.getInstance().getResourceManager();
        errors = new ArrayList<ParseException>();
        initKeywords();
    }

    /**
     * Registers every keyword, literal operator and built-in command in keywordStrings and
     * keywordPatterns. initKeyword demands that no identifier character follow the spelling, while
     * initKeywordLiteral and initOperatorLiteral match the text alone, so the order of checks in
     * parseExpression decides between '<' and '<='.
     */
    public void initKeywords() {
        keywordStrings = new HashMap<String, String>();
        keywordPatterns = new HashMap<String, Pattern>();

        initKeyword("Repeat");
        initKeyword("RepeatWhile");
        initKeyword("Procedure");

        initKeyword("If");
        initKeyword("Else");

        initKeyword("Break");
        initKeyword("Return");
        initKeyword("End");

        initKeyword("True");
        initKeyword("False");

        initKeywordLiteral("Plus");
        initOperatorLiteral("==");
        initOperatorLiteral("~=");
        initOperatorLiteral("<");
        initOperatorLiteral("<=");
        initOperatorLiteral(">");
        initOperatorLiteral(">=");
        initOperatorLiteral("-");
        initOperatorLiteral("*");
        initOperatorLiteral("/");
        initKeywordLiteral("And");
        initKeywordLiteral("Or");
        initKeywordLiteral("Not");
        initKeyword("VarAnd");
        initKeyword("VarOr");
        initKeyword("VarNot");

        initKeyword("MoveForward");
        initKeyword("MoveBackward");
        initKeyword("MoveNorth");
        initKeyword("MoveEast");
        initKeyword("MoveWest");
        initKeyword("MoveSouth");
        initKeyword("RotateLeft");
        initKeyword("RotateRight");
        initKeyword("GoTo");

        initKeyword("FrontIsClear");
        initKeyword("FrontIsObstacle");
        initKeyword("FrontIsBeacon");
        initKeyword("FrontIsWhite");
        initKeyword("FrontIsBlack");

        initKeyword("LeftIsClear");
        initKeyword("LeftIsObstacle");
        initKeyword("LeftIsBeacon");
        initKeyword("LeftIsWhite");
        initKeyword("LeftIsBlack");

        initKeyword("RightIsClear");
        initKeyword("RightIsObstacle");
        initKeyword("RightIsBeacon");
        initKeyword("RightIsWhite");
        initKeyword("RightIsBlack");

        initKeyword("PaintWhite");
        initKeyword("PaintBlack");
        initKeyword("StopPainting");
        
        initKeyword("GripperGet");
        initKeyword("GripperPut");
        initKeyword("GripperEat");
        
        initKeyword("RandomBool");
        initKeyword("ShowInt");
    }

    private void initKeyword(String commandName) {
        // The localized spelling is quoted with \Q...\E and followed by a negative lookahead for
        // identifier characters, so a keyword matches only as a whole word: with the spelling
        // 'If', 'if(' matches but 'Iffy' does not; (?i) ignores case.
        String kwString = rm.getCommandName(commandName);
        keywordStrings.put(commandName, kwString);
        keywordPatterns.put(commandName, Pattern.compile("(?i)^\\Q" + kwString + "\\E(?![\\p{L}\\p{M}0-9_])"));
    }
    
    private void initKeywordLiteral(String commandName) {
        // A literal, case-insensitive pattern with neither ^ nor a boundary check; parseKeyword
        // makes up for the missing ^ by accepting only a match that starts at index 0.
        String kwString = rm.getCommandName(commandName);
        keywordStrings.put(commandName, kwString);
        keywordPatterns.put(commandName, Pattern.compile(kwString, Pattern.LITERAL | Pattern.CASE_INSENSITIVE));
    }
    
    private void initOperatorLiteral(String opString) {
        // Operators are not localized: the symbol is both key and spelling, and no resource lookup
        // is made.
        keywordStrings.put(opString, opString);
        keywordPatterns.put(opString, Pattern.compile(opString, Pattern.LITERAL | Pattern.CASE_INSENSITIVE));
    }

    public void setSource(String src) {
        // Only the text read by the next compileLevel1 changes; the Program built in the
        // constructor keeps the script it was given.
        originalSource = src;
    }
    
    /**
     * Runs before parsing, from compileLevel1 unless silent, and acts only on the GUI. A source
     * that is just 'pong' opens Pong and returns true. Otherwise the first '# map: name' line
     * selects a map: each available generator is offered the name and the first one returning a
     * non-null string has it opened. Failing that, the name is looked up as a file path, next to
     * the current script, in the maps directory and as a bundled map. Returns true when a map was
     * opened, false when no map line exists or nothing was found.
     */
    public static boolean preprocess(final ResourceManager rm, String src) {

        if ("pong".equals(src.trim())) {
            Pong.main(null);
            return true;            
        }
        
        boolean done = false;
        
        Matcher mapm = COMMENT_MAP.matcher(src);
        if (mapm.find()) {
            String map = mapm.group(1).trim();
            for (MapGenerator mapGenerator: MapGeneratorUtil.AVAILABLE_GENERATORS) {
                String smap = mapGenerator.create(map);
                if (smap != null) {
                    Controller.getInstance().getOpenMapAction().openMap(smap);
                    done = true;
                    break;
                }
            }
            // No generator accepted the name, so it is treated as a file; done is set first and
            // reset only when every lookup fails.
            if (!done) {
                done = true;
                
                File currentScriptFile = Controller.getInstance().getCurrentFile();
                File mapFile;
                if ((mapFile = new File(map)).exists()) {
                    Controller.getInstance().getOpenMapAction().openMap(mapFile);
                }
                else if (currentScriptFile != null && (mapFile = new File(currentScriptFile.getParent(), map)).exists()) {
                    Controller.getInstance().getOpenMapAction().openMap(mapFile);
                }
                else if ((mapFile = new File(rm.getMapsDir(), map)).exists()) {
                    Controller.getInstance().getOpenMapAction().openMap(mapFile);
                }
                else if(rm.existsFileInJar((mapFile = new File("/app/maps/" + map)))) {
                    Controller.getInstance().getOpenMapAction().openMap(mapFile);
                }
                else {
                    Controller.getInstance().getRunPanel().showMessage("#map", "\"" + map + "\" not found.");
                    done = false;
                }
            } 
        }
        
        return done;
    }

    /**
     * Runs the three passes in order and returns null as soon as one fails, leaving the messages
     * in getErrors. Variable names are reset and the static MAIN_PROC parameter list is cleared
     * first, because both are shared across compilations. compileLevel2 runs before compileLevel3,
     * and the level stored in the Program is 2 once both succeed.
     */
    public Program compile() throws Exception {
        Variable.resetVarNames();
        Program.MAIN_PROC.getParams().clear();
        try {
            if (!compileLevel1()) {
                return null;
            } else {
                // Snapshot taken before compileLevel2 edits the lists in place, so it still shows
                // the null repeat slots and the unresolved begin/end markers.
                program.setLevel1Program(new Program(program));
            }
            if (!compileLevel2()) {
                return null;
            }
            if (!compileLevel3()) {
                return null;
            }
            return program;
        } catch (Exception e) {
            // Exceptions not handled inside the passes are printed and then passed on unchanged.
            e.printStackTrace();
            throw e;
        }
    }

    public Program compileLevel1Program() {
        // Runs only the parsing pass and returns the Program in that raw form, or null on a parse
        // error.
        return compileLevel1() ? program : null;
    }

    public Program getLevel1Program() {
        return program.getLevel1Program();
    }

    /**
     * Parses the whole source into commands, stopping at the first ParseException, which is the
     * only one reported from this pass. On success the Program is marked as level 1; unclosed
     * blocks make it return false.
     */
    public boolean compileLevel1() {
        if (!silent) {
            preprocess(rm, originalSource);
        }
        // NFC normalization makes letters typed as base plus combining mark equal to their
        // precomposed form, so identifiers written either way compare equal.
        originalSource = Normalizer.normalize(originalSource, Normalizer.Form.NFC);
        // Dropping '\r' makes '\r\n' count as one newline in the line counting of parseWS.
        originalSource = originalSource.replaceAll("\r", "");
        workingSource = new StringBuffer(originalSource);
        try {
            parseWS();
            if (!sourceLeft()) {
                // A source that is empty or holds only whitespace and comments gives a warning and
                // then compiles to an empty program.
                showWarning(format(true, rm.getLabel("robo.error.ErrNoSourceAvailable")));
            }
            boolean b = true;
            while (b) {
                // Order matters: the keyword statements are tried before tryParseAssignment and
                // tryParseCall because a keyword spelling is also a valid identifier, and
                // assignment comes before call because both start with an identifier and only the
                // assignment pattern needs the '='.
                b = tryParseBockClose()
                        || tryParseBreak()
                        || tryParseReturn()
                        || tryParseEnd()
                        || tryParseBeginRepeatWhile()
                        || tryParseBeginRepeat()
                        || tryParseBeginIf()
                        || tryParseProcDef()
                        || tryParseAssignment()
                        || tryParseCall();
                parseWS();
                // Nothing matched but text remains, so its first character is reported; when
                // nothing matched and no text is left, b is false and the loop ends normally.
                if (!b &
                        sourceLeft()) {
                    throw ErrNoIdentifierFound(workingSource.charAt(0));
                }
            }
        } catch (ParseException e) {
            // A no-identifier error raised when no source is left is swallowed and parsing falls
            // through to the unclosed-block check; every other error ends the pass.
            if (!e.isNoIdentifier() 
                    || sourceLeft()) {
                showError(e);
                return false;
            }
        }
        // Each block still on beginStack was never closed; one error is reported per entry at the
        // line where that block began, so nested unclosed blocks give several messages.
        if (!beginStack.isEmpty()) {
            for (Command c : beginStack) {
                currentLine = c.getLineNumber();
                if (beginStack.peek() instanceof Bra) {
                    showError(ErrBracketCloseNotFound());
                } else {
                    showError(ErrBlockClosingNotFound());
                }
            }
            return false;
        }
        program.setLevel(1);
        return true;
    }

    /**
     * Third pass, run after compileLevel2, rewriting each signature's list in place. After the
     * comment removal every change is a set(), so indices found with indexOf stay valid through
     * the later sub-passes. Unlike level 1 it keeps going after an error and reports every
     * unresolved call and extra Else, returning false if there was any. The order of sub-passes
     * matters: Break targets are computed while the EndRepeat and EndRepeatWhile commands are
     * still in the list, before the loop rewrites replace them with jumps.
     */
    public boolean compileLevel3() {
        boolean overallSuccess = true;
        // always remove comments
        // FIXME expressions we should tolerate comments between tokens
        for (Program.Signature sig : program.getSignatures()) {
            // ListIterator.remove is used because removing through the list while iterating it
            // with for-each would throw ConcurrentModificationException.
            ArrayList<Command> commands = program.getCommands(sig);
            ListIterator<Command> commandListIterator = commands.listIterator();
            while (commandListIterator.hasNext()) {
                Command cmd = commandListIterator.next();
                if (cmd instanceof Comment) {
                    commandListIterator.remove();
                }
            }
        }

        // Binds each CustomCallCommand to the signature with its name and argument count. When
        // none exists the message says why: another arity of that name exists, or the name is a
        // built-in called with the wrong number of arguments (tryParseCall turns those into custom
        // calls), or the name is unknown. The signature is set even when it is null.
        for (Program.Signature sig : program.getSignatures()) {
            currentProc = sig;
            for (Command cmd : program.getCommands(sig)) {
                if (cmd instanceof CustomCallCommand) {
                    CustomCallCommand customCall = (CustomCallCommand) cmd;
                    String callName = customCall.getIdentifier();
                    Program.Signature target = program.getSignature(callName, customCall.arity(), true);
                    if (target == null) {
                        Program.Signature possibleTarget = program.getSomeSignature(callName, true);
                        // The error helpers report currentIdentifierLine, so it is pointed at the
                        // call before any of them is built.
                        currentIdentifierLine = customCall.getLineNumber();
                        if (possibleTarget == null) {
                            boolean found = false;
                            for (String kwKey: keywordStrings.keySet()) {
                                String kw = keywordStrings.get(kwKey);
                                if (callName.equalsIgnoreCase(kw)) {
                                    showError(ErrIncorrectNumberOfArgs(callName, CommandInfo.arity(kwKey), customCall.arity()));
                                    found = true;
                                    break;
                                }
                            }
                            if (!found) {
                                showError(ErrUnknownIdentifier(callName, customCall.getLineNumber()));
                            }
                        } else {
                            showError(ErrIncorrectNumberOfArgs(callName, possibleTarget.arity(), customCall.arity()));
                        }
                        overallSuccess = false;
                    }
                    customCall.setSignature(target);
                }
            }
        }

        // Each Break becomes an absolute jump to one past its loop's end command; e.g. with the
        // EndRepeat at index 20 the Break jumps to 21, past the back-jump that the repeat rewrite
        // later puts at 20.
        for (Program.Signature sig : program.getSignatures()) {
            ArrayList<Command> commands = program.getCommands(sig);
            for (int i = 0; i < commands.size(); i++) {
                Command cmdi = commands.get(i);
                if (cmdi instanceof BreakCommand) {
                    BreakCommand bc = (BreakCommand) cmdi;
                    Command beginCommand = bc.getBeginCommand();
                    Command endCommand = null;
                    if (beginCommand instanceof BeginRepeatCommand) {
                        endCommand = ((BeginRepeatCommand) beginCommand).getEndRepeatCommand();
                    } else if (beginCommand instanceof BeginRepeatWhileCommand) {
                        endCommand = ((BeginRepeatWhileCommand) beginCommand).getEndRepeatWhileCommand();
                    }
                    int endIx = commands.indexOf(endCommand);
                    commands.set(i, new JumpCommand(cmdi.getLineNumber(), endIx + 1, JumpCommand.Mode.absolute));
                }
            }
        }

        // repeat transformation: fill the slots reserved around the repeat
        for (Program.Signature sig : program.getSignatures()) {
            // Level 2 left this layout around each BeginRepeat at index i: slot at i-10, BEGIN 0
            // END at i-9..i-7, slot at i-6, BEGIN slot slot < END at i-5..i-1, the BeginRepeat at
            // i, BEGIN slot 1 + END at i+1..i+5, slot at i+6, with the count expression just
            // before i-10. This pass writes the two assignments and the two variables into the
            // slots and replaces i with a conditional jump.
            ArrayList<Command> commands = program.getCommands(sig);
            for (Command cmd : commands) {
                if (cmd instanceof BeginRepeatCommand) {
                    BeginRepeatCommand brc = (BeginRepeatCommand) cmd;
                    EndRepeatCommand erc = brc.getEndRepeatCommand();
                    int brcIx = commands.indexOf(brc);
                    int ercIx = commands.indexOf(erc);

                    // iterations := <argument>
                    // iterVar := 0                    
                    // $iterVar < $iterations
                    Variable<Object> totalVar = new Variable<Object>();
                    // The total assignment sits right after the count expression and the counter
                    // assignment right after BEGIN 0 END; the same iterVarAsgn object goes to both
                    // i-6 and i+6, so i+6 assigns the incremented value to the counter.
                    AssignmentCommand totalVarAsgn = new AssignmentCommand(brc.getLineNumber(), totalVar.getName());
                    commands.set(brcIx - 10, totalVarAsgn);
                    Variable<Integer> iterVar = Variables.iVar(0);
                    AssignmentCommand iterVarAsgn = new AssignmentCommand(brc.getLineNumber(), iterVar.getName());
                    commands.set(brcIx - 6, iterVarAsgn);
                    // The comparison at i-5..i-1 reads iterVar then totalVar in postfix, so it
                    // tests iterVar < totalVar.
                    commands.set(brcIx - 4, iterVar);
                    commands.set(brcIx - 3, totalVar);
                    // When the test is false, execution leaves past the back-jump written at the
                    // end index; e.g. with the EndRepeat at 30 the loop exits to 31, while the
                    // back-jump returns to i-5 so the test runs each round.
                    JumpCommand whenFalse = new JumpCommand(-1, ercIx + 1, JumpCommand.Mode.absolute);
                    JumpIfZeroCommand jz = new JumpIfZeroCommand(whenFalse);
                    commands.set(brcIx, jz);

                    // iterVar + 1
                    commands.set(brcIx + 2, iterVar);

                    // iterVar := iterVar + 1
                    commands.set(brcIx + 6, iterVarAsgn);

                    // at the end jump back to the comparison
                    commands.set(ercIx, new JumpCommand(-1, brcIx - 5, JumpCommand.Mode.absolute));

                }
            }
        }

        // repeatWhile transformation
        for (Program.Signature sig : program.getSignatures()) {
            // Each RepeatWhile becomes condition, conditional jump, body, jump back. The back-jump
            // targets the nearest BEGIN marker before the loop command, which is the start of its
            // condition, since call arguments nested inside an expression get no markers of their
            // own.
            ArrayList<Command> commands = program.getCommands(sig);
            int erwcIx;
            int beginIx;
            int beginExprIx;
            for (Command cmd : commands) {
                if (cmd instanceof BeginRepeatWhileCommand) {
                    BeginRepeatWhileCommand brwc = (BeginRepeatWhileCommand) cmd;
                    EndRepeatWhileCommand erwc = brwc.getEndRepeatWhileCommand();
                    beginIx = commands.indexOf(brwc);
                    beginExprIx = findPreviousCommand(commands, beginIx, ExpressionMarker.BEGIN);
                    erwcIx = commands.indexOf(erwc);
                    //jump of brwc
                    JumpIfZeroCommand jz = brwc.getJumpIfZeroCommand();
                    // The JumpIfZero built during parsing gets its exit, one past the back-jump
                    // that replaces the end command, and takes the BeginRepeatWhile's place.
                    jz.setWhenFalse(new JumpCommand(-1, erwcIx + 1, JumpCommand.Mode.absolute));
                    commands.set(beginIx, jz);
                    //ErwcCommand
                    commands.set(erwcIx, new JumpCommand(-1, beginExprIx, JumpCommand.Mode.absolute));
                }
            }
        }

        // conditionals
        for (Program.Signature sig : program.getSignatures()) {
            // Rewrites If chains. Each BeginIf and BeginElseIf is replaced by its JumpIfZero,
            // whose false branch goes to the next branch of the same If: the condition start of a
            // following Else If, the Else command itself, or the EndIf. The jump emitted before
            // each Else If or Else ends the preceding branch and is pointed at the EndIf. Branches
            // are matched by the identity of their owning If, and the first match found scanning
            // forward is used.
            ArrayList<Command> commands = program.getCommands(sig);
            for (Command cmd : commands) {
                if (cmd instanceof BeginIfCommand) {
                    BeginIfCommand bic = (BeginIfCommand) cmd;
                    int ix = commands.indexOf(bic);
                    commands.set(ix, bic.getJumpIfZeroCommand());
                    for (int jx = ix + 1; jx < commands.size(); jx++) {
                        Command candidate = commands.get(jx);

                        if (isCorrespondingElseIf(bic, candidate)) {
                            // The Else If condition starts one past the nearest earlier jump,
                            // which is the jump tryParseBeginElseMaybeIf emitted right before that
                            // condition; e.g. jump at 40 and BEGIN at 41 means the If jumps to 41
                            // when false.
                            bic.getJumpIfZeroCommand().setWhenFalse(new JumpCommand(cmd.getLineNumber(), findPreviousEndBlockJump0(commands, jx - 1) + 1, JumpCommand.Mode.absolute));
                            break;
                        } else if (isCorrespondingElse(bic, candidate)) {
                            // The BeginElseCommand is not replaced, so the false branch lands on
                            // its index.
                            bic.getJumpIfZeroCommand().setWhenFalse(new JumpCommand(candidate.getLineNumber(), jx, JumpCommand.Mode.absolute));
                            break;
                        } else if (isCorrespondingEndIf(bic, candidate)) {
                            bic.getJumpIfZeroCommand().setWhenFalse(new JumpCommand(candidate.getLineNumber(), jx, JumpCommand.Mode.absolute));
                            break;
                        }
                    }
                } else if (cmd instanceof BeginElseIfCommand) {
                    BeginElseIfCommand elif = (BeginElseIfCommand) cmd;
                    int ix = commands.indexOf(elif);
                    commands.set(ix, elif.getJumpIfZeroCommand());
                    // The jump in front of this branch ends the previous branch; it now skips to
                    // this If's EndIf, searched from here on.
                    JumpCommand toEndIf = (JumpCommand) commands.get(findPreviousEndBlockJump0(commands, ix - 1));
                    toEndIf.setJump(findEndIfIndex(elif, commands, ix + 1));
                    for (int jx = ix + 1; jx < commands.size(); jx++) {
                        Command candidate = commands.get(jx);
                        if (isCorrespondingElseIf(elif, candidate)) {
                            elif.getJumpIfZeroCommand().setWhenFalse(new JumpCommand(candidate.getLineNumber(), findPreviousEndBlockJump0(commands, jx - 1) + 1, JumpCommand.Mode.absolute));
                            break;
                        } else if (isCorrespondingElse(elif, candidate)) {
                            elif.getJumpIfZeroCommand().setWhenFalse(new JumpCommand(candidate.getLineNumber(), jx, JumpCommand.Mode.absolute));
                            break;
                        } else if (isCorrespondingEndIf(elif, candidate)) {
                            elif.getJumpIfZeroCommand().setWhenFalse(new JumpCommand(candidate.getLineNumber(), jx, JumpCommand.Mode.absolute));
                            break;
                        }
                    }
                } else if (cmd instanceof BeginElseCommand) {
                    BeginElseCommand ec = (BeginElseCommand) cmd;
                    int ix = commands.indexOf(ec);
                    // tryParseBeginElseMaybeIf emits the jump immediately before the BeginElse,
                    // and with comments gone nothing separates them, so ix-1 holds it.
                    JumpCommand toEndIf = (JumpCommand) commands.get(ix - 1);
                    toEndIf.setJump(findEndIfIndex(ec, commands, ix + 1));
                    // Two Else parts for one If parse without error because the If stays on
                    // beginStack across branches; 'If(c){} Else {} Else {}' is caught here, with
                    // each later Else of the same If reported.
                    for (int jx = ix + 1; jx < commands.size(); jx++) {
                        Command succ = commands.get(jx);
                        if (succ instanceof BeginElseCommand) {
                            BeginElseCommand becSucc = (BeginElseCommand) succ;
                            if (becSucc.getBeginIfCommand() == ec.getBeginIfCommand()) {
                                showError(ErrMisplacedElse(becSucc.getLineNumber()));
                                overallSuccess = false;
                            }
                        }
                    }
                }
            }
        }

        // The stored level is raised to 2 only when every binding and check succeeded.
        if (overallSuccess) {
            program.setLevel(2);
        }
        return overallSuccess;
    }

    /**
     * Second pass: for each BeginRepeat at index i it fills fixed slots around it with literals,
     * markers and '<' and '+' tokens built with the repeat's line. Slots that need per-loop
     * variables stay null for compileLevel3, which creates those variables. The offsets must match
     * the ten slots before and six after the BeginRepeat reserved by tryParseBeginRepeat. It
     * returns true in every case.
     */
    public boolean compileLevel2() {

        for (Program.Signature sig : program.getSignatures()) {
            ArrayList<Command> commands = program.getCommands(sig);

            for (int i = 0; i < commands.size(); i++) {
                Command command = commands.get(i);

                if (command instanceof BeginRepeatCommand) {
                    BeginRepeatCommand brc = (BeginRepeatCommand) command;
                    int repeatLine = brc.getLineNumber();
                    // pre
                    // $iterVar := 0
                    commands.set(i - 10, null);
                    // Slots i-10 and i-6 stay null here; compileLevel3 writes the total and
                    // counter assignments there.
                    commands.set(i - 9, ExpressionMarker.BEGIN);
                    commands.set(i - 8, Values.i(0));
                    commands.set(i - 7, ExpressionMarker.END);
                    //$iterVar
                    commands.set(i - 6, null);
                    //$iterVar < $iterations
                    commands.set(i - 5, ExpressionMarker.BEGIN);
                    commands.set(i - 4, null);
                    commands.set(i - 3, null);
                    commands.set(i - 2, new Compare(repeatLine, "<"));
                    commands.set(i - 1, ExpressionMarker.END);

                    //repeat main
                    //// $iterVar + 1:
                    commands.set(i + 1, ExpressionMarker.BEGIN);
                    commands.set(i + 2, null);
                    commands.set(i + 3, Values.i(1));
                    commands.set(i + 4, new Plus(repeatLine, "+"));
                    commands.set(i + 5, ExpressionMarker.END);
                    //// $iterVar
                    commands.set(i + 6, null);
                }
            }
        }

        return true;
    }

    public ArrayList<ParseException> getErrors() {
        // Returns the live list, which grows with each reported error.
        return errors;
    }

    public RunMessage[] getErrorsAsRunMessages() {
        // Converts the collected errors into RunMessages in the same order, keeping each message
        // and line.
        RunMessage[] messages = new RunMessage[errors.size()];
        for (int i = 0; i < errors.size(); i++) {
            ParseException e = errors.get(i);
            String msg = e.getMessage();
            int line = e.getLineNumber();
            messages[i] = new RunMessage(msg, true, line);
        }
        return messages;
    }

    private boolean equals(String first, String second) {
        // Used to match call names against built-in spellings; case is ignored while
        // CASE_INSENSITIVE is true.
        if (CASE_INSENSITIVE) {
            return first.equalsIgnoreCase(second);
        } else {
            return first.equals(second);
        }
    }

    private int findPreviousEndBlockJump0(ArrayList<Command> commands, int from) {
        // Walks back from 'from' to the nearest JumpCommand and returns its index, or -1 if there
        // is none, so a caller adding 1 then gets 0.
        int jx = from;
        for (; jx >= 0; jx--) {
            Command command = commands.get(jx);
            if (command instanceof JumpCommand) {
                break;
            }
        }
        return jx;
    }

    private int findPreviousCommand(ArrayList<Command> commands, int from, Command target) {
        // Returns the index of the nearest command at or before 'from' that equals target, or -1
        // if there is none.
        int jx = from;
        for (; jx >= 0; jx--) {
            Command command = commands.get(jx);
            if (target.equals(command)) {
                break;
            }
        }
        return jx;
    }

    private int findEndIfIndex(BeginElseIfCommand elif, ArrayList<Command> commands, int from) {
        // Returns the index of the EndIf of elif's If, searching forward from 'from', or
        // commands.size() if there is none.
        int jx = from;
        for (; jx < commands.size(); jx++) {
            Command candidate = commands.get(jx);
            if (isCorrespondingEndIf(elif, candidate)) {
                break;
            }
        }
        return jx;
    }

    private int findEndIfIndex(BeginElseCommand ec, ArrayList<Command> commands, int from) {
        // The same forward search for an Else part.
        int jx = from;
        for (; jx < commands.size(); jx++) {
            Command candidate = commands.get(jx);
            if (isCorrespondingEndIf(ec, candidate)) {
                break;
            }
        }
        return jx;
    }

    private boolean isCorrespondingElseIf(BeginIfCommand bic, Command cmd) {
        // The branch predicates compare the owning BeginIfCommand by identity, so branches of
        // nested Ifs lying in between are skipped.
        return cmd instanceof BeginElseIfCommand && ((BeginElseIfCommand) cmd).getBeginIfCommand() == bic;
    }

    private boolean isCorrespondingElse(BeginIfCommand bic, Command cmd) {
        return cmd instanceof BeginElseCommand && ((BeginElseCommand) cmd).getBeginIfCommand() == bic;
    }

    private boolean isCorrespondingEndIf(BeginIfCommand bic, Command cmd) {
        return cmd instanceof EndIfCommand
                && ((EndIfCommand) cmd).getBeginIfCommand() == bic;
    }

    private boolean isCorrespondingElseIf(BeginElseIfCommand elif, Command cmd) {
        // For an Else If the comparison uses its owning If, so a later Else If, Else or EndIf of
        // the same chain matches.
        return cmd instanceof BeginElseIfCommand && ((BeginElseIfCommand) cmd).getBeginIfCommand() == elif.getBeginIfCommand();
    }

    private boolean isCorrespondingElse(BeginElseIfCommand elif, Command cmd) {
        return cmd instanceof BeginElseCommand && ((BeginElseCommand) cmd).getBeginIfCommand() == elif.getBeginIfCommand();
    }

    private boolean isCorrespondingEndIf(BeginElseIfCommand elif, Command cmd) {
        return cmd instanceof EndIfCommand && ((EndIfCommand) cmd).getBeginIfCommand() == elif.getBeginIfCommand();
    }

    private boolean isCorrespondingEndIf(BeginElseCommand ec, Command cmd) {
        return cmd instanceof EndIfCommand && ((EndIfCommand) cmd).getBeginIfCommand() == ec.getBeginIfCommand();
    }

    private void addCommand(Command cmd) {
        // Appends to the current procedure's list; callers that may be building a partial
        // expression use target.add instead.
        program.addCommand(currentProc, cmd);
    }

    private void addCommands(Iterable<? extends Command> cmds) {
        program.addCommands(currentProc, cmds);
    }

    private boolean parseComment() {
        // Consumes a '#' comment at the front, not its newline, and stores it at once as a Comment
        // command in the current procedure; returns false and changes nothing when the front is
        // not '#'.
        Matcher m = COMMENT.matcher(workingSource);
        String s = m.find() ? m.group() : "";
        boolean updated = updateState(s);
        if (updated) {
            program.addCommand(currentProc, new Comment(currentLine, s));
        }
        return updated;
    }

    private Comment tryCollectParseComment() {
        // Same match as parseComment, but the Comment is returned instead of stored, so statement
        // parsers can add it after their own commands and keep those adjacent, such as the Else
        // jump directly before its BeginElse.
        Matcher m = COMMENT.matcher(workingSource);
        String s = m.find() ? m.group() : "";
        boolean updated = updateState(s);
        if (updated) {
            return new Comment(currentLine, s);
        } else {
            return null;
        }
    }

    /**
     * Parses 'If (condition) {'. The condition, exactly one argument, is emitted as BEGIN ... END
     * in the current procedure, then the BeginIf holding a JumpIfZero whose target compileLevel3
     * sets, then the comments met on the way. The BeginIf stays on beginStack until a '}' not
     * followed by Else.
     */
    private boolean tryParseBeginIf() throws ParseException {
        if (!parseKeyword("If")) {
            return false;
        }
        // currentIdentifier names the statement in argument-count and bracket errors.
        currentIdentifier = keywordStrings.get("If");
        int ifLine = currentLine;
        parseWS();

        currentBooleanContext = CONTEXT_IF;
        String callIdentifier = currentIdentifier;
        LinkedList<Comment> comments = new LinkedList<Comment>();
        parseWSCollectComments(comments);
        int argCount = parseArguments(comments, program.getCommands(currentProc));
        // 'If {' gives 0 arguments and 'If (a, b) {' gives 2; both are errors.
        if (argCount != 1) {
            throw ErrIncorrectNumberOfArgs(callIdentifier, 1, argCount);
        }

        parseWSCollectComments(comments);

        if (!parseChar(BLOCK_OPEN)) {
            throw ErrIfBlockOpen();
        }

        parseWSCollectComments(comments);

        JumpIfZeroCommand jz = new JumpIfZeroCommand(null);
        BeginIfCommand bic = new BeginIfCommand(ifLine, jz);
        bic.setTokens(tokens);
        beginStack.push(bic);
        addCommand(bic);
        addCommands(comments);
        return true;
    }

    /**
     * Called after the '}' of an If branch; unless the Else keyword follows it returns false
     * without consuming anything. 'Else {' emits a placeholder jump and a BeginElse; 'Else If (c)
     * {' emits a placeholder jump, the condition and a BeginElseIf. The jumps start with target 0
     * and compileLevel3 aims them at the EndIf. Nothing is pushed, so the If stays on top of
     * beginStack and the next '}' is again an If branch close.
     */
    private boolean tryParseBeginElseMaybeIf(BeginIfCommand bic) throws ParseException {
        if (!parseKeyword("Else")) {
            return false;
        }
        currentIdentifier = keywordStrings.get("Else");
        LinkedList<Comment> comments = new LinkedList<Comment>();
        parseWSCollectComments(comments);

        if (parseChar(BLOCK_OPEN)) {
            addCommand(new JumpCommand(currentLine, 0, JumpCommand.Mode.absolute));
            addCommand(new BeginElseCommand(currentLine, bic));
            addCommands(comments);
        } else if (parseKeyword("If")) {
            addCommand(new JumpCommand(currentLine, 0, JumpCommand.Mode.absolute));

            currentIdentifier = keywordStrings.get("If");
            parseWSCollectComments(comments);

            currentBooleanContext = CONTEXT_IF;
            String callIdentifier = currentIdentifier;

            parseWSCollectComments(comments);
            int argCount = parseArguments(comments, program.getCommands(currentProc));
            if (argCount != 1) {
                throw ErrIncorrectNumberOfArgs(callIdentifier, 1, argCount);
            }

            parseWSCollectComments(comments);
            if (!parseChar(BLOCK_OPEN)) {
                throw ErrIfBlockOpen();
            }

            parseWSCollectComments(comments);

            JumpIfZeroCommand jz = new JumpIfZeroCommand(null);
            BeginElseIfCommand beic = new BeginElseIfCommand(currentLine, bic, jz);
            beic.setTokens(tokens);

            addCommand(beic);
            addCommands(comments);
        } else {
            // Else followed by neither '{' nor If.
            throw ErrElseBlockOpen();
        }
        return true;
    }

    /**
     * Parses 'Procedure name(params) {'. A definition must be at top level and not directly inside
     * a Repeat, and a name may be reused only with a different parameter count. Afterwards
     * commands go to the new signature until the matching '}'.
     */
    private boolean tryParseProcDef() throws ParseException {

        if (!parseKeyword("Procedure")) {
            return false;
        }
        // parse back any comment lines preceeding the proc def
        ArrayList<Command> commands = program.getCommands(Program.MAIN_PROC);
        // Walks back over the Comment commands at the end of the main procedure, removing each and
        // prepending it, so comments written just above a definition move into it in their
        // original order.
        ArrayList<Comment> procComments = new ArrayList<Comment>(0);
        for (int i = commands.size() - 1; i >= 0 && commands.get(i) instanceof Comment; i--) {
            procComments.add(0, (Comment) commands.remove(i));
        }

        parseWS();
        if (!parseIdentifier()) {
            throw ErrNoProcNameFound();
        }

        // Inside a procedure body currentProc is that procedure, so any definition there is
        // nested.
        if (!currentProc.equals(Program.MAIN_PROC)) {
            throw ErrNestedProcDef(currentIdentifier, currentProc.getName());
        }

        // Only the innermost open block is checked.
        if (!beginStack.isEmpty()
                && beginStack.peek() instanceof BeginRepeatCommand) {
            throw ErrProcDefInRepeat(currentIdentifier);
        }
        parseWS();
        parseParams();
        parseWS();
        if (!parseChar(BLOCK_OPEN)) {
            throw ErrProcBlockOpen();
        }

        // Signatures are keyed by name and parameter count, so 'p(a)' and 'p(a, b)' can coexist
        // while a second 'p(x)' is a duplicate reported at the name's line.
        if (program.containsSignature(currentIdentifier, currentParams.size())) {
            throw ErrDuplicateProcedure(currentIdentifier, currentIdentifierLine);
        }

        // From here on addCommand writes into the new procedure.
        currentProc = new Program.Signature(currentIdentifier, currentParams, procComments);
        program.createProcedure(currentProc);
        // we pop this command on close block
        beginStack.add(new BeginProcDefCommand(currentLine, currentProc));
        return true;
    }

    /**
     * Parses 'Repeat (count) {' or 'Repeat {'. Ten null slots, the BeginRepeat and six more null
     * slots are appended after the count expression. compileLevel2 and compileLevel3 fill them by
     * fixed offsets from the BeginRepeat, so these counts and those offsets must change together.
     */
    private boolean tryParseBeginRepeat() throws ParseException {
        if (!parseKeyword("Repeat")) {
            return false;
        }
        currentIdentifier = keywordStrings.get("Repeat");

        int repeatLine = currentLine;
        LinkedList<Comment> comments = new LinkedList<Comment>();
        parseWSCollectComments(comments);
        int argCount = parseArguments(comments, program.getCommands(currentProc));
        // More than one argument is an error; zero is allowed.
        if (argCount > 1) {
            throw ErrRepeatArg();
        }
        if (argCount == 0) {
            addCommand(ExpressionMarker.BEGIN);
            // Without a count, the literal Integer.MAX_VALUE becomes the count expression.
            addCommand(Values.i(Integer.MAX_VALUE)); // int. max
            addCommand(ExpressionMarker.END);
        }
        parseWSCollectComments(comments);
        if (!parseChar(BLOCK_OPEN)) {
            throw ErrRepeatBlockOpen();
        }
        parseWSCollectComments(comments);

        // add chunk space, filled in by the later compile levels
        program.addCommand(currentProc, null);
        program.addCommand(currentProc, null);
        program.addCommand(currentProc, null);
        program.addCommand(currentProc, null);
        program.addCommand(currentProc, null);
        program.addCommand(currentProc, null);
        program.addCommand(currentProc, null);
        program.addCommand(currentProc, null);
        program.addCommand(currentProc, null);
        program.addCommand(currentProc, null);

        // For the count-less form the BeginRepeat also receives a variable holding
        // Integer.MAX_VALUE; with a count it gets null.
        Variable<Integer> times = (argCount == 0) ? Variables.iVar(null, Integer.MAX_VALUE) : null;
        // The size before adding is the index the BeginRepeat is about to take.
        BeginRepeatCommand brc = new BeginRepeatCommand(repeatLine, program.getCommands(currentProc).size(), times);
        beginStack.push(brc);
        program.addCommand(currentProc, brc);

        // add chunk space
        program.addCommand(currentProc, null);
        program.addCommand(currentProc, null);
        program.addCommand(currentProc, null);
        program.addCommand(currentProc, null);
        program.addCommand(currentProc, null);
        program.addCommand(currentProc, null);
        // Collected comments go after the six slots, so the slot layout stays contiguous.
        addCommands(comments);
        return true;

    }

    /**
     * Parses 'RepeatWhile (condition) {': BEGIN condition END, then the BeginRepeatWhile with a
     * JumpIfZero completed in compileLevel3, then the collected comments; exactly one argument is
     * required.
     */
    private boolean tryParseBeginRepeatWhile() throws ParseException {
        if (!parseKeyword("RepeatWhile")) {
            return false;
        }
        currentIdentifier = keywordStrings.get("RepeatWhile");
        int repeatLine = currentLine;

        currentBooleanContext = CONTEXT_REPEAT_WHILE;
        String callIdentifier = currentIdentifier;
        LinkedList<Comment> comments = new LinkedList<Comment>();
        parseWSCollectComments(comments);

        int argCount = parseArguments(comments, program.getCommands(currentProc));
        if (argCount != 1) {
            throw ErrIncorrectNumberOfArgs(callIdentifier, 1, argCount);
        }

        parseWSCollectComments(comments);
        if (!parseChar(BLOCK_OPEN)) {
            throw ErrRepeatBlockOpen();
        }

        parseWSCollectComments(comments);

        JumpIfZeroCommand jz = new JumpIfZeroCommand(null);
        BeginRepeatWhileCommand brwc = new BeginRepeatWhileCommand(repeatLine, jz);
        brwc.setTokens(tokens);
        beginStack.push(brwc);
        addCommand(brwc);
        addCommands(comments);
        return true;
    }

    private boolean tryParseBreak() throws ParseException {
        // Break binds to the innermost open Repeat or RepeatWhile, skipping open If blocks; it
        // takes no arguments, so a following '(' is an error, and a Break outside every loop is an
        // error too.
        if (parseKeyword("Break")) {
            Command beginCommand = getFirstBeginCommmand();
            if (beginCommand != null) {
                addCommand(new BreakCommand(currentLine, beginCommand));
                parseWS();
                if (parseChar(BRA)) {
                    // ParseException BreakBracketFound
                    throw ErrBreakBracketFound(currentLine);
                } else {
                    return true;
                }
            } else {
                throw ErrBreakOutsideLoop(currentLine);
            }
        } else {
            return false;
        }
    }

    /**
     * 'Return' and 'Return()' return 0: BEGIN 0 END is emitted and ReturnCommand gets true;
     * 'Return(x)' leaves x as the preceding BEGIN ... END and passes false. With 'Return 5' no
     * bracket follows, so zero arguments are taken and the '5' then fails in compileLevel1, where
     * ErrNoIdentifierFound reports a missing '(' because the last keyword was Return.
     */
    private boolean tryParseReturn() throws ParseException {
        if (!parseKeyword("Return")) {
            return false;
        }
        currentIdentifier = keywordStrings.get("Return");
        parseWS();
        String callIdentifier = currentIdentifier;
        int line = currentLine;

        LinkedList<Comment> comments = new LinkedList<Comment>();
        parseWSCollectComments(comments);
        int argCount = parseArguments(comments, program.getCommands(currentProc));
        if (argCount > 1) {
            throw ErrIncorrectNumberOfArgs(callIdentifier, 1, argCount);
        }
        if (argCount == 0) {
            addCommand(ExpressionMarker.BEGIN);
            addCommand(Values.i(0));
            addCommand(ExpressionMarker.END);
            addCommand(new ReturnCommand(line, true));
        } else {
            addCommand(new ReturnCommand(line, false));
        }
        return true;
    }

    private boolean tryParseEnd() throws ParseException {
        //FIXME we need to find a way to correctly screen out non-matched Break-Ends
        if (parseKeyword("End")) {
            addCommand(new EndCommand(currentLine));
            parseWS();
            if (parseChar(BRA)) {
                // ParseException EndBracketFound
                throw ErrEndBracketFound(currentLine);
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    private Command getFirstBeginCommmand() {
        // Scans beginStack from the top, so the innermost loop wins and If and procedure blocks in
        // between are skipped; returns null when no loop is open.
        for (int i = beginStack.size() - 1; i >= 0; i--) {
            Command cmd = beginStack.get(i);
            if (cmd instanceof BeginRepeatCommand || cmd instanceof BeginRepeatWhileCommand) {
                return cmd;
            }
        }
        return null;
    }

    private boolean parseKeyword(String commandName) {
        return parseKeyword(keywordPatterns.get(commandName));
    }

    private boolean parseKeyword(Pattern keyPat) {
        // Accepts a match only at index 0, since literal patterns may match further along; on
        // success the matched text, in the user's letter case, becomes currentKeyword and its line
        // currentIdentifierLine.
        Matcher m = keyPat.matcher(workingSource);
        String s = m.find() && (m.start() == 0) ? m.group() : "";
        boolean updated = updateState(s);
        if (updated) {
            currentKeyword = s;
            currentIdentifierLine = currentLine;
        }
        return updated;
    }

    private boolean tryParseChar(char c) {
        // Looks at the first character without consuming it.
        return workingSource.toString().startsWith("" + c);
    }

    // parses a call of a built-in command or of a custom procedure
    private boolean tryParseCall() throws ParseException {
        return tryParseCall(program.getCommands(currentProc));
    }

    /**
     * Parses 'name' or 'name(args)' into target: argument commands are appended first and the
     * command after them, giving postfix order. A name is a built-in only if isSignature accepts
     * both spelling and argument count; anything else, including a built-in with the wrong count,
     * becomes a CustomCallCommand bound in compileLevel3. Returns false without consuming anything
     * when no identifier starts here.
     */
    private boolean tryParseCall(ArrayList<Command> target) throws ParseException {
        lastProcCall = null;
        if (!parseIdentifier()) {
            return false;
        }

        String callIdentifier = currentIdentifier;

        LinkedList<Comment> comments = new LinkedList<Comment>();
        parseWSCollectComments(comments);

        int argCount = parseArguments(comments, target);

        // Built-ins are tried in the order below and the first match wins; an unmatched name
        // leaves cmd null.
        Command cmd = null;
        // TODO convert directly to where we currently are. Means we might
        // need to delegate the proper args assignment to instances of the
        // resulting Command class.
        if (isSignature(callIdentifier, "MoveForward", argCount)) {
            cmd = new MoveForwardCommand(currentIdentifierLine, null);
        } else if (isSignature(callIdentifier, "MoveBackward", argCount)) {
            cmd = new MoveBackwardCommand(currentIdentifierLine, null);
        } else if (isSignature(callIdentifier, "RotateLeft", argCount)) {
            cmd = new RotateLeftCommand(currentIdentifierLine);
        } else if (isSignature(callIdentifier, "RotateRight", argCount)) {
            cmd = new RotateRightCommand(currentIdentifierLine);
        } else if (isSignature(callIdentifier, "MoveNorth", argCount)) {
            cmd = new MoveCompassCommand(currentIdentifierLine, rm.getCommandName("MoveNorth"), MoveCompassCommand.Direction.north, null);
        } else if (isSignature(callIdentifier, "MoveSouth", argCount)) {
            cmd = new MoveCompassCommand(currentIdentifierLine, rm.getCommandName("MoveSouth"), MoveCompassCommand.Direction.south, null);
        } else if (isSignature(callIdentifier, "MoveEast", argCount)) {
            cmd = new MoveCompassCommand(currentIdentifierLine, rm.getCommandName("MoveEast"), MoveCompassCommand.Direction.east, null);
        } else if (isSignature(callIdentifier, "MoveWest", argCount)) {
            cmd = new MoveCompassCommand(currentIdentifierLine, rm.getCommandName("MoveWest"), MoveCompassCommand.Direction.west, null);
        } else if (isSignature(callIdentifier, "GoTo", argCount)) {
            cmd = new GotoCommand(currentIdentifierLine, rm.getCommandName("GoTo"));
        } else if (isSignature(callIdentifier, "LeftIsObstacle", argCount)) {
            cmd = new SeeCommand(currentIdentifierLine, SeeCommand.Direction.left, SeeCommand.Subject.obstacle);
        } else if (isSignature(callIdentifier, "FrontIsObstacle", argCount)) {
            cmd = new SeeCommand(currentIdentifierLine, SeeCommand.Direction.front, SeeCommand.Subject.obstacle);
        } else if (isSignature(callIdentifier, "RightIsObstacle", argCount)) {
            cmd = new SeeCommand(currentIdentifierLine, SeeCommand.Direction.right, SeeCommand.Subject.obstacle);
        } else if (isSignature(callIdentifier, "LeftIsClear", argCount)) {
            cmd = new SeeCommand(currentIdentifierLine, SeeCommand.Direction.left, SeeCommand.Subject.clear);
        } else if (isSignature(callIdentifier, "FrontIsClear", argCount)) {
            cmd = new SeeCommand(currentIdentifierLine, SeeCommand.Direction.front, SeeCommand.Subject.clear);
        } else if (isSignature(callIdentifier, "RightIsClear", argCount)) {
            cmd = new SeeCommand(currentIdentifierLine, SeeCommand.Direction.right, SeeCommand.Subject.clear);
        } else if (isSignature(callIdentifier, "LeftIsBlack", argCount)) {
            cmd = new SeeCommand(currentIdentifierLine, SeeCommand.Direction.left, SeeCommand.Subject.black);
        } else if (isSignature(callIdentifier, "FrontIsBlack", argCount)) {
            cmd = new SeeCommand(currentIdentifierLine, SeeCommand.Direction.front, SeeCommand.Subject.black);
        } else if (isSignature(callIdentifier, "RightIsBlack", argCount)) {
            cmd = new SeeCommand(currentIdentifierLine, SeeCommand.Direction.right, SeeCommand.Subject.black);
        } else if (isSignature(callIdentifier, "LeftIsWhite", argCount)) {
            cmd = new SeeCommand(currentIdentifierLine, SeeCommand.Direction.left, SeeCommand.Subject.white);
        } else if (isSignature(callIdentifier, "FrontIsWhite", argCount)) {
            cmd = new SeeCommand(currentIdentifierLine, SeeCommand.Direction.front, SeeCommand.Subject.white);
        } else if (isSignature(callIdentifier, "RightIsWhite", argCount)) {
            cmd = new SeeCommand(currentIdentifierLine, SeeCommand.Direction.right, SeeCommand.Subject.white);
        } else if (isSignature(callIdentifier, "LeftIsBeacon", argCount)) {
            cmd = new SeeCommand(currentIdentifierLine, SeeCommand.Direction.left, SeeCommand.Subject.beacon);
        } else if (isSignature(callIdentifier, "FrontIsBeacon", argCount)) {
            cmd = new SeeCommand(currentIdentifierLine, SeeCommand.Direction.front, SeeCommand.Subject.beacon);
        } else if (isSignature(callIdentifier, "RightIsBeacon", argCount)) {
            cmd = new SeeCommand(currentIdentifierLine, SeeCommand.Direction.right, SeeCommand.Subject.beacon);
        } else if (isSignature(callIdentifier, "PaintWhite", argCount)) {
            cmd = new PaintWhite(currentIdentifierLine);
        } else if (isSignature(callIdentifier, "PaintBlack", argCount)) {
            cmd = new PaintBlack(currentIdentifierLine);
        } else if (isSignature(callIdentifier, "StopPainting", argCount)) {
            cmd = new StopPaint(currentIdentifierLine);
        } else if (isSignature(callIdentifier, "GripperGet", argCount)) {
            cmd = new GripperGetCommand(currentIdentifierLine);
        } else if (isSignature(callIdentifier, "GripperPut", argCount)) {
            cmd = new GripperPutCommand(currentIdentifierLine);
        } else if (isSignature(callIdentifier, "GripperEat", argCount)) {
            cmd = new GripperEatCommand(currentIdentifierLine);
        } else if (isSignature(callIdentifier, "RandomBool", argCount)) {
            cmd = new FlipCoin(currentIdentifierLine, rm.getCommandName("RandomBool"));
        } else if (isSignature(callIdentifier, "ShowInt", argCount)) {
            cmd = new ShowIntCommand(currentIdentifierLine);
        }

        if (cmd != null) {
            // A command that allows an implicit argument and got none is given the literal 1, so
            // such a command 'X' compiles as 'X(1)'; markers are added only at statement level,
            // where target is the procedure's list, because inside an expression the enclosing
            // argument already has them.
            if (argCount == 0 && cmd.implicitArgumentAllowed()) {
                // implicit argument (1)
                cmd.setImplicitArgument(true);
                if (expressionStack == 0) {
                    addCommand(ExpressionMarker.BEGIN);
                }
                target.add(Values.i(1));
                if (expressionStack == 0) {
                    addCommand(ExpressionMarker.END);
                }
            }
            target.add(cmd);
        } else {
            // One null slot per parsed argument, so the custom call carries the argument count
            // that compileLevel3 matches against signatures.
            ArrayList<Variable> args = new ArrayList<Variable>(argCount);
            for (int i = 0; i < argCount; i++) {
                args.add(null);
            }
            cmd = new CustomCallCommand(currentProc, callIdentifier, args, currentIdentifierLine);
            target.add(cmd);
        }
        // Recorded for built-ins too, so parseExpression can tell a custom call from the others.
        lastProcCall = cmd;

        // Comments met between the name and its arguments follow the command.
        addCommands(comments);
        return true;
    }

    // commandName must be a key in commandInfo.arities and commandInfo.prototypes
    private boolean isSignature(String matchedId, String commandName, int argCount) throws ParseException {
        // The name must equal the localized spelling, ignoring case. When the prototype allows an
        // implicit argument any count up to the arity matches, so arity 1 accepts 0 or 1
        // arguments; otherwise the count must equal the arity exactly.
        boolean nameMatch = equals(matchedId, keywordStrings.get(commandName));
        int arity = CommandInfo.arities.get(commandName).intValue();
        boolean arityMatch = CommandInfo.prototypes.get(commandName).implicitArgumentAllowed() ? arity >= argCount : arity == argCount;
        return nameMatch && arityMatch;
    }

    private boolean isReservedWord(String identifier) {
        // True when identifier equals any keyword, command or operator spelling ignoring case, so
        // a variable or parameter cannot be named like a built-in.
        for (String kw : keywordStrings.values()) {
            if (kw.equalsIgnoreCase(identifier)) {
                return true;
            }
        }
        return false;
    }

    private boolean checkArgCount(int actualCount, int requiredCount) throws ParseException {
        // Throws an incorrect-number-of-arguments error for currentIdentifier at its line when the
        // counts differ; otherwise returns true.
        if (actualCount != requiredCount) {
            String msg = format(true, rm.getLabel("robo.error.ErrIncorrectNumberOfArgs"), "$IDENTIFIER$", currentIdentifier, "$CORRECT_NUMBER$", "" + requiredCount, "$INCORRECT_NUMBER$", "" + actualCount);
            throw new ParseException(msg, currentIdentifierLine);
        } else {
            return true;
        }
    }

    private boolean parseParams() throws ParseException {
        // Parses an optional parameter list into a fresh currentParams: no '(' or an empty '()'
        // gives none, otherwise names separated by commas with optional whitespace and ended by
        // ')'. '(a, b)' yields a and b, while '(a b)' stops after a and fails on the missing ')'.
        currentParams = new ArrayList<Variable>();
        if (!parseChar(BRA)) {
            return true;
        }

        parseWS();
        if (parseChar(KET)) {
            return true;
        }

        if (!parseParam()) {
            throw ErrIllegalParam();
        }

        // The loop body is empty: the condition itself skips whitespace, takes a comma and parses
        // the next name, stopping at the first step that fails.
        while (parseWSTrue() && parseChar(ARGUMENT_SEPARATOR)
                && parseWSTrue() && parseParam()) {
        }

        parseWS();
        if (parseChar(KET)) {
            return true;
        }
        throw ErrIllegalParam();
    }

    /**
     * Parses 'name = expression' on a single line. The name may not be a reserved word, and it is
     * registered as a heap variable unless it is a parameter of the current procedure. The right
     * side is parsed with newlines disallowed so it ends with its line once complete; the emitted
     * code is BEGIN expression END followed by the AssignmentCommand.
     */
    private boolean tryParseAssignment() throws ParseException {
        Matcher m = ASIGNMENT.matcher(workingSource);
        if (!(m.find() && m.start() == 0)) {
            return false;
        }
        String s = m.group();
        String varName = m.group(1);

        updateState(s);
        currentKeyword = varName;
        currentIdentifier = varName;
        currentIdentifierLine = currentLine;

        if (isReservedWord(varName)) {
            throw ErrIllegalVarName(varName, currentLine);
        }

        int asignmentLine = currentLine;
        allowNewLineInParseWS = false;
        // 'x =' with nothing before the newline fails at once with a missing-argument error. The
        // newline flag is restored after a successful parse; a failure throws, which ends the
        // level-1 parse.
        if (!tryParseChar('\n') && parseArgument(program.getCommands(currentProc))) {
            allowNewLineInParseWS = true;
            parseWS();
            if (!currentProc.hasParam(varName)) {
                program.addHeapVariable(varName);
            }
            addCommand(new AssignmentCommand(asignmentLine, varName));
            return true;
        } else {
            throw ErrIncorrectNumberOfArgs(s, 1, 0);
        }
    }

    private boolean parseParam() throws ParseException {
        // Reads one parameter name at the front; a reserved word is an error, and an empty match
        // adds nothing and returns false.
        Matcher m = IDENTIFIER.matcher(workingSource);
        String varName = m.find() ? m.group() : "";
        if (isReservedWord(varName)) {
            throw ErrIllegalVarName(varName, currentLine);
        }
        if (!varName.isEmpty()) {
            currentParams.add(new Variable(varName));
        }
        return updateState(varName);
    }

    /**
     * Parses an optional bracketed, comma-separated argument list into target and returns the
     * count. No '(' gives 0 without consuming anything, and '()' gives 0 too. Each argument ends
     * at a ',' or an unmatched ')', which parseExpression leaves for this loop. Comments met are
     * collected for the caller. A missing ')' after the last argument is ErrBracketCloseNotFound,
     * e.g. 'F(1, 2' at the end of the source.
     */
    private int parseArguments(LinkedList<Comment> comments, ArrayList<Command> target) throws ParseException {
        if (!parseChar(BRA)) {
            return 0;
        }

        parseWSCollectComments(comments);
        // without the next if-statement: arguments' error highlighting
        // starts at end of a )-less section if there are no args

        if (parseChar(KET)) {
            // An empty list counts as no arguments.
            return 0;
        }

        int argCount = 0;
        if (parseArgument(target)) {
            argCount++;
        } else {
            throw ErrIllegalArg(argCount);
        }

        while (true) {
            parseWSCollectComments(comments);
            if (parseChar(ARGUMENT_SEPARATOR)) {
                parseWSCollectComments(comments);
                if (parseArgument(target)) {
                    argCount++;
                    continue;
                } 
                break;
            } 
            break;
        } 

        parseWSCollectComments(comments);

        if (parseChar(KET)) {
            return argCount;
        }
        throw ErrBracketCloseNotFound();
    }

    // -- Shunting-yard-algorithm --
    private boolean parseExpression(ArrayList<Command> target) throws ParseException {

        // Parses one expression at the front of the source and appends it to target in postfix
        // order, shunting-yard style. It first tokenizes until the source ends, a ',' appears, or
        // a ')' has no matching '(' (these stop characters stay unconsumed). Names and calls are
        // parsed by tryParseCall into one PartialExprResult token each. The tokens are then
        // converted using the OPERAND/OPERATOR state to reject misplaced operators; the method
        // returns true or throws.
        expressionStack++;

        // Counts '(' opened within this expression only.
        int bracketStack = 0;
        ArrayList<Token> tokens = new ArrayList<Token>();

        // True right after an operand (literal, True/False, call or variable) and false right
        // after an operator; with bracketStack it decides whether a newline may end the
        // expression.
        boolean expressionComplete = false;
        ArrayList<Command> partialExprResult = new ArrayList<Command>(1);

        get_tokens_loop:
        while (true) {
            parseWS();
            if (!sourceLeft()) {
                break;
            }
            // Only when newlines are disallowed, as in an assignment: a newline ends a complete,
            // balanced expression; otherwise it is skipped and parsing continues on the next line,
            // so 'x = 1 +' followed by '2' on the next line parses as 1 + 2.
            if (!allowNewLineInParseWS && tryParseChar('\n')) {
                expressionComplete = expressionComplete && bracketStack == 0;
                if (expressionComplete) {
                    break;
                } else {
                    allowNewLineInParseWS = true;
                    parseWS();
                    allowNewLineInParseWS = false;
                    if (!sourceLeft()) {
                        break;
                    }
                }
            }
            if (parseChar(BRA)) {
                Token token = new Bra(currentLine, "(");
                tokens.add(token);
                this.tokens.add(token);
                bracketStack++;
            } else if (tryParseChar(KET)) {
                // an unmatched closing bracket ends the expression
                if (bracketStack == 0) {
                    // This ')' belongs to the enclosing argument list and is left for
                    // parseArguments to consume.
                    break get_tokens_loop;
                }
                parseChar(KET);
                Token token = new Ket(currentLine, ")");
                tokens.add(token);
                this.tokens.add(token);
                bracketStack--;
            } else if (tryParseChar(ARGUMENT_SEPARATOR)) {
                // A ',' ends the expression at any bracket depth and is left for parseArguments;
                // brackets still open are then reported by the depth check after conversion.
                break get_tokens_loop;
            } else if (parseKeyword("True")) {
                tokens.add(new True(currentLine, currentKeyword));
                expressionComplete = true;
            } else if (parseKeyword("False")) {
                tokens.add(new False(currentLine, currentKeyword));
                expressionComplete = true;
            } else if (parseKeyword("Plus")) {
                tokens.add(new Plus(currentLine, currentKeyword));
                expressionComplete = false;      
            } else if (parseKeyword("==")) { 
                tokens.add(new Compare(currentLine, currentKeyword));
                expressionComplete = false;
            } else if (parseKeyword("~=")) { 
                tokens.add(new Compare(currentLine, currentKeyword));
                expressionComplete = false;
            } else if (parseKeyword("<=")) { 
                // '<=' and '>=' are tried before '<' and '>' because literal patterns have no
                // boundary check, so '<' alone would take the first character of '<='.
                tokens.add(new Compare(currentLine, currentKeyword));
                expressionComplete = false;
            } else if (parseKeyword(">=")) { 
                tokens.add(new Compare(currentLine, currentKeyword));
                expressionComplete = false;
            } else if (parseKeyword("<")) { 
                tokens.add(new Compare(currentLine, currentKeyword));
                expressionComplete = false;
            } else if (parseKeyword(">")) { 
                tokens.add(new Compare(currentLine, currentKeyword));
                expressionComplete = false;
            } else if (parseKeyword("-")) {
                // Every '-' is tokenized as binary Minus here; the conversion loop turns it into
                // Negate where an operand is expected.
                tokens.add(new Minus(currentLine, currentKeyword));
                expressionComplete = false;
            } else if (parseKeyword("*")) {
                tokens.add(new Times(currentLine, currentKeyword));
                expressionComplete = false;
            } else if (parseKeyword("/")) {
                tokens.add(new Divide(currentLine, currentKeyword));
                expressionComplete = false;
            } else if (parseKeyword("Not")) {
                tokens.add(new Not(currentLine, currentKeyword));
                expressionComplete = false;
            } else if (parseKeyword("And")) {
                tokens.add(new And(currentLine, currentKeyword));
                expressionComplete = false;
            } else if (parseKeyword("Or")) {
                tokens.add(new Or(currentLine, currentKeyword));
                expressionComplete = false;
            } else if (parseKeyword("VarNot")) {
                tokens.add(new Not(currentLine, currentKeyword));
                expressionComplete = false;
            } else if (parseKeyword("VarAnd")) {
                tokens.add(new And(currentLine, currentKeyword));
                expressionComplete = false;
            } else if (parseKeyword("VarOr")) {
                tokens.add(new Or(currentLine, currentKeyword));
                expressionComplete = false;
            } 
            else if (parseKeyword(INTEGER)) {
                // Since '-' was tried first, the matched literal here never starts with a minus.
                tokens.add(Values.i(currentLine, currentKeyword));
                expressionComplete = true;
            } 
            else if (tryParseCall(partialExprResult)) {
                // get rid of CustomCallCommand for parameter calls or heap vars
                if (lastProcCall instanceof CustomCallCommand) {
                    // A call without arguments whose name is a parameter of the current procedure
                    // becomes that parameter's Variable, and a heap-variable name becomes a new
                    // Variable for the name; parameters take precedence, and other bare names stay
                    // calls that compileLevel3 binds or reports.
                    CustomCallCommand cc = (CustomCallCommand) lastProcCall;
                    String name = cc.getIdentifier();
                    if (cc.getArguments().isEmpty()) {
                        if (currentProc.hasParam(name)) {
                            partialExprResult = new ArrayList<Command>();
                            partialExprResult.add(currentProc.getParam(name));
                        } else if (program.hasHeapVar(name)) {
                            partialExprResult = new ArrayList<Command>();
                            partialExprResult.add(new Variable(cc.getLineNumber(), name, null));
                        }
                    }
                }
                // The commands collected by tryParseCall become a single operand token, and a
                // fresh list is started for the next call.
                tokens.add(new PartialExprResult(partialExprResult));
                partialExprResult = new ArrayList<Command>();
                expressionComplete = true;
            }
            else {
                // The first character that no token rule accepts is reported with the
                // no-identifier flag.
                int srcLen = workingSource.length();
                throw ErrNoIdentifierFound( srcLen != 0 ? workingSource.charAt(0) : (char) 32 );
                    
            }
        }

        parseWS();

        // An expression must start with an operand or prefix.
        int state = OPERAND;

        // each operator and function is defined to pop as many operands as
        // needed from the stack convert infix to postfix including function
        // calls

        ArrayList out = target;
        // out is the caller's target, so postfix output goes straight into the procedure's list or
        // into an enclosing call's partial result.
        OperatorStack stack = new OperatorStack();

        // -1 always safe even if it could potentially clash with actual user
        // lines
        // otherwise it must never be the same line as the last line in the
        // expression
        int startLine = -1;
        // The whole expression is wrapped in an implicit bracket opened here and closed after the
        // loop, so leftover operators are flushed by the same close-bracket handling used for
        // inner brackets.
        stack.push(new Bra(startLine, "("));
        for (Token t : tokens) {

            // handle operator-like meaning of minus
            if (t instanceof Minus && state == OPERAND) {
                // unary operator
                t = new Negate(((Minus) t).getLineNumber(), "-");
            }

            // In '3 - -2' the first Minus follows an operand and stays binary, while the second
            // comes where an operand is expected and becomes Negate.
            state = processToken(out, stack, state, t);
        }
        // Closes the implicit outer bracket the same way the CLOSE case in processToken closes an
        // inner one.
        stack.pushSpew(out, new Ket(startLine, null));
        stack.removeOpenClosePair();
        // the expression must end with an operand
        checkState(state, OPERATOR, new Ket(startLine, ")"));
        // Brackets opened in this expression but never closed are reported after conversion, e.g.
        // an argument '(1 + 2' cut off by a ','.
        if (bracketStack > 0) {
            throw ErrBracketCloseNotFound();
        }

        // Depth drops only on success; an exception ends the level-1 parse anyway.
        expressionStack--;
        return true;
    }

    /**
     * Applies one token to the shunting-yard state and returns the new state. Operands go straight
     * to out; functions and prefix operators wait on the stack; binary operators and separators
     * must follow an operand and go through pushSpew with out; a closing bracket goes through
     * pushSpew and then removeOpenClosePair drops the matched pair.
     */
    private int processToken(ArrayList out, OperatorStack stack, int state, Token t) throws ParseException {
        switch (t.getType()) {
            case PARTIAL_EXPR_RESULT:
                // A partial result is already postfix, so its commands are copied unchanged;
                // afterwards an OP-typed last command leaves an operand expected and anything else
                // an operator. Nested partial results recurse with ANY_STATE, so their position is
                // not checked.
                ArrayList<Command> partialResult = ((PartialExprResult) t).partialResult;
                for (Command c : partialResult) {
                    if (c instanceof PartialExprResult) {
                        state = processToken(out, stack, ANY_STATE, c);
                    } else {
                        out.add(c);
                        state = c.getType() == OP ? OPERAND : OPERATOR;
                    }
                }
                break;
            case BOT:
                checkState(state, OPERAND, t);
                out.add(t);
                state = OPERATOR;
                break;
            case FCT:
                checkState(state, OPERAND, t);
                stack.push(t);
                break;
            case PREFIX:
                // unary operator, no state check
                stack.push(t);
                break;
            case OP:
                checkState(state, OPERATOR, t);
                stack.pushSpew(out, t);
                state = OPERAND;
                break;
            case SEP:
                checkState(state, OPERATOR, t);
                stack.pushSpew(out, t);
                // After a separator the top element of the operator stack is moved to out as well.
                out.add(stack.pop());
                break;
            case CLOSE:
                stack.pushSpew(out, t);
                stack.removeOpenClosePair();
                break;
            default:
                break;
        }
        return state;
    }

    /**
     * Wraps the commands tryParseCall produced for one call or variable, already in postfix order,
     * so the tokenizer can carry them as one operand token; its type sends it to the first case of
     * processToken.
     */
    private static class PartialExprResult extends Command {

        ArrayList<Command> partialResult;

        private PartialExprResult(ArrayList<Command> partialResult) {
            this.partialResult = partialResult;
        }

        @Override
        public int getPrecedence() {
            return -1;
        }

        @Override
        public int getType() {
            return PARTIAL_EXPR_RESULT;
        }
    }

    /**
     * Throws ErrBooleanExpression, naming the offending token and the If or RepeatWhile keyword,
     * when the parser is not in the required state.
     */
    private boolean checkState(int currentState, int correctState, Token currentToken) throws ParseException {
        // ANY_STATE is accepted for nested partial results
        if (!(currentState == ANY_STATE || currentState == correctState)) {
            throw ErrBooleanExpression(currentToken);
        }
        return true;
    }

    private boolean parseArgument(ArrayList<Command> target) throws ParseException {
        // FIXME we can probably use target length to record length of the arg
        int beginIx = program.getCommands(currentProc).size();
        // Starts a fresh bracket-token list for this argument; a begin command built afterwards
        // keeps the list of the last argument parsed.
        tokens = new ArrayList<Token>();
        boolean success = parseExpression(target);
        if (success) {
            // Only arguments written straight into the procedure's list are wrapped in BEGIN/END,
            // with BEGIN inserted at the size recorded before parsing, just before the argument's
            // first command; e.g. 'If(a)' yields BEGIN, the commands for a, END, then the BeginIf.
            // Arguments of calls nested in an expression go into a partial result and stay
            // unwrapped.
            if (program.getCommands(currentProc) == target) {
                program.getCommands(currentProc).add(beginIx, ExpressionMarker.BEGIN);
                program.getCommands(currentProc).add(ExpressionMarker.END);
            }
        }
        return success;
    }

    /**
     * Handles '}' for the block on top of beginStack. A Repeat or RepeatWhile is popped and gets
     * an end command linked to its begin; an If branch is popped only when no Else follows, and
     * then gets an EndIf; a procedure gets an implicit return of 0 and parsing switches back to
     * the main procedure. A '}' with nothing open is an error.
     */
    private boolean tryParseBockClose() throws ParseException {
        if (parseChar(BLOCK_CLOSE)) {
            if (beginStack.isEmpty()) {
                throw ErrClosingWithoutOpen();
            }
            Command cmd = beginStack.peek();
            if (cmd instanceof BeginRepeatCommand) {
                beginStack.pop();
                BeginRepeatCommand brc = (BeginRepeatCommand) cmd;
                // The EndRepeat records its own index, the current list size.
                EndRepeatCommand erc = new EndRepeatCommand(currentLine, program.getCommands(currentProc).size(), brc);
                brc.setEndRepeatCommand(erc);
                addCommand(erc);
            } else if (cmd instanceof BeginRepeatWhileCommand) {
                beginStack.pop();
                BeginRepeatWhileCommand brwc = (BeginRepeatWhileCommand) cmd;
                EndRepeatWhileCommand erwc = new EndRepeatWhileCommand(currentLine, brwc);
                brwc.setErwc(erwc);
                addCommand(erwc);
            } else if (cmd instanceof BeginIfCommand) {
                // Comments between '}' and a possible Else are collected and appended after
                // whatever the Else parsing emits.
                LinkedList<Comment> comments = new LinkedList<Comment>();
                parseWSCollectComments(comments);
                BeginIfCommand bic = (BeginIfCommand) cmd;
                if (!tryParseBeginElseMaybeIf(bic)) {
                    beginStack.pop();
                    addCommand(new EndIfCommand(bic));
                }
                addCommands(comments);
            } else if (cmd instanceof BeginProcDefCommand) {
                // The same BEGIN 0 END plus Return sequence as a bare Return, so reaching the end
                // of a procedure returns 0; line -1 because it has no source line.
                addCommand(ExpressionMarker.BEGIN);
                addCommand(Values.i(0));
                addCommand(ExpressionMarker.END);
                addCommand(new ReturnCommand(-1, true));
                beginStack.pop();
                currentProc = Program.MAIN_PROC;
            }
            return true;
        }
        return false;
    }

    private boolean parseChar(char c) {
        // Consumes c when it is the first character; returns false on a mismatch or an empty
        // source.
        String s = "";
        if (sourceLeft() && workingSource.charAt(0) == c) {
            s = "" + c;
        }
        return updateState(s);
    }

    private boolean parseIdentifier() {
        // Stores the identifier at the front, or "" if there is none, in currentIdentifier; only
        // on success is anything consumed and currentIdentifierLine updated.
        currentIdentifier = "";
        Matcher m = IDENTIFIER.matcher(workingSource);
        // empty string not allowed
        String id = m.find() ? m.group() : "";
        currentIdentifier = id;
        if (updateState(id)) {
            currentIdentifierLine = currentLine;
            return true;
        }
        return false;
    }

    private boolean parseWS() {
        // Skips spaces, tabs and, when allowed, newlines (counting lines), then a '#' comment that
        // is stored as a command, and repeats until neither is left. Returns true only if
        // whitespace came first at this level; a comment with no whitespace before it is consumed
        // but gives false.
        int i = 0;
        outer:
        for (; i < workingSource.length(); i++) {
            char c = workingSource.charAt(i);
            switch (c) {
                case '\t':
                case ' ':
                    break;
                case '\n':
                    // With newlines disallowed, the '\n' stays in the buffer for the caller to
                    // see.
                    if (allowNewLineInParseWS) {
                        currentLine++;
                        break;
                    }
                    break outer;
                default:
                    break outer;
            }
        }

        if (i > 0) {
            // The counted whitespace is removed in one delete before looking for a comment.
            workingSource.delete(0, i);
            if (parseComment()) {
                parseWS();
            }
            return true;
        } else {
            if (parseComment()) {
                parseWS();
            }
            return false;
        }
    }

    private boolean parseWSCollectComments(LinkedList<Comment> list) {
        // Same skipping as parseWS, but comments are appended to list in order instead of to the
        // program.
        int i = 0;
        outer:
        for (; i < workingSource.length(); i++) {
            char c = workingSource.charAt(i);
            switch (c) {
                case '\t':
                case ' ':
                    break;
                case '\n':
                    if (allowNewLineInParseWS) {
                        currentLine++;
                        break;
                    }
                    break outer;
                default:
                    break outer;
            }
        }

        if (i > 0) {
            workingSource.delete(0, i);
            Comment comment = tryCollectParseComment();
            if (comment != null) {
                list.add(comment);
                parseWSCollectComments(list);
            }
            return true;
        } else {
            Comment comment = tryCollectParseComment();
            if (comment != null) {
                list.add(comment);
                parseWSCollectComments(list);
            }
            return false;
        }
    }

    // meant for looped parse WS-parses
    private boolean parseWSTrue() {
        // Lets a whitespace skip sit inside a && chain without ending it.
        parseWS();
        return true;
    }

    private boolean sourceLeft() {
        return workingSource.length() > 0;
    }

    private boolean updateState(String s) {
        // Removes the first s.length() characters; callers pass text matched at the front, so
        // exactly that text is consumed. An empty s gives false, which is how every parse helper
        // reports that nothing was found.
        int len = s.length();
        if (len > 0) {
            workingSource.delete(0, len);
            return true;
        }
        return false;
    }

    // --- Error handling
    private ParseException ErrIllegalInt() {
        return new ParseException(format(false, rm.getLabel("robo.error.ErrIllegalInt"), "$IDENTIFIER$", currentIdentifier), currentLine);
    }

    private ParseException ErrDuplicateProcedure(String procName, int line) {
        // Reported at the line passed in, which tryParseProcDef sets to the line of the procedure
        // name.
        return new ParseException(format(true, rm.getLabel("robo.error.ErrDuplicateProcedure"), "$PROCEDURE$", procName), line);
    }

    private ParseException ErrBooleanExpression(Token t) {
        // Names the token and the If or RepeatWhile keyword from currentBooleanContext, or nothing
        // outside those contexts.
        String context;
        switch (currentBooleanContext) {
            case CONTEXT_IF:
                context = keywordStrings.get("If");
                break;
            case CONTEXT_REPEAT_WHILE:
                context = keywordStrings.get("RepeatWhile");
                break;
            default:
                context = "";
        }
        return new ParseException(format(false, rm.getLabel("robo.error.ErrBooleanExpression"), "$CMD_IF$", context, "$LOGICAL_TOKEN$", t.toString()), currentLine);
    }

    private ParseException ErrIfBlockOpen() {
        return new ParseException(format(false, rm.getLabel("robo.error.ErrIfBlockOpen"), "$CMD_IF$", keywordStrings.get("If")), currentLine);
    }

    private ParseException ErrElseBlockOpen() {
        return new ParseException(format(false, rm.getLabel("robo.error.ErrElseBlockOpen"), "$CMD_ELSE$", keywordStrings.get("Else"), "$CMD_IF$", keywordStrings.get("If")), currentLine);
    }

    private ParseException ErrBracketCloseNotFound() {
        return new ParseException(format(true, rm.getLabel("robo.error.ErrBracketCloseNotFound"), "$IDENTIFIER$", currentIdentifier), currentLine);
    }

    private ParseException ErrRepeatArg() {
        return new ParseException(format(true, rm.getLabel("robo.error.ErrRepeatArg"), "$CMD_REPEAT$", keywordStrings.get("Repeat")), currentLine);
    }

    private ParseException ErrRepeatBlockOpen() {
        return new ParseException(format(true, rm.getLabel("robo.error.ErrRepeatBlockOpen"), "$CMD_REPEAT$", keywordStrings.get("Repeat")), currentLine);
    }

    /**
     * @param c the illegal character
     */
    private ParseException ErrNoIdentifierFound(char c) {
        // we do not state here WHY the char is illegal
        if (c == ';') {
            // ';' gets its own message. Backslash and '$' are escaped because format hands values
            // to Matcher.replaceAll, where both are special: the two-character value of two
            // backslashes yields one backslash, and substring(4) leaves a backslash before '$' so
            // a plain '$' appears. All three carry the no-identifier flag that compileLevel1
            // checks.
            return new ParseException(format(false, rm.getLabel("robo.error.ErrForeignProgrammingCharFound"), "$CHAR$", "" + c), currentLine, true);
        } else if (c == '\\') {
            return new ParseException(format(false, rm.getLabel("robo.error.ErrNoIdentifierFound"), "$CHAR$", "\\\\"), currentLine, true);
        } else if (c== '$') {
            return new ParseException(format(false, rm.getLabel("robo.error.ErrNoIdentifierFound"), "$CHAR$", "\\\\\\\\\\$".substring(4)), currentLine, true);
        }
            
        // Right after a Return, an unexpected character means an argument was written without
        // brackets, so the missing '(' is reported instead.
        if (keywordStrings.get("Return").equalsIgnoreCase(currentKeyword)) {
            return ErrBracketOpenNotFound();
        } else {
                return new ParseException(format(false, rm.getLabel("robo.error.ErrNoIdentifierFound"), "$CHAR$", "" + c), currentLine, true);
        }
    }

    private ParseException ErrBracketOpenNotFound() {
        // Names currentIdentifier, or currentKeyword when no identifier is set, and points at the
        // line of that name.
        return new ParseException(format(true, rm.getLabel("robo.error.ErrBracketOpenNotFound"), "$IDENTIFIER$", (currentIdentifier != null && !currentIdentifier.isEmpty()) ? currentIdentifier : currentKeyword), currentIdentifierLine);
    }

    private ParseException ErrIllegalArg(int argCount) {
        // argCount is the number of arguments already parsed, so adding 1 gives the 1-based
        // position of the bad one.
        return new ParseException(format(true, rm.getLabel("robo.error.ErrIllegalArg"), "$ARGUMENT_NO$", "" + (argCount + 1), "$IDENTIFIER$", currentIdentifier), currentIdentifierLine);
    }

    private ParseException ErrIllegalParam() {
        // Likewise the next parameter position: in 'Procedure p(a, 1)' parsing stops at '1' and
        // position 2 is reported.
        return new ParseException(format(true, rm.getLabel("robo.error.ErrIllegalParam"), "$ARGUMENT_NO$", "" + (currentParams.size() + 1), "$IDENTIFIER$", currentIdentifier), currentIdentifierLine);
    }

    private ParseException ErrClosingWithoutOpen() {
        return new ParseException(format(false, rm.getLabel("robo.error.ErrClosingWithoutOpen")), currentLine);
    }

    private ParseException ErrBlockClosingNotFound() {
        return new ParseException(format(false, rm.getLabel("robo.error.ErrBlockClosingNotFound")), currentLine);
    }

    private ParseException ErrNoProcNameFound() {
        return new ParseException(format(false, rm.getLabel("robo.error.ErrNoProcNameFound")), currentLine);
    }

    private ParseException ErrNestedProcDef(String proc1, String proc2) {
        return new ParseException(format(false, rm.getLabel("robo.error.ErrNestedProcDef"), "$PROC1$", proc1, "$PROC2$", proc2), currentLine);
    }

    private ParseException ErrProcDefInRepeat(String proc1) {
        return new ParseException(format(false, rm.getLabel("robo.error.ErrProcDefInRepeat"), "$PROC1$", proc1, "$CMD_REPEAT$", keywordStrings.get("Repeat")), currentLine);
    }

    private ParseException ErrProcBlockOpen() {
        return new ParseException(format(true, rm.getLabel("robo.error.ErrProcBlockOpen"), "$PROCEDURE$", keywordStrings.get("Procedure")), currentIdentifierLine);
    }

    private ParseException ErrIncorrectNumberOfArgs(String identifier, int correct, int incorrect) {
        // Reported at currentIdentifierLine, the line of the command or procedure name.
        return new ParseException(format(true, rm.getLabel("robo.error.ErrIncorrectNumberOfArgs"), "$IDENTIFIER$", identifier, "$CORRECT_NUMBER$", "" + correct, "$INCORRECT_NUMBER$", "" + incorrect), currentIdentifierLine);
    }

    private ParseException ErrUnknownVariableMain(String varname, int line) {
        return new ParseException(format(true, rm.getLabel("robo.error.ErrUnknownVariableMain"), "$VARNAME$", varname), line);
    }

    private ParseException ErrUnknownVariableProc(String varname, String procName, int line) {
        return new ParseException(format(true, rm.getLabel("robo.error.ErrUnknownVariableProc"), "$VARNAME$", varname, "$PROCEDURE$", procName), line);
    }

    private ParseException ErrUnknownIdentifier(String identifier, int line) {
        // Names longer than two characters get a spelling hint, looked for first among heap
        // variables, then the current procedure's parameters, then procedure names, then keywords,
        // and the first hit is used. Without a hint, a name outside the main procedure gets the
        // message naming that procedure.
        if (identifier.length() > 2) {
            String suggestion = StringUtil.suggestion(identifier, program.getHeapVars().keySet(), 2, StringUtil.TO_LOWER_CASE);
            if (suggestion != null) {
                return new ParseException(format(true, rm.getLabel("robo.error.ErrUnknownIdentifierWithHint"), "$IDENTIFIER$", identifier, "$SUGGESTION$", suggestion), line);
            }
            suggestion = StringUtil.suggestion(identifier, currentProc.getParamNames(), 2, StringUtil.TO_LOWER_CASE);
            if (suggestion != null) {
                return new ParseException(format(true, rm.getLabel("robo.error.ErrUnknownIdentifierWithHint"), "$IDENTIFIER$", identifier, "$SUGGESTION$", suggestion), line);
            }
            suggestion = StringUtil.suggestion(identifier, program.getProcedureNames(), 2, StringUtil.TO_LOWER_CASE);
            if (suggestion != null) {
                return new ParseException(format(true, rm.getLabel("robo.error.ErrUnknownIdentifierWithHint"), "$IDENTIFIER$", identifier, "$SUGGESTION$", suggestion), line);
            }
            Collection<String> keywords = keywordStrings.values();
            suggestion = StringUtil.suggestion(identifier, keywords, 2, StringUtil.TO_LOWER_CASE);
            if (suggestion != null) {
                return new ParseException(format(true, rm.getLabel("robo.error.ErrUnknownIdentifierWithHint"), "$IDENTIFIER$", identifier, "$SUGGESTION$", suggestion), line);
            }
        }
        if (currentProc != Program.MAIN_PROC) {
            return ErrUnknownVariableProc(identifier, currentProc.getName(), line);
        } else {
            return new ParseException(format(true, rm.getLabel("robo.error.ErrUnknownIdentifier"), "$IDENTIFIER$", identifier), line);
        }
    }

    private ParseException ErrCallToNonExistingProc(String procName, int line) {
        return new ParseException(format(true, rm.getLabel("robo.error.ErrCallToNonExistingProc"), "$PROCEDURE$", procName), line);
    }

    private ParseException ErrNoSourceAvailable() {
        return new ParseException(format(true, rm.getLabel("robo.error.ErrNoSourceAvailable")), 1);
    }

    private ParseException ErrBreakOutsideLoop(int line) {
        return new ParseException(format(false, rm.getLabel("robo.error.ErrBreakOutsideLoop"), "$BREAK$", keywordStrings.get("Break")), line);
    }

    private ParseException ErrBreakBracketFound(int line) {
        return new ParseException(format(false, rm.getLabel("robo.error.ErrBreakBracketFound"), "$BREAK$", keywordStrings.get("Break")), line);
    }

    private ParseException ErrReturnBracketFound(int line) {
        return new ParseException(format(false, rm.getLabel("robo.error.ErrReturnBracketFound"), "$RETURN$", keywordStrings.get("Return")), line);
    }

    private ParseException ErrEndBracketFound(int line) {
        return new ParseException(format(false, rm.getLabel("robo.error.ErrEndBracketFound"), "$END$", keywordStrings.get("End")), line);
    }

    private ParseException ErrMisplacedElse(int line) {
        return new ParseException(format(true, rm.getLabel("robo.error.ErrMisplacedElse"), "$ELSE$", keywordStrings.get("Else"), "$IF$", keywordStrings.get("If")), line);
    }

    private ParseException ErrIllegalVarName(String identifier, int line) {
        return new ParseException(format(true, rm.getLabel("robo.error.ErrIllegalVarName"), "$IDENTIFIER$", identifier), line);
    }

    private void showError(ParseException e) {
        // Every error is recorded; only when not silent is it also shown in the run panel and
        // highlighted in the script at its line.
        String msg = e.getMessage();
        int line = e.getLineNumber();
        errors.add(e);
        if (!silent) {
            Controller.getInstance().getRunPanel().showError(msg, line);
            Controller.getInstance().getScriptPanel().addErrorHighlight(line, msg);
        }
    }

    private void showWarning(String msg) {
        // Warnings are only shown, never recorded.
        if (!silent) {
            Controller.getInstance().getRunPanel().showMessage(msg);
        }
    }

    private String format(boolean identifierLine, String msg, String... args) {
        // the replacement values are not quoted - might lead
        // to problems with values containing '$' or '\'
        String result = msg;
        // Replaces each placeholder name in msg, matched literally, with the value that follows it
        // in args, pair by pair, so args must have even length; e.g. the pair '$IDENTIFIER$', 'x'
        // turns 'bad $IDENTIFIER$' into 'bad x'.
        for (int i = 0; i < args.length; i += 2) {
            Pattern p = Pattern.compile(args[i], Pattern.LITERAL);
            Matcher m = p.matcher(result);
            result = m.replaceAll(args[i + 1]);
        }
        return result;
    }
}
