/* Stand-in for a JavaScript object handed to a native method (React Native's ReadableMap), read from JSON text: the
 * console turns a {json} argument into one. */
package standin;

import com.facebook.react.bridge.ReadableMap;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class JsonReadableMap implements ReadableMap {
    private final JsonObject object;

    public JsonReadableMap(String json) {
        object = JsonParser.parseString(json).getAsJsonObject();
    }

    @Override
    public boolean hasKey(String name) {
        return object.has(name);
    }

    @Override
    public String getString(String name) {
        JsonElement value = object.get(name);
        // A number or boolean comes back as its text here; React Native's map throws when the
        // value is not a string.
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    @Override
    public String toString() {
        return object.toString();
    }
}
