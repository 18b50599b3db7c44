/*
 * Static registry of the script language's built-in words: it groups names into atoms, action and
 * sensor keywords, and flow keywords, and maps each name to an argument count, a default argument
 * snippet and a prototype command instance. Lookups go through arity, defaultArgs and isKeyword,
 * which fall back to -1, an empty string or false for unknown names. The JSON builders combine
 * these lists with the ResourceManager's per-language names and return text with one object per
 * supported language.
 */
package net.lanvomex.script.command;

import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.Set;

import net.lanvomex.Controller;
import net.lanvomex.ResourceManager;
import net.lanvomex.script.compile.Variables;
import net.lanvomex.script.expression.And;
import net.lanvomex.script.expression.False;
import net.lanvomex.script.expression.Not;
import net.lanvomex.script.expression.Or;
import net.lanvomex.script.expression.True;
import net.lanvomex.util.ListStrings;
import net.lanvomex.util.collection.ArraysUtil;

public class CommandInfo {

    /**
     * Literal boolean words, kept apart so createJsonSyntax can emit them under "atoms".
     */
    public static String[] atoms = {"True", "False"};
    /**
     * Action and sensor words in the order createJsonSyntax emits them; the same order drives the
     * parallel keywordsArgs array, so reordering here changes both lists together.
     */
    public static String[] keywords = {
        "MoveForward", "MoveBackward", "RotateRight", "RotateLeft",
        "MoveNorth", "MoveSouth", "MoveEast", "MoveWest", "GoTo",
        "LeftIsObstacle", "FrontIsObstacle", "RightIsObstacle",
        "LeftIsClear", "FrontIsClear", "RightIsClear",
        "LeftIsBlack", "FrontIsBlack", "RightIsBlack",
        "LeftIsWhite", "FrontIsWhite", "RightIsWhite",
        "LeftIsBeacon", "FrontIsBeacon", "RightIsBeacon",
        "PaintWhite", "PaintBlack", "StopPainting",
        "GripperGet", "GripperPut", "GripperEat",
        "RandomBool", "ShowInt"
    };
    /**
     * Control-flow words for the syntax JSON. The Var-prefixed entries have arities but no
     * prototype, and Procedure has no prototype either, so prototypes.get returns null for them.
     */
    public static String[] flowKeywords = {
        "If", "Else", "Procedure",
        "Repeat", "RepeatWhile",
        "Return", "Break", "End",
        "VarAnd", "VarOr", "VarNot"
    };
    /**
     * Number of arguments each word takes, looked up through arity(); words absent from this map,
     * such as a user procedure name, get -1. It is filled by an instance initializer of an
     * anonymous HashMap subclass when the class loads.
     */
    public static final HashMap<String, Integer> arities = new HashMap<String, Integer>() {

        {
            put("If", 1);
            put("Else", 0);
            put("Procedure", 0);
            put("Repeat", 1);
            put("RepeatWhile", 1);
            put("Return", 0);
            put("Break", 0);
            put("End", 0);

            put("And", 0);
            put("Or", 0);
            put("Not", 0);
            put("VarAnd", 0);
            put("VarOr", 0);
            put("VarNot", 0);

            put("True", 0);
            put("False", 0);
            put("RandomBool", 0);

            put("MoveForward", 1); // 1 opzionale
            put("MoveBackward", 1); // 1 opzionale
            put("RotateRight", 1); // 1 opzionale
            put("RotateLeft", 1); // 1 opzionale
            put("MoveNorth", 1); // 1 opzionale
            put("MoveSouth", 1); // 1 opzionale
            put("MoveEast", 1); // 1 opzionale
            put("MoveWest", 1); // 1 opzionale
            // GoTo is the only word taking two arguments.
            put("GoTo", 2);

            put("LeftIsObstacle", 0);
            put("FrontIsObstacle", 0);
            put("RightIsObstacle", 0);

            put("LeftIsClear", 0);
            put("FrontIsClear", 0);
            put("RightIsClear", 0);

            put("LeftIsBlack", 0);
            put("FrontIsBlack", 0);
            put("RightIsBlack", 0);

            put("LeftIsWhite", 0);
            put("FrontIsWhite", 0);
            put("RightIsWhite", 0);

            put("LeftIsBeacon", 0);
            put("FrontIsBeacon", 0);
            put("RightIsBeacon", 0);

            put("PaintWhite", 0);
            put("PaintBlack", 0);
            put("StopPainting", 0);

            put("GripperGet", 0);
            put("GripperPut", 0);
            put("GripperEat", 0);

            put("ShowInt", 1);

        }
    };
    /**
     * Text placed after a word as its default arguments, e.g. Repeat gets "(3){" and If gets
     * "(){"; it is read through defaultArgs(), which returns "" for missing entries such as GoTo.
     */
    public static final HashMap<String, String> defaultArgs = new HashMap<String, String>() {

        {
            put("If", "(){");
            put("Else", "{");
            put("Procedure", "");
            put("Repeat", "(3){");
            put("RepeatWhile", "(){");
            put("Return", "");
            put("Break", "");
            put("End", "");

            put("And", "");
            put("Or", "");
            put("Not", "");
            put("VarAnd", "");
            put("VarOr", "");
            put("VarNot", "");

            put("True", "");
            put("False", "");
            put("RandomBool", "");

            put("MoveForward", ""); // 1 opzionale
            put("MoveBackward", ""); // 1 opzionale
            put("RotateRight", ""); // 1 opzionale
            put("RotateLeft", ""); // 1 opzionale
            put("MoveNorth", ""); // 1 opzionale
            put("MoveSouth", ""); // 1 opzionale
            put("MoveEast", ""); // 1 opzionale
            put("MoveWest", ""); // 1 opzionale

            put("LeftIsObstacle", "");
            put("FrontIsObstacle", "");
            put("RightIsObstacle", "");

            put("LeftIsClear", "");
            put("FrontIsClear", "");
            put("RightIsClear", "");

            put("LeftIsBlack", "");
            put("FrontIsBlack", "");
            put("RightIsBlack", "");

            put("LeftIsWhite", "");
            put("FrontIsWhite", "");
            put("RightIsWhite", "");

            put("LeftIsBeacon", "");
            put("FrontIsBeacon", "");
            put("RightIsBeacon", "");

            put("PaintWhite", "");
            put("PaintBlack", "");
            put("StopPainting", "");

            put("GripperGet", "");
            put("GripperPut", "");
            put("GripperEat", "");

            put("ShowInt", "");

        }
    };
    /**
     * All entries are built with -1 as the first constructor argument and with null links or
     * values; for the command classes shown, that -1 is the line number, so hasValidLineNumber is
     * false. Each instance is created once and shared through this static map.
     */
    public static final HashMap<String, Command> prototypes = new HashMap<String, Command>() {

        {

            put("If", new BeginIfCommand(-1, null));
            put("Else", new BeginElseCommand(-1, null));
            put("Repeat", new BeginRepeatCommand(-1, -1, null));
            put("RepeatWhile", new BeginRepeatWhileCommand(-1, null));
            put("Return", new ReturnCommand(-1, false));
            put("Break", new BreakCommand(-1, null));
            put("End", new EndCommand(-1));
            
            put("And", new And(-1, null));
            put("Or", new Or(-1, null));
            put("Not", new Not(-1, null));

            put("True", new True(-1, null));
            put("False", new False(-1, null));
            put("RandomBool", new FlipCoin(-1, null));

            put("MoveForward", new MoveForwardCommand(-1, null)); // 1 opzionale
            put("MoveBackward", new MoveBackwardCommand(-1, null)); // 1 opzionale
            put("RotateRight", new RotateRightCommand(-1)); // 1 opzionale
            put("RotateLeft", new RotateLeftCommand(-1)); // 1 opzionale
            // The compass moves get a direction and a step variable made by Variables.iVar(null,
            // 1), while the MoveForward and MoveBackward prototypes get null for their argument.
            put("MoveNorth", new MoveCompassCommand(-1, null, MoveCompassCommand.Direction.north, Variables.iVar(null, 1))); // 1 opzionale
            put("MoveSouth", new MoveCompassCommand(-1, null, MoveCompassCommand.Direction.south, Variables.iVar(null, 1))); // 1 opzionale
            put("MoveEast", new MoveCompassCommand(-1, null, MoveCompassCommand.Direction.east, Variables.iVar(null, 1))); // 1 opzionale
            put("MoveWest", new MoveCompassCommand(-1, null, MoveCompassCommand.Direction.west, Variables.iVar(null, 1))); // 1 opzionale

            put("GoTo", new GotoCommand(-1, null));

            // The fifteen sensor words map to SeeCommand, each with one of three directions and
            // one of five subjects.
            put("LeftIsObstacle", new SeeCommand(-1, SeeCommand.Direction.left, SeeCommand.Subject.obstacle));
            put("FrontIsObstacle", new SeeCommand(-1, SeeCommand.Direction.front, SeeCommand.Subject.obstacle));
            put("RightIsObstacle", new SeeCommand(-1, SeeCommand.Direction.right, SeeCommand.Subject.obstacle));

            put("LeftIsClear", new SeeCommand(-1, SeeCommand.Direction.left, SeeCommand.Subject.clear));
            put("FrontIsClear", new SeeCommand(-1, SeeCommand.Direction.front, SeeCommand.Subject.clear));
            put("RightIsClear", new SeeCommand(-1, SeeCommand.Direction.right, SeeCommand.Subject.clear));

            put("LeftIsBlack", new SeeCommand(-1, SeeCommand.Direction.left, SeeCommand.Subject.black));
            put("FrontIsBlack", new SeeCommand(-1, SeeCommand.Direction.front, SeeCommand.Subject.black));
            put("RightIsBlack", new SeeCommand(-1, SeeCommand.Direction.right, SeeCommand.Subject.black));

            put("LeftIsWhite", new SeeCommand(-1, SeeCommand.Direction.left, SeeCommand.Subject.white));
            put("FrontIsWhite", new SeeCommand(-1, SeeCommand.Direction.front, SeeCommand.Subject.white));
            put("RightIsWhite", new SeeCommand(-1, SeeCommand.Direction.right, SeeCommand.Subject.white));

            put("LeftIsBeacon", new SeeCommand(-1, SeeCommand.Direction.left, SeeCommand.Subject.beacon));
            put("FrontIsBeacon", new SeeCommand(-1, SeeCommand.Direction.front, SeeCommand.Subject.beacon));
            put("RightIsBeacon", new SeeCommand(-1, SeeCommand.Direction.right, SeeCommand.Subject.beacon));

            put("PaintWhite", new PaintWhite(-1));
            put("PaintBlack", new PaintBlack(-1));
            put("StopPainting", new StopPaint(-1));

            put("GripperGet", new GripperGetCommand(-1));
            put("GripperPut", new GripperPutCommand(-1));
            put("GripperEat", new GripperEatCommand(-1));

            put("ShowInt", new ShowIntCommand(-1));

        }
    };

    /**
     * Unboxes the stored count; unknown keys give -1 rather than throwing, e.g. arity("GoTo") is 2
     * and arity("Foo") is -1.
     */
    public static int arity(String key)
    {
        Integer a = arities.get(key);
        return (a == null) ? -1 : a;
    }

    /**
     * Never returns null: a missing entry becomes the empty string, so callers can append the
     * result directly.
     */
    public static String defaultArgs(String key)
    {
        String a = defaultArgs.get(key);
        return (a == null) ? "" : a;
    }

    /**
     * True when the name is a key in arities or appears in either word array; the HashMap lookup
     * is exact and case-sensitive.
     */
    public static boolean isKeyword(String name)
    {
        return arities.containsKey(name)
                || ArraysUtil.contains(flowKeywords, name)
                || ArraysUtil.contains(atoms, name);
    }

    /**
     * Only CustomCallCommand counts as a call to a user-defined procedure.
     */
    public static boolean isProcedureCall(Command cmd)
    {
        return cmd instanceof CustomCallCommand;
    }

    /**
     * Instance-of test against the robot action and sensor classes; ShowIntCommand, the flow
     * commands and CustomCallCommand are not in the list, so they return false, as does null.
     */
    public static boolean isBasicCommand(Command cmd)
    {
        return (cmd instanceof FlipCoin
                || cmd instanceof GripperEatCommand
                || cmd instanceof GripperGetCommand
                || cmd instanceof GripperPutCommand
                || cmd instanceof MoveBackwardCommand
                || cmd instanceof MoveCompassCommand
                || cmd instanceof MoveForwardCommand
                || cmd instanceof PaintBlack
                || cmd instanceof PaintWhite
                || cmd instanceof RotateLeftCommand
                || cmd instanceof RotateRightCommand
                || cmd instanceof SeeCommand
                || cmd instanceof StopPaint
                || cmd instanceof GotoCommand);
    }

    /**
     * Builds a JSON-like object of every RLD resource bundle: for each supported language the
     * result holds 'lang':{'key':'value',...}, with entries joined by a comma, languages joined by
     * a comma and newline, and single quotes throughout.
     */
    public static String createJsonRLD()
    {
        // Resources are read from the controller's singleton at call time, so the output reflects
        // the languages the manager reports when called.
        final ResourceManager rm = Controller.getInstance().getResourceManager();
        Set<String> supportedRLDLanguages = rm.getSupportedRLDLanguages();

        StringBuilder json = new StringBuilder("{");
        // Tutte di seguito (lingue, comandi, nomi dei comandi).
        // Apici singoli al posto dei doppi apici.
        json.append(ListStrings.toString(new ListStrings.Transformer() {
            @Override
            public String transform(Object o)
            {
                final String lang = (String) o;
                final ResourceBundle rld = rm.getRLD(lang);
                String vals = ListStrings.toString(new ListStrings.Transformer() {
                    @Override
                    public String transform(Object o)
                    {
                        String cmdKey = (String) o;
                        // Looks up each key's translated name in the bundle; key order follows the
                        // bundle's keySet iteration, which a ResourceBundle does not fix.
                        String cmdVal = rld.getString(cmdKey);
                        return "'" + cmdKey + "':'" + cmdVal + "'";
                    }
                }, rld.keySet().toArray(), "{", "}", ",");
                return "'" + lang + "':" + vals;
            }
        }, supportedRLDLanguages.toArray(), "", "", ",\n"));
        json.append("}");
        return json.toString();
    }

    /**
     * Wraps createJsonSyntax(lang) for each supported language in one object keyed by the language
     * in double quotes, with languages separated by a comma and newline.
     */
    public static String createJsonSyntax()
    {
        final ResourceManager rm = Controller.getInstance().getResourceManager();
        StringBuilder json = new StringBuilder("{");
        // Sulle lingue
        json.append(ListStrings.toString(new ListStrings.Transformer() {
            @Override
            public String transform(Object o)
            {
                final String lang = (String) o;
                return "\"" + lang + "\":" + createJsonSyntax(lang);
            }
        }, rm.getSupportedRLDLanguages().toArray(), "", "", ",\n"));
        json.append("}");
        return json.toString();
    }

    /**
     * Produces one language's syntax object with five arrays: atoms, keywords and flowKeywords as
     * that language's command names from rm.getCommandName, and keywordsArgs and flowKeywordsArgs
     * as default argument snippets in the same index order.
     */
    public static String createJsonSyntax(String lang)
    {
        final ResourceManager rm = Controller.getInstance().getResourceManager();
        // Separator after each array; it is empty, so the object is emitted on a single line.
        final String NL = "";
        StringBuilder json = new StringBuilder("{");
        json.append("\"atoms\":");
        // The prefix, suffix and joiner of quote and bracket pieces turn names a and b into
        // ["a","b"].
        json.append(ListStrings.toString(new ListStrings.Transformer() {
            @Override
            public String transform(Object o)
            {
                String keyword = (String) o;
                return rm.getCommandName(keyword, lang);
            }
        }, atoms, "[\"", "\"]", "\",\"")).append(",").append(NL);
        json.append("\"keywords\":");
        json.append(ListStrings.toString(new ListStrings.Transformer() {
            @Override
            public String transform(Object o)
            {
                String keyword = (String) o;
                return rm.getCommandName(keyword, lang);
            }
        }, keywords, "[\"", "\"]", "\",\"")).append(",").append(NL);
        // Snippets are language-independent and come from defaultArgs, with index i matching
        // keywords[i]; every keyword has an empty snippet or none, so this array is all empty
        // strings.
        json.append("\"keywordsArgs\":");
        json.append(ListStrings.toString(new ListStrings.Transformer() {
            @Override
            public String transform(Object o)
            {
                String keyword = (String) o;
                return defaultArgs(keyword);
            }
        }, keywords, "[\"", "\"]", "\",\"")).append(",").append(NL);
        json.append("\"flowKeywords\":");
        json.append(ListStrings.toString(new ListStrings.Transformer() {
            @Override
            public String transform(Object o)
            {
                String keyword = (String) o;
                return rm.getCommandName(keyword, lang);
            }
        }, flowKeywords, "[\"", "\"]", "\",\"")).append(",").append(NL);
        // Here the snippets differ: If gives "(){", Else "{", Repeat "(3){", RepeatWhile "(){",
        // and the rest "".
        json.append("\"flowKeywordsArgs\":");
        json.append(ListStrings.toString(new ListStrings.Transformer() {
            @Override
            public String transform(Object o)
            {
                String keyword = (String) o;
                return defaultArgs(keyword);
            }
        }, flowKeywords, "[\"", "\"]", "\",\"")).append("");
        json.append("}");
        return json.toString();
    }
}
