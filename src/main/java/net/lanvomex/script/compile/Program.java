package net.lanvomex.script.compile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import net.lanvomex.script.command.Command;
import net.lanvomex.script.command.CommandInfo;
import net.lanvomex.script.command.Comment;
import net.lanvomex.script.command.CustomCallCommand;
import net.lanvomex.script.command.SeeCommand;
import net.lanvomex.util.ListStrings;
import net.lanvomex.util.collection.ArraysUtil;

/**
 * A program is a parsed LanvoMex program. It holds information about the commands, 
 * variables and procedures the program contains. A program 
 * may be in an invalid state (for example a procedure signature loaded in the procedure list, 
 * but the commands of the procedure never being fully parsed).
 */
public class Program {

    /** 
     * the signature that is just a shortcut for the main procedure.
     */
    public static final Signature MAIN_PROC = new Signature("main");

    /** comment pattern used for calculating the size of the program */
    private static final Pattern COMMENT = Pattern.compile("^#.*?(?=\\n|\\z)");

    /** mapping for each procedure defined by a signature, to list of its commands */
    private HashMap<Signature, ArrayList<Command>> procedures;

    /** mapping for each variable to its integer value */
    private HashMap<String, Integer> heapVars;

    /** the original program text. */
    private String script;

    /**
     * Level of this program.
     */
    private int level;

	/**
	 * The level-1 program this program is associated with, or null if
	 * none was set.
	 */
    private Program level1Program;

	/**
	 * Counter for ids of anonymous procedures, which are incremented after an
	 * anonymous procedure is created.
	 */
    private int nextAnonymousProcID;

    /**
     * Creates and initializes a new program.
     */
    public Program() {
        // Starts empty rather than null, so the character counts return 0 for a fresh program.
        script = "";
        // Insertion order is kept, so iteration in getCommands(), toString() and the signature
        // lookups follows the order of creation, with main first.
        procedures = new LinkedHashMap<Signature, ArrayList<Command>>();
        heapVars = new HashMap<String, Integer>();
        // Every program built this way has a main procedure from the start. Its key is the shared
        // static MAIN_PROC object, so changing that object's name or parameters affects every such
        // program.
        createProcedure(MAIN_PROC);
        level = 0;
    }

    /**
	 * Creates a new, pre-initalized program. PLEASE NOTE: This is only a
	 * shallow copy, lists and hashmaps are copied, but the commands they
	 * hold are the same objects.
	 * 
	 * @param p the program that should be copied
	 */
    public Program(Program p) {
        // copies the script
        script = p.script;
        // creates and copies the procedure hashmap
        procedures = new LinkedHashMap<Signature, ArrayList<Command>>();
        // Each signature is copied with its parameter variables. Each command list is a new list,
        // but the Command objects in it are shared with the source program.
        for (Signature pSig : p.procedures.keySet()) {
            ArrayList<Command> commands = p.procedures.get(pSig);
            procedures.put(pSig.copy(), new ArrayList<Command>(commands));
        }
        // creates and copies the heapvariables
        heapVars = new HashMap<String, Integer>(p.heapVars);
        // The level and the anonymous procedure counter are carried over, so a new anonymous
        // procedure does not replace a copied one; the level-1 program keeps its default.
        level = p.level;
        nextAnonymousProcID = p.nextAnonymousProcID;
    }

    /**
	 * Returns the level of this program.
	 * 
	 * @return the level of the program
	 */
    public int getLevel() {
        return level;
    }

    /**
	 * Sets the level of the program.
	 * 
	 * @param level the level of the program
	 */
    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * Gives the script which is used to generate the program.
     * 
     * @return The non-parsed program string.
     */
    public String getScript() {
        return script;
    }

    /**
     * Sets the script.
     * 
     * @param script The script that should be stored for the program.
     */
    public void setScript(String script) {
        this.script = script;
    }

    /**
	 * Adds a command to a procedure, specified by procedure signature.
	 * 
	 * @param sig the signature of the procedure
	 * @param cmd the command to add
	 */
    public void addCommand(Signature sig, Command cmd) {
        // Throws NullPointerException when no procedure is registered under an equal signature,
        // meaning the same name and arity.
        ArrayList<Command> commands = procedures.get(sig);
        commands.add(cmd);
    }

    /**
	 * Adds a command to a procedure by name.
	 * 
	 * @param procName the name of the procedure
	 * @param cmd the command to add
	 */
    public void addCommand(String procName, Command cmd) {
        // A name-only signature has arity 0, so only a parameter-free procedure with this name can
        // match.
        ArrayList<Command> commands = procedures.get(new Signature(procName));
        commands.add(cmd);
    }

    /**
     * Adds an array of commands to the procedure, specified by the procedure
     *
     * @param sig the signature
     * @param cmds the commands to add.
     */
    public void addCommands(Signature sig, Command... cmds) {
        ArrayList<Command> procCommands = procedures.get(sig);
        Collections.addAll(procCommands, cmds);
    }

    /**
	 * Adds a collection of commands to the procedure, specified by procedure
	 * signature.
	 * 
	 * @param sig the signature of the procedure
	 * @param cmds the commands to add to the procedure
	 */
    public void addCommands(Signature sig, Iterable<? extends Command> cmds) {
        ArrayList<Command> procCommands = procedures.get(sig);
        for (Command cmd : cmds) {
            procCommands.add(cmd);
        }
    }

    /**
	 * Returns a single command from the procedure specified by the procedure
	 * signature, and the commands's index.
	 * 
	 * @param sig       the signature of the procedure
	 * @param index     the index
	 * @return the command at that index of the procedure
	 */
    public Command getCommand(Signature sig, int index) {
        // Throws NullPointerException for an unknown signature and IndexOutOfBoundsException for
        // an index outside 0..size-1.
        return procedures.get(sig).get(index);
    }

    /**
	 * Returns the last command of the procedure.
	 * 
	 * @param sig the signature of the procedure
	 * @return the command that is the last command of the procedure
	 */
    public Command getLastCommand(Signature sig) {
        ArrayList<Command> cmds = procedures.get(sig);
        // An empty procedure yields null instead of throwing.
        return (cmds.size() > 0) ? cmds.get(cmds.size() - 1) : null;
    }

    /**
	 * Removes the last command of the procedure and returns it.
	 * 
	 * @param sig the signature of the procedure
	 * @return the command that was the last command of the procedure
	 */
    public Command removeLastCommand(Signature sig) {
        ArrayList<Command> cmds = procedures.get(sig);
        return (cmds.size() > 0) ? cmds.remove(cmds.size() - 1) : null;
    }

    /**
     * Removes the last command of a certain class, returns it.
     * Caution: Does not search for subclasses of the given class.
     *
     * @param sig the signature of the procedure
     * @param clazz the class to search for
     * @return the command that was the last command of the procedure
     */
    public Command removeLastCommand(Signature sig, Class clazz) {
        ArrayList<Command> cmds = procedures.get(sig);
        for (int i = cmds.size() - 1; i >= 0; i--) {
            Command cmd = cmds.get(i);
            // The class must match exactly; subclasses do not count.
            if (cmd.getClass() == clazz) {
                return cmds.remove(i);
            }
        }
        return null;
    }

    /**
	 * Removes the last command of the procedure equal to the given command and returns it.
	 * 
	 * @param sig               the signature of the procedure
	 * @param cmdToRemove       the command to be removed
	 * @return                  the command that was the last command equal to the command to be removed
	 */
    public Command removeLastCommand(Signature sig, Command cmdToRemove) {
        ArrayList<Command> cmds = procedures.get(sig);
        for (int i = cmds.size() - 1; i >= 0; i--) {
            if (cmds.get(i).equals(cmdToRemove)) {
                return cmds.remove(i);
            }
        }
        return null;
    }

    /**
     * Removes the last command of the list equal to the given command
     * and returns it.
     *
     * @param cmds              the list of commands
     * @param cmdToRemove       the command to be removed
     * @return                  the command that was the last command equal to the command to be removed
     */
    public static Command removeLastCommand(ArrayList<Command> cmds, Command cmdToRemove) {
        for (int i = cmds.size() - 1; i >= 0; i--) {
            if (cmds.get(i).equals(cmdToRemove)) {
                return cmds.remove(i);
            }
        }
        return null;
    }

    /**
     * Removes the last command of a certain class, returns it.
     * If a command after it is not of one of the "onlySkippingThese"
     * classes, returns null.
     *
     * @param sig the signature of the procedure
     * @param clazz the class to search for
     * @param onlySkippingThese command classes that may be skipped
     * @return the command that was the last command of the procedure
     */
    public Command removeLastCommand(Signature sig, Class clazz, Class... onlySkippingThese) {
        // Walks back from the end and gives up at the first command that is neither clazz nor a
        // skippable class. For [A, B, C], clazz A and skipping only C: C is skipped, B stops the
        // search, so the result is null.
        ArrayList<Command> cmds = procedures.get(sig);
        for (int i = cmds.size() - 1; i >= 0; i--) {
            Command cmd = cmds.get(i);
            if (cmd.getClass() == clazz) {
                return cmds.remove(i);
            } else if (!ArraysUtil.contains(onlySkippingThese, cmd.getClass())) {
                return null;
            }
        }
        return null;
    }

    /**
	 * Returns the commands of the procedure specified by procedure signature.
	 * 
	 * @param sig the signature of the procedure
	 * @return the commands of the procedure
	 */
    public ArrayList<Command> getCommands(Signature sig) {
        return procedures.get(sig);
    }

    /**
	 * Returns all commands that are in those procedures which are registered in
	 * this program, PLEASE NOTE that this is just a shallow copy of a list, so
	 * the original list is not affected by removing the commands.
	 * 
	 * @return a list copy of all commands.
	 */
    public ArrayList<Command> getCommands() {
        ArrayList<Command> cmds = new ArrayList<Command>();
        for (Signature signature : procedures.keySet()) {
            cmds.addAll(getCommands(signature));
        }
        return cmds;
    }

    /**
     * Like {@link #getCommands(Signature sig)} but returns a
     * copy of the list, containing only the commands of the given class.
     *
     * @param sig   signature of the procedure
     * @param clazz class
     * @return the list copy with commands of the given class
     */
    public ArrayList<Command> getCommands(Signature sig, Class clazz) {
        // removes all those commands which do not match the specified class
        ArrayList<Command> cmds = new ArrayList<Command>(procedures.get(sig));
        // Removes back to front so the indices still to be visited do not shift.
        for (int i = cmds.size() - 1; i >= 0; i--) {
            Command cmd = cmds.get(i);
            if (cmd.getClass() != clazz) {
                cmds.remove(i);
            }
        }
        return cmds;
    }

    /**
	 * Sets the list of commands of the procedure specified by procedure
	 * signature.
	 * 
	 * @param sig the signature of the procedure
	 * @param commands the commands of the procedure
	 */
    public void setCommands(Signature sig, ArrayList<Command> commands) {
        // The given list is stored by reference, so later changes to it change the procedure. If
        // an equal signature is already a key, HashMap keeps that old key object.
        procedures.put(sig, commands);
    }

    /**
	 * Creates an empty procedure that is associated with the given procedure
	 * signature. If there is already a procedure associated to this signature,
	 * then it will be replaced by a new empty one.
     *
     * @param sig   The signature for the created procedure
	 */
    public void createProcedure(Signature sig) {
        // Like setCommands, this keeps an existing equal key object and only replaces its command
        // list.
        procedures.put(sig, new ArrayList<Command>());
    }

    /**
	 * Creates an anonymous procedure containing the (copied) commands, and
	 * returns the Signature of it.
	 * @param commands the list of commands the new procedure consists of.
	 * @return the signature of the created procedure.
	 */
    public Signature createAnonymousProcedure(List<Command> commands) {
        // Names run "!anonymous0", "!anonymous1", ... and never repeat within one program. The "!"
        // prefix makes isInternal() true.
        Signature sig = new Signature("!anonymous" + nextAnonymousProcID);
        nextAnonymousProcID++;
        // The list is copied, so the caller's list stays independent of the procedure.
        procedures.put(sig, new ArrayList<Command>(commands));
        return sig;
    }

    /**
	 * Removes the procedure that is associated with the given procedure
	 * signature.
	 * 
	 * @param sig the signature of the procedure to remove
	 */
    public void removeProcedure(Signature sig) {
        procedures.remove(sig);
    }

    /**
	 * Returns all signatures of procedures that are registered in this
	 * program. PLEASE NOTE: This method returns the real set, NOT a copy,
	 * so if the set gets changed, the program is changed.
	 * 
	 * @return the set of signatures
	 */
    public Set<Signature> getSignatures() {
        // This is the live key view: removing from it removes the procedure as well.
        return procedures.keySet();
    }

    /**
     * Returns all signatures of procedures that are registered in this
     * program and start with the specified string
     *
     * @param nameStartingWith  start string
     * @return                  the set of signatures
     */
    public Set<Signature> getSignatures(String nameStartingWith) {
        // Works on a copy, so removing the non-matching signatures here leaves the program
        // unchanged. The prefix test is case-sensitive.
        Set<Signature> signatures = new LinkedHashSet<Signature>(procedures.keySet());
        Iterator<Signature> iterator = signatures.iterator();
        while (iterator.hasNext()) {
            Signature sig = iterator.next();
            if (!sig.getName().startsWith(nameStartingWith))  {
                iterator.remove();
            }
        }
        return signatures;
    }

    /**
     * Returns all signatures of procedures in a sorted list, main-procedure
     * being the first entry.
     *
     * @return                  the sorted list
     */
    public List<Signature> getSortedSignatureList() {
        LinkedList<Signature> list = new LinkedList<Signature>(procedures.keySet());
        // Removal uses equals, so any "main" with arity 0 is taken out. The others are then sorted
        // by name and arity, and MAIN_PROC is put first even if the program had no main.
        list.remove(MAIN_PROC);
        Collections.sort(list);
        list.add(0, MAIN_PROC);
        return list;
    }

    /**
     * Returns all signatures of procedures in a list. Does not provide an specific order.
     *
     * @return                  the list
     */
    public List<Signature> getSignatureList() {
        return new LinkedList<Signature>(procedures.keySet());
    }

    /**
     * Retrieves a specific signature from the procedure list.
     *
     * @param name      the name of the procedure
     * @param arity     amount of procedure parameters.
     * @param caseInsensitive      if false, name is case-sensitive
     * @return the signature with that name and parameter count, or null if there is none
     */
    public Signature getSignature(String name, int arity, boolean caseInsensitive) {
        // Returns the first match in insertion order. With caseInsensitive, "Go" and "go" of the
        // same arity would both match, and the earlier one wins.
        for (Signature sig : procedures.keySet()) {
            if (caseInsensitive) {
                if (sig.name.equalsIgnoreCase(name) && (sig.arity() == arity)) {
                    return sig;
                }
            } else {
                if (sig.name.equals(name) && (sig.arity() == arity)) {
                    return sig;
                }
            }
        }
        return null;
    }

    /**
	 * Says whether the program contains a procedure with a specific name,
	 * and a certain of parameters.
	 * 
	 * @param name      the name of the procedure
	 * @param arity     the arity (amount of arguments) of the procedure.
	 * @return says if there is a procedure with that name and parameter count
	 */
    public boolean containsSignature(String name, int arity) {
        // Unlike getSignature, this comparison is always case-sensitive.
        for (Signature sig : procedures.keySet()) {
            if (sig.name.equals(name) && (sig.arity() == arity)) {
                return true;
            }
        }
        return false;
    }

    /**
	 * Returns a list with the names of all procedures in this program,
	 * in the order of {@link #getSortedSignatureList()}.
	 * 
	 * @return the list
	 */
    public List<String> getProcedureNames() {
        List<String> result = new ArrayList<String>();
        for (Signature signature : getSortedSignatureList()) {
            result.add(signature.getName());
        }
        return result;
    }

    /**
	 * Returns whether the program contains a procedure with the given name.
	 * 
	 * @param name the name to check
	 * @return true if the program contains a procedure with the given name
	 */
    public boolean containsProcName(String name) {
        for (Signature signature : procedures.keySet()) {
            if (signature.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
	 * Returns an arbitrary Signature object with the given procedure name.
	 * 
	 * @param name the name of the procedure
     * @param caseInsensitive      if false, name is case-sensitive
	 * @return a Signature object with the given procedure name
	 */
    public Signature getSomeSignature(String name, boolean caseInsensitive) {
        for (Signature signature : procedures.keySet()) {
            if (caseInsensitive) {
                if (signature.getName().equalsIgnoreCase(name)) {
                    return signature;
                }
            } else {
                if (signature.getName().equals(name)) {
                    return signature;
                }
            }
        }
        return null;
    }

    /**
	 * Returns the amount of apperances of a command in a specific procedure.
	 * 
	 * @param queryCmd      the command to search for
	 * @param sig           the procedure signature in which to search for
	 * @return the count
	 */
    public int count(Command queryCmd, Signature sig) {
        ArrayList<Command> commands = procedures.get(sig);
        // An unknown signature counts as zero occurrences instead of failing.
        if (commands == null) {
            return 0;
        }
        int n = 0;
        for (Command command : commands) {
            if (Command.equalClass(command, queryCmd)) {
                n++;
            }
        }
        return n;
    }

    /**
	 * Returns the amount of apperances of a command in all procedures of this
	 * program.
	 * 
	 * @param queryCmd the command to search for
	 * @return the count
	 */
    public int count(Command queryCmd) {
        int n = 0;
        for (ArrayList<Command> commands : procedures.values()) {
            for (Command command : commands) {
                if (Command.equalClass(command, queryCmd)) {
                    n++;
                }
            }
        }
        return n;
    }

    /**
	 * Returns the amount of apperances of an exact same command in all
	 * procedures of this program.
	 * 
	 * @param queryCmd      the command to search for
	 * @return the count
	 */
    public int countExact(Command queryCmd) {
        int n = 0;
        for (ArrayList<Command> commands : procedures.values()) {
            for (Command command : commands) {
                if (Command.equalClass(command, queryCmd)) {
                    // For a SeeCommand, the direction and the subject must also be equal by ==.
                    // Every other class counts on the class match alone.
                    if (command.getClass() == SeeCommand.class) {
                        if ((((SeeCommand) command).getDirection() == ((SeeCommand) queryCmd).getDirection()) &&
                                (((SeeCommand) command).getSubject() == ((SeeCommand) queryCmd).getSubject())) {
                            n++;
                        }
                    } else {
                        n++;
                    }
                }
            }
        }
        return n;

    }

    /**
	 * Returns the amount of procedure calls and basic commands in the program.
	 * 
	 * @return the count
	 */
    public int countCalls() {
        int n = 0;
        for (Command command : getCommands()) {
            if (CommandInfo.isProcedureCall(command) || CommandInfo.isBasicCommand(command)) {
                n++;
            }
        }
        return n;
    }

    /**
	 * Returns the amount of procedures defined in this program, excluding
	 * internal procedures.
	 * 
	 * @return the count
	 */
    public int countUserProcedures() {
        int n = 0;
        for (Signature signature : procedures.keySet()) {
            // Excludes main and every "!" procedure, which includes the anonymous ones.
            if (!signature.isInternal()) {
                n++;
            }
        }
        return n;
    }

    /**
	 * Returns the amount of basic commands in the program.
	 * 
	 * @return the count
	 */
    public int countBasicCommands() {
        int n = 0;
        for (Command command : getCommands()) {
            if (CommandInfo.isBasicCommand(command)) {
                n++;
            }
        }
        return n;
    }

    /**
     * Returns the amount of characters that is used in the program,
     * not counting whitespaces and a comment at the start of the script.
     *
     * @return the amount of characters
     */
    public int countCharacters() {
        if (script == null) {
            return 0;
        }
        // Without MULTILINE, "^" anchors only at the very start of the script, so only a leading
        // comment is dropped; later comments are counted. For "# hi\nforward(1)" the result is 10
        // characters.
        String stripped = COMMENT.matcher(script).replaceAll("");
        // Removes spaces, tabs and line breaks anywhere in the script.
        stripped = stripped.replaceAll("\\s", "");
        return stripped.length();
    }

    /**
     * Returns the amount of characters that is used in the program by
     * counting all characters including whitespaces and comments.
     *
     * @return the amount of characters
     */
    public int countTotalCharacters() {
        if (script == null) {
            return 0;
        }
        return script.length();
    }

    /**
	 * Says whether a command is inside the program or not.
	 * 
	 * @param queryCmd  the command to search for
	 * @return                  true if the command is inside the program, otherwise false
	 */
    public boolean contains(Command queryCmd) {
        // Because this uses countExact, see commands must also match in direction and subject.
        return countExact(queryCmd) > 0;
    }

    /**
	 * Checks if a procedure is recursive or not.
	 *
	 * @param sig               the procedure signature to search for
	 * @return                  true if the procedure contains a recursive call, otherwise false
	 */
    public boolean isRecursive(Signature sig) {
        // Only direct self-calls are detected; a calling b calling a is not reported. An unknown
        // signature throws NullPointerException, because getCommands returns null for it.
        for (Command command : getCommands(sig)) {
            if (command instanceof CustomCallCommand) {
                // matches compares names case-sensitively and also requires equal arity.
                if (((CustomCallCommand) command).getSignature().matches(sig)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
	 * Says whether the program contains a recursive procedure or not.
	 * 
	 * @return true if the program contains a recursive procedure, otherwise false
	 */
    public boolean isRecursive() {
        for (Signature signature : procedures.keySet()) {
            if (isRecursive(signature)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a mapping for all heap variables, with the variable name being the
     * key and a stored value being the value.
     *
     * @return the mapping for all heap variables
     */
    public HashMap<String, Integer> getHeapVars() {
        // This is the live map, so changes to it change the program.
        return heapVars;
    }

    /**
     * Creates and registers a new heap variable. The new variable will
     * have a value of 0 !
     *
     * @param varname the variable name
     */
    public void addHeapVariable(String varname) {
        // Stores under the exact spelling given. If the same name differs only in case, a second
        // entry is created, and lookups then return whichever of the two the map yields first.
        heapVars.put(varname, 0);
    }

    /**
	 * Sets the value of a heap variable, specified by variable name.<br>
	 * If the variable is not known as a heap variable yet, it is created
	 * and registered as one.
	 * 
	 * @param varname the name of the heapvariable
	 * @param i the value
	 */
    public void setHeapVar(String varname, Integer i) {
        // Updates an existing entry case-insensitively and keeps its stored spelling; setting "x"
        // updates "X".
        String realName = getHeapVarName(varname);
        if (realName == null) {
            heapVars.put(varname, i);
        } else {
            heapVars.put(realName, i);
        }
        // validation reads the variables from the level-1 copy, so it holds the run's values too
        if (level1Program != null) {
            level1Program.setHeapVar(varname, i);
        }
    }

    /**
	 * Returns the value of a heapvariable.
	 * 
	 * @param varname the name of the heapvariable.<br>
	 * @return the value.
	 */
    public int getHeapVar(String varname) {
        String realName = getHeapVarName(varname);
        if (realName == null) {
            // An unknown variable reads as 0 rather than failing.
            return 0;
        } else {
            return heapVars.get(realName);
        }
    }

    /**
	 * Says whether heap variable with the given name exists or not.;<br>
	 * @param varname the name of the heapvariable to check.<br>
	 * @return true if it exists, false otherwise.
	 */
    public boolean hasHeapVar(String varname) {
        return getHeapVarName(varname) != null;
    }

    /**
	 * Returns the stored name of the heap variable whose name matches the
	 * given one case-insensitively.
	 * 
	 * @param varname the name to look up
	 * @return the stored name, or null if there is no such heap variable
	 */
    public String getHeapVarName(String varname) {
        if ((heapVars == null) || (varname == null)) {
            return null;
        }
        // Linear scan. If several keys differ only in case, the first one in HashMap order is
        // returned.
        for (String var : heapVars.keySet()) {
            if (varname.equalsIgnoreCase(var)) {
                return var;
            }
        }
        return null;
    }

    /**
	 * Creates a string representation of the whole program in its current
	 * state, listing each procedure with its numbered commands.
	 * 
	 * @return the string representation of the whole code
	 */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Signature sig : procedures.keySet()) {
            // Parameters print through ArrayList.toString, e.g. "[]" when there are none.
            sb.append("procedure ").append(sig.getName()).append(" ").append(sig.getParams()).append(" : \n");
            for (int i = 0; i < procedures.get(sig).size(); i++) {
                Command cmd = procedures.get(sig).get(i);
                // Null entries are skipped, but the index still advances, so the numbers stay the
                // list positions.
                if (cmd != null) {
                    Formatter formatter = new Formatter();
                    // format returns the formatter itself, whose text is appended. "%4d" pads the
                    // index to 4 characters ("   3 : ...") and "%n" is the platform line
                    // separator.
                    sb.append(formatter.format("%4d : %s %n", i, cmd.toString()));
                }
            }
        }
        return sb.toString();
    }

	public void setLevel1Program(Program level1Program) {
		this.level1Program = level1Program;
	}

	public Program getLevel1Program() {
		return level1Program;
	}

    /**
     * Identifies a procedure. A signature consists of the name
     * of the procedure and the procedure arity (aka the amount of parameters).
     */
    public static class Signature implements Comparable<Signature> {

        /** procedure name */
        private String name;

        /** parameter list */
        private ArrayList<Variable> params;
        
        /** comment list */
        private transient ArrayList<Comment> comments;

        /** Creates a parameter-free procedure */
        public Signature(String name) {
            this.name = name;
            // Starts with a non-null empty list, so arity() is 0 and iterating the parameters is
            // safe.
            this.params = new ArrayList<Variable>(2);
        }

        /** Creates a procedure with certain parameters*/
        public Signature(String name, ArrayList<Variable> params) {
            this.name = name;
            // The list is stored by reference and may be null; arity() treats null as zero
            // parameters.
            this.params = params;
        }

        /** Creates a procedure with certain parameters and comments*/
        public Signature(String name, ArrayList<Variable> params, ArrayList<Comment> comments) {
            this.name = name;
            this.params = params;
            this.comments = comments;
        }

        /** Unpolymorphic copy constructor*/
        public Signature(Signature sig) {
            name = sig.name;
            // The parameters are copied one by one, and a null list stays null, as equals needs;
            // the comment list is shared with the source signature.
            if (sig.params != null) {
                params = new ArrayList<Variable>(sig.arity());
                for (Variable param : sig.params) {
                    params.add(param.copy());
                }
            }
            comments = sig.comments;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            // equals and hashCode depend on the name, so renaming a signature while it is a map
            // key makes it unreachable in that map.
            this.name = name;
        }

        /**
		 * Says whether this procedure is internal, i.e. its name begins
		 * with a "!" or it is the main procedure.
         */
        public boolean isInternal() {
            // The check is case-sensitive: "Main" does not count as internal.
            return name.startsWith("!") || name.equals("main");
        }

        public int arity() {
            return (params == null) ? 0 : params.size();
        }

        public ArrayList<Variable> getParams() {
            return params;
        }

        public ArrayList<String> getParamNames() {
            ArrayList<String> names = new ArrayList<String>();
            for (Variable param : params) {
                names.add(param.getName());
            }
            return names;
        }

        public void setParams(ArrayList<Variable> params) {
            // equals uses the parameter count, so changing it while the signature is a map key
            // breaks lookup of that key.
            this.params = params;
        }

        /**
         * Parameter names match case-insensitively, and the first match wins.
         */
        public Variable getParam(String name) {
            if ((params == null) || (name == null)) {
                return null;
            }
            for (Variable param : params) {
                if (name.equalsIgnoreCase(param.getName())) {
                    return param;
                }
            }
            return null;
        }

        public boolean hasParam(String name) {
            if ((params == null) || (name == null)) {
                return false;
            }
            for (Variable param : params) {
                if (name.equalsIgnoreCase(param.getName())) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Returns the comment list
         *
         * @return the comment list
         */
        public ArrayList<Comment> getComments() {
            return comments;
        }
        
        /**
         * Sets the comment list
         *
         * @param comments  the comment list
         */
        public void setComments(ArrayList<Comment> comments) {
            this.comments = comments;
        }

        /**
		 * Makes a copy of this signature, using the copy constructor
		 * (which copies the parameter variables).
		 * 
		 * @return the copy of the signature
		 */
        public Signature copy() {
            return new Signature(this);
        }

        /**
         * If the given variable is a parameter, retrieve the variable reference
         * from the signature. If not, try to retrieve it from the main procedure.
         *
         * @param var   the variable to retrieve
         * @return      the retrieved variable
         */
        public Variable getVariable(Variable var) {
            for (Variable v : params) {
                if (v.equals(var)) {
                    return v;
                }
            }
            // The test is by identity, so a copied main signature still falls back to the shared
            // MAIN_PROC. The recursion stops there.
            if (this != MAIN_PROC) {
                return MAIN_PROC.getVariable(var);
            }
            return null;
        }

        /**
		 * Compares two Signature objects according to their procedure names,
		 * and if they are the same, then by their procedure arity.
		 */
        @Override
        public int compareTo(Signature otherSig) {
            // A null name, or a null other signature, compares as equal.
            if ((name != null) && (otherSig != null)) {
                int nameCmp = name.compareTo(otherSig.getName());
                if (nameCmp != 0) {
                    return nameCmp;
                }
                // signum reduces the arity difference to -1, 0 or 1; comparing 3 parameters with 1
                // gives 1.
                return (int) Math.signum(params.size() - otherSig.params.size());
            }
            return 0;
        }

        /**
         * Says whether two signatures have the same name and arity
         */
        public boolean matches(Signature sig) {
            // Names compare case-sensitively, and arity() copes with null parameter lists.
            return name.equals(sig.getName()) && (this.arity() == sig.arity());
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Signature)) return false;

            Signature signature = (Signature) o;

            if (name != null ? !name.equals(signature.name) : signature.name != null) return false;
            
            // if one parameter list is null, the signatures are only equal when both are null
            if (params == null || signature.params == null) {
            	// Exactly one null list means not equal; both null means equal.
            	if ((params == null) ^ (signature.params == null)) {
            		return false;
            	} else {
            		return true;
            	}
            }
            
            // Only the parameter count matters, so f(a) equals f(b). Parameter names play no part
            // in map lookups.
            return params.size() == signature.params.size();
        }

        @Override
        public int hashCode() {
            // The hash depends on the name alone. That agrees with equals, since equal signatures
            // have equal names; signatures that differ only in arity share a hash.
            int result = name != null ? name.hashCode() : 0;
            result = 29 * result;
            return result;
        }

        @Override
        public String toString() {
            // Prints the name followed by the parameters in parentheses, separated by ", ".
            return ListStrings.toString(new ListStrings.Transformer<Variable>() {
                @Override
                public String transform(Variable variable) {
                    return variable.toString();
                }
            }, params, name + "(", ")", ", ");
        }

        public String toConcreteString() {
			// Same layout as toString, but each parameter is rendered by toConcreteString.
			return ListStrings.toString(new ListStrings.Transformer<Variable>() {
                @Override
                public String transform(Variable variable) {
                    return variable.toConcreteString();
                }
            }, params, name + "(", ")", ", ");
		}

    }

}
