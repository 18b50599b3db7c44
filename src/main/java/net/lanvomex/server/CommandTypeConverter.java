/*
 * Carries the concrete class of a Command or Result through JSON as a two-element array of class
 * name and body. Deserializing loads the named class, checks that it is a Command that fits the
 * requested type, and then lets Gson fill that class.
 */
package net.lanvomex.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Writes each command as a two-element array, for example ["net.lanvomex.server.ExecCommand",
 * {"script": "...", "options": {...}}]. Reading expects the same shape back.
 */
public class CommandTypeConverter implements
        JsonSerializer<Command>, JsonDeserializer<Command>{
    @Override
    public JsonElement serialize(final Command command, final Type type,
                                 final JsonSerializationContext jsonSerializationContext){
        JsonElement typeElement =
                new JsonPrimitive(command.getClass().getCanonicalName());
        // context.serialize uses the runtime class, which has no adapter of its own, so the body
        // is written field by field instead of calling back into this method.
        JsonElement element =
                jsonSerializationContext.serialize(command);
        JsonArray array = new JsonArray();
        array.add(typeElement);
        array.add(element);
        return array;
    }

    @Override
    public Command deserialize(final JsonElement jsonElement, final Type type,
                               final JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
        // Input that is not an array, or has fewer than two elements, fails here with Gson's or
        // the list's own exception.
        JsonArray array = jsonElement.getAsJsonArray();
        JsonElement typeElement = array.get(0);
        JsonElement element = array.get(1);

        try {
            String te = typeElement.getAsString();
            Class cls = Class.forName(te, false,
                    CommandTypeConverter.class.getClassLoader());
            // For example, when reading Result.class, an ExecResult name passes both tests, but a
            // QuitCommand name fails the second because QuitCommand does not implement Result.
            if (!Command.class.isAssignableFrom(cls)
                    || (type instanceof Class
                        && !((Class<?>) type).isAssignableFrom(cls))) {
                throw new JsonParseException("illegal Command json blob");
            }
            return jsonDeserializationContext.deserialize(element, cls);
        } catch (ClassNotFoundException cnfe){
            throw new JsonParseException("illegal Command json blob");
        }
    }
}
