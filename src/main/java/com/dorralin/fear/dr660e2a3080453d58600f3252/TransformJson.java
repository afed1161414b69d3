/*
 * Wraps one parsed JSON transform description and reads its fields on demand. Name, transform type
 * and parents sit at the top level. Other settings sit under a params object, whose optional
 * arguments object holds per-transform arguments. Nothing is cached, so each getter walks the JSON
 * again, and getters without a default assume the value is present.
 */
package com.dorralin.fear.dr660e2a3080453d58600f3252;

import com.dorralin.common.dr660e2a3080453d58600f3252.time.DRTimeUnit;
import com.dorralin.fear.dr660e2a3080453d58600f3252.tuples.Tuples;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TransformJson {

    private final JsonObject transformJson;

    private TransformJson(JsonObject transformJson) {
        this.transformJson = transformJson;
    }

    /**
     * The text must hold a JSON object at the top level, otherwise getAsJsonObject throws.
     */
    public static TransformJson parseString(String json) {
        return new TransformJson(new JsonParser().parse(json).getAsJsonObject());
    }

    private JsonObject getParams() {
        return transformJson.getAsJsonObject("params");
    }

    /**
     * Returns null when params has no arguments object or the argument is not set. The getters
     * without a default then fail with a NullPointerException.
     */
    private JsonElement getArgument(String argument) {
        JsonObject params = getParams();
        if (params.has("arguments")) {
            return params.getAsJsonObject("arguments").get(argument);
        }
        return null;
    }

    private JsonElement getParam(String param) {
        return getParams().get(param);
    }

    public String getName() {
        return transformJson.get("name").getAsString();
    }

    public String getTypeName() {
        return transformJson.get("transform").getAsString();
    }

    public FeatureTransformType getType() {
        return FeatureTransformType.getEnum((transformJson.get("transform").getAsString()));
    }

    public String[] getParents() {
        JsonArray parentsJson = transformJson.get("parents").getAsJsonArray();
        String[] parents = new String[parentsJson.size()];
        for (int i = 0; i < parentsJson.size(); i++) {
            parents[i] = parentsJson.get(i).getAsString();
        }
        return parents;
    }

    public int getWindowSize() {
        return getArgumentAsInt("window");
    }

    /**
     * Unlike getArgument, this assumes an arguments object exists. The map is new, but its values
     * are the raw JsonElements.
     */
    public Map<String, Object> getArguments() {
        Map<String, Object> result = new HashMap<>();
        Map<String, JsonElement> map = getParams().getAsJsonObject("arguments").asMap();
        for (String key : map.keySet()) {
            result.put(key, map.get(key));
        }
        return result;
    }

    public String getMethod() {
        // Upper-cased so callers can match upper-case names whatever case the JSON used.
        return getArgumentAsString("method").toUpperCase();
    }

    public boolean hasArgument(String argument) {
        // A JSON null counts as absent, the same as a missing key.
        JsonElement result = getArgument(argument);
        return !isNullOrNotExist(result);
    }

    public boolean hasNotEmptyArrayArgument(String argument) {
        JsonElement result = getArgument(argument);
        // A present value must be a JSON array, or getAsJsonArray throws.
        return !isNullOrNotExist(result) && !result.getAsJsonArray().isEmpty();
    }

    private boolean isNullOrNotExist(JsonElement result) {
        return result == null || result.isJsonNull();
    }

    public String getArgumentAsString(String argument) {
        return getArgument(argument).getAsString();
    }

    public int getArgumentAsInt(String argument) {
        return getArgument(argument).getAsInt();
    }

    public boolean getArgumentAsBoolean(String argument, boolean defaultValue) {
        JsonElement result = getArgument(argument);
        return isNullOrNotExist(result) ? defaultValue : result.getAsBoolean();
    }

    public String getArgumentAsString(String argument, String defaultValue) {
        JsonElement result = getArgument(argument);
        return isNullOrNotExist(result) ? defaultValue : result.getAsString();
    }

    public Tuples.TimeDelta getArgumentAsTimeStep(String argument) {
        // Expects an array [count, unit]: for example, [3, u] becomes TimeDelta(3,
        // DRTimeUnit.getEnum(u)). Any elements after the second are ignored.
        JsonArray array = getArgument(argument).getAsJsonArray();
        return new Tuples.TimeDelta(array.get(0).getAsInt(), DRTimeUnit.getEnum(array.get(1).getAsString()));
    }

    public double getArgumentAsDouble(String argument) {
        return getArgument(argument).getAsDouble();
    }

    public Set<Double> getArgumentAsDoubleSet(String argument) {
        // Duplicates collapse and order is lost, so [1, 1, 2.5] gives {1.0, 2.5}.
        JsonArray argumentJson = getArgument(argument).getAsJsonArray();
        Set<Double> result = new HashSet<>();
        for(JsonElement jsonElement : argumentJson) {
            result.add(jsonElement.getAsDouble());
        }
        return result;
    }

    public boolean getParamAsBoolean(String argument, boolean defaultValue) {
        // Reads params directly rather than arguments, with the same null-or-absent default rule.
        JsonElement result = getParam(argument);
        return isNullOrNotExist(result) ? defaultValue : result.getAsBoolean();
    }

    public String getParamAsString(String param) {
        return getParam(param).getAsString();
    }

    public char getParamAsChar(String param) {
        // Takes only the first character, and an empty string makes charAt throw.
        return getParam(param).getAsString().charAt(0);
    }

    public double getParamAsDouble(String param) {
        return getParam(param).getAsDouble();
    }

    @Override
    public String toString() {
        return transformJson.toString();
    }

    /**
     * Returns null, not an empty list, when the argument is absent, JSON null or not an array.
     * Each element must itself be an array whose second item is the number kept: [["a", 0.5],
     * ["b", 2]] gives [0.5, 2.0].
     */
    public List<Double> getArgumentAsDoubleList(String argument) {
        List<Double> result = null;
        if (hasArgument(argument) && getArgument(argument).isJsonArray()) {
            JsonArray argumentJson = getArgument(argument).getAsJsonArray();
            result = new ArrayList<>();
            for(JsonElement jsonElement : argumentJson) {
                jsonElement.getAsJsonArray().get(1);
                result.add(jsonElement.getAsJsonArray().get(1).getAsDouble());
            }
        }
        return result;
    }
}
