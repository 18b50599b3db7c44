package net.lanvomex.server;

import java.util.Map;

/**
 * A command known by its name (GetMap, FormatScript, TranslateScript, ExportScript, RILScript,
 * ClearCache, SetCache, ServerInfo) with its arguments as text.
 */
public class DefaultCommand implements Command {
    String name;
    /**
     * The server reads this field directly; it is left out of the JSON when null.
     */
    Map<String, String> arguments;

    public DefaultCommand() {
    }

    public DefaultCommand(String name, Map<String, String> arguments) {
        this.name = name;
        this.arguments = arguments;
    }

    public String getName() {
        return name;
    }

    public Map<String, String> getArguments() {
        return arguments;
    }

    @Override
    public Type getType() {
        return Type.DEFAULT;
    }

    @Override
    public String toString() {
        return name;
    }
}
