/*
 * Wraps Gson for building, reading and converting JSON trees: parsing from strings and streams,
 * converting to and from org.json objects, copying and merging objects, and typed per-key getters
 * and setters. Failures are caught and logged, and each method returns null, an empty value or the
 * caller's default instead of throwing. Every typed getter goes through getJsonElementForKey and
 * then coerces the primitive it finds.
 */
package com.zenvira.library.helpers;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;
import com.zenvira.library.Log;
import com.zenvira.library.utils.Utils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class GsonHelper {
    public static final String TAG = "GsonHelper";

    public static JsonArray arrayFromString(String value) {

        try {
            // Malformed text or a top level that is not an array is logged and yields null.
            Gson gson = new GsonBuilder().create();
            return gson.fromJson(value, JsonArray.class);
        } catch (Exception e) {
            Log.e(TAG, "Failed to parse json string: " + e.getMessage());
        }

        return null;
    }

    public static void clear(JsonObject object) {

        if(object == null)
            return;

        Iterator<String> iterator = object.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            // Removing through the key-set iterator removes each member from the object itself, so
            // the instance callers hold is left empty.
            iterator.remove();
        }
    }

    public static boolean containsKey(JsonObject object, String key) {
        if(object == null)
            return false;

        return object.has(key);
    }

    public static JSONObject convertGsonObject(JsonObject obj) {

        try {
            Gson gson = new GsonBuilder().create();
            // Round-trips through JSON text, and on any failure an empty JSONObject is returned,
            // never null.
            String contents = gson.toJson(obj);
            return new JSONObject(contents);
        } catch (Exception e) {
            Log.e(TAG, "Failed to convert gson to JSONObject: " + e.getMessage());
        }

        return new JSONObject();
    }

    public static JsonObject convertJSONObject(JSONObject obj) {

        JsonObject result = new JsonObject();
        if(obj != null) {

            Iterator<String> iterator = obj.keys();
            JsonParser parser = new JsonParser();
            while (iterator.hasNext()) {

                // Each key has its own try, so a value that fails to convert is logged and left
                // out while the remaining keys are still copied.
                try {
                    String key = iterator.next();
                    Object value = obj.get(key);
                    if (value != null) {

                        JsonElement node;
                        // Strings are wrapped directly so text such as "123" or "{...}" stays a
                        // string instead of being parsed as JSON.
                        if(value instanceof String) {
                            String stringValue = (String) value;
                            node = new JsonPrimitive(stringValue);
                        } else {
                            // Numbers, booleans, nested JSONObject or JSONArray values and
                            // JSONObject.NULL are turned back into JSON text and parsed leniently;
                            // for example Integer 5 becomes "5" and then the number 5, and
                            // JSONObject.NULL becomes "null" and then a JSON null element.
                            String stringValue = value.toString();
                            JsonReader reader = new JsonReader(new StringReader(stringValue.trim()));
                            reader.setLenient(true);
                            node = parser.parse(reader);
                            Utils.tryCloseHandle(reader);
                        }

                        if(node != null) {
                            result.add(key, node);
                        }
                    }

                } catch (Exception e) {
                    Log.e(TAG, "Failed to copy value: " + e.getMessage());
                }
            }
        }

        return result;
    }

    public static void copy(JsonObject source, JsonObject destination) {

        if(source != null && destination != null) {
            for(Map.Entry<String, JsonElement> entry : source.entrySet()) {
                // Deep copies keep later edits to the destination from changing the source, and a
                // key already in the destination is replaced.
                destination.add(entry.getKey(), entry.getValue().deepCopy());
            }
        }
    }

    public static JsonObject fromStream(InputStream stream) {

        JsonObject result = null;
        JsonReader reader = null;
        try {
            Gson gson = new GsonBuilder().create();
            reader = gson.newJsonReader(new InputStreamReader(stream));
            result = gson.fromJson(reader, JsonObject.class);
        } catch (Exception e) {
            Log.e(TAG, "Failed to read json from stream: " + e.getMessage());
        }

        // Runs on both the success and failure paths, and closing the reader also closes the
        // stream passed in.
        Utils.tryCloseHandle(reader);
        return result;
    }

    public static JsonObject fromString(String value) {

        try {
            Gson gson = new GsonBuilder().create();
            return gson.fromJson(value, JsonObject.class);
        } catch (Exception e) {
            Log.e(TAG, "Failed to parse json string: " + e.getMessage());
        }

        return null;
    }

    public static Object getAsObject(JsonElement element) {

        if(element == null) {
            return "";
        }

        try {
            if(element.isJsonPrimitive()) {

                JsonPrimitive primitive = element.getAsJsonPrimitive();
                if(primitive.isBoolean()) {
                    return primitive.getAsBoolean();
                } else if(primitive.isNumber()) {
                    return primitive.getAsNumber();
                } else {
                    return primitive.getAsString();
                }

            } else if(element.isJsonObject()) {
                // Nested objects come back as their compact JSON text, not as a map.
                return toString(element.getAsJsonObject());
            }

        } catch (Exception e) {
            Log.e(TAG, "Failed to convert element to string: " + e.getMessage());
        }

        // Arrays, JSON null and conversion failures all end here, so they look the same as a
        // missing element.
        return "";
    }

    public static boolean getBoolForKey(JsonObject object, String key, boolean defaultValue) {

        JsonElement element = getJsonElementForKey(object, key);
        // A key holding JSON null, an object or an array is not a primitive, so the default is
        // returned.
        if(element != null && element.isJsonPrimitive()) {

            try {
                boolean value;
                JsonPrimitive primitive = element.getAsJsonPrimitive();
                if(!primitive.isJsonNull()) {

                    if(primitive.isBoolean()) {
                        value = primitive.getAsBoolean();
                    } else if(primitive.isNumber()) {
                        // Any number below 1 is false: 0 and -3 give false, 2 gives true, and 0.9
                        // truncates to 0 and gives false.
                        value = primitive.getAsInt() < 1 ? false: true;
                    } else if(primitive.isString()) {
                        // Only "true" in any letter case gives true, and every other string,
                        // including "1" or "yes", gives false.
                        value = Boolean.parseBoolean(primitive.getAsString());
                    } else {
                        value = defaultValue;
                    }

                    return value;
                }

            } catch (Exception e) {
                Log.e(TAG, "Failed to read object for key: " + key + " as boolean: " + e.getMessage());
            }
        }

        return defaultValue;
    }

    public static double getDoubleForKey(JsonObject object, String key, double defaultValue) {

        JsonElement element = getJsonElementForKey(object, key);
        if(element != null && element.isJsonPrimitive()) {

            try {
                double value;
                JsonPrimitive primitive = element.getAsJsonPrimitive();
                if(!primitive.isJsonNull()) {

                    if(primitive.isNumber()) {
                        value = primitive.getAsDouble();
                    } else if(primitive.isString()) {
                        // An unparseable string such as "abc" throws, is logged in the catch below
                        // and yields the default, and booleans also fall back to the default.
                        value = Double.parseDouble(primitive.getAsString());
                    } else {
                        value = defaultValue;
                    }

                    return value;
                }

            } catch (Exception e) {
                Log.e(TAG, "Failed to read object for key: " + key + " as double: " + e.getMessage());
            }
        }

        return defaultValue;
    }
    public static float getFloatForKey(JsonObject object, String key, float defaultValue) {

        JsonElement element = getJsonElementForKey(object, key);
        if(element != null && element.isJsonPrimitive()) {

            try {
                float value;
                JsonPrimitive primitive = element.getAsJsonPrimitive();
                if(!primitive.isJsonNull()) {

                    if(primitive.isNumber()) {
                        value = primitive.getAsFloat();
                    } else if(primitive.isString()) {
                        value = Float.parseFloat(primitive.getAsString());
                    } else {
                        value = defaultValue;
                    }

                    return value;
                }

            } catch (Exception e) {
                Log.e(TAG, "Failed to read object for key: " + key + " as float: " + e.getMessage());
            }
        }

        return defaultValue;
    }

    public static int getIntForKey(JsonObject object, String key, int defaultValue) {

        JsonElement element = getJsonElementForKey(object, key);
        if(element != null && element.isJsonPrimitive()) {

            try {
                int value;
                JsonPrimitive primitive = element.getAsJsonPrimitive();
                if(!primitive.isJsonNull()) {

                    if(primitive.isNumber()) {
                        // Numeric values are truncated, so 2.7 gives 2, but the string "2.7" fails
                        // Integer.parseInt and returns the default.
                        value = primitive.getAsInt();
                    } else if(primitive.isString()) {
                        value = Integer.parseInt(primitive.getAsString());
                    } else {
                        value = defaultValue;
                    }

                    return value;
                }

            } catch (Exception e) {
                Log.e(TAG, "Failed to read object for key: " + key + " as int: " + e.getMessage());
            }
        }

        return defaultValue;
    }

    public static JsonArray getJsonArrayForKey(JsonObject object, String key) {

        JsonElement element = getJsonElementForKey(object, key);
        if(element != null && element.isJsonArray()) {
            return element.getAsJsonArray();
        }

        return null;
    }

    public static JsonElement getJsonElementForKey(JsonObject object, String key) {
        if(object != null) {
            // A null object or missing key gives null, whereas a key explicitly holding JSON null
            // returns a JsonNull element, which the typed getters reject as not primitive.
            if(object.has(key)) {
                return object.get(key);
            }
        }

        return null;
    }

    public static JsonObject getJsonObjectForKey(JsonObject object, String key) {

        JsonElement element = getJsonElementForKey(object, key);
        if(element != null && element.isJsonObject()) {
            return element.getAsJsonObject();
        }

        return null;
    }

    public static long getLongForKey(JsonObject object, String key, long defaultValue) {

        JsonElement element = getJsonElementForKey(object, key);
        if(element != null && element.isJsonPrimitive()) {

            try {
                long value;
                JsonPrimitive primitive = element.getAsJsonPrimitive();
                if(!primitive.isJsonNull()) {

                    if(primitive.isNumber()) {
                        // Same rules as getIntForKey at long width, so the string "9000000000"
                        // parses here, while getIntForKey would return its default for it.
                        value = primitive.getAsLong();
                    } else if(primitive.isString()) {
                        value = Long.parseLong(primitive.getAsString());
                    } else {
                        value = defaultValue;
                    }

                    return value;
                }

            } catch (Exception e) {
                Log.e(TAG, "Failed to read object for key: " + key + " as long: " + e.getMessage());
            }
        }

        return defaultValue;
    }

    public static String getStringForKey(JsonObject object, String key) {
        // Defaults to null, so a missing or non-string value returns null.
        return getStringForKey(object, key, null);
    }

    public static String getStringForKey(JsonObject object, String key, String defaultValue) {

        JsonElement element = getJsonElementForKey(object, key);
        if(element != null && element.isJsonPrimitive()) {

            try {
                String value;
                JsonPrimitive primitive = element.getAsJsonPrimitive();
                if(!primitive.isJsonNull()) {

                    // Only string primitives are returned, so a number such as 5 gives the default
                    // rather than "5", unlike getStringFromArray.
                    if(primitive.isString()) {
                        value = primitive.getAsString();
                    } else {
                        value = defaultValue;
                    }

                    return value;
                }

            } catch (Exception e) {
                Log.e(TAG, "Failed to read object for key: " + key + " as string: " + e.getMessage());
            }
        }

        return defaultValue;
    }

    public static String getStringFromArray(JsonArray array, int index, String defaultValue) {
        // An index at or past the end of the array returns the default.
        if(array == null || index >= array.size())
            return defaultValue;

        JsonElement element = array.get(index);
        if(element != null && element.isJsonPrimitive()) {
            // Any primitive is turned into text, so the number 5 gives "5" and true gives "true".
            return element.getAsString();
        }

        return defaultValue;
    }

    public static JsonObject merge(JsonObject obj, JsonObject from) {

        if(from != null) {

            for(Map.Entry<String, JsonElement> entry : from.entrySet()) {

                // obj is changed in place and returned, and values taken from the second object
                // are shared rather than deep copied, so later edits to one show in the other.
                if(!obj.has(entry.getKey())) {
                    obj.add(entry.getKey(), entry.getValue());
                } else if(!obj.get(entry.getKey()).equals(entry.getValue())) {
                    // Removing before adding moves the replaced key to the end of obj's key order,
                    // while keys with equal values are left where they are.
                    obj.remove(entry.getKey());
                    obj.add(entry.getKey(), entry.getValue());
                }
            }
        }

        return obj;
    }

    public static void set(JsonObject object, String key, boolean value) {

        if(object != null && !TextUtils.isEmpty(key)) {
            // A null object or empty key is ignored, and an existing key is overwritten.
            object.add(key, new JsonPrimitive(value));
        }
    }

    public static void set(JsonObject object, String key, long value) {

        if(object != null && !TextUtils.isEmpty(key)) {
            object.add(key, new JsonPrimitive(value));
        }
    }

    public static void set(JsonObject object, String key, String value) {

        if(object != null && !TextUtils.isEmpty(key)) {
            object.add(key, new JsonPrimitive(value));
        }
    }

    public static String toString(JsonObject obj) {
        return toString(obj, false);
    }
    public static String toString(JsonObject obj, boolean prettyPrint) {

        // A null object and any serialization failure both give "", so "" does not mean an empty
        // object, which serializes as "{}".
        if(obj == null) {
            return "";
        }

        try {

            GsonBuilder builder = new GsonBuilder();
            if(prettyPrint) {
                // Pretty printing adds line breaks and indentation, and the default form is
                // compact.
                builder.setPrettyPrinting();
            }

            Gson gson = builder.create();
            return gson.toJson(obj);
        } catch (Exception e) {
            Log.e(TAG, "Error converting to JSON string: " + e.getMessage());
        }

        return "";
    }
}
