/*
 * Static helpers read and write org.json values without letting exceptions escape. Failures become
 * a fallback such as "", 0, false, null or a new empty container, and some of them are logged
 * through Log. getInt, getLong and getBoolean all parse the text from getStringFromJson, so a
 * missing key and an unparsable value give the same default. The array and object getters funnel
 * into getJSONArrayForKey, getObjectFromJSON and getJSONObjectFromArray. The put methods wrap
 * JSONObject.put, so a failed write leaves only a log line.
 */
package com.zenvira.library;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonHelper {

    public static final String TAG = "JsonHelper";

    /**
     * Keeps only entries that read as a JSONObject, in array order, so the list can be shorter
     * than the array: [{a:1}, 5, {b:2}] yields two items. A null array gives an empty list, never
     * null.
     */
    public static List<JSONObject> arrayToList(JSONArray jsonArray)
    {
        List<JSONObject> items = new ArrayList<JSONObject>();

        if (jsonArray != null)
        {
            for (int i = 0; i < jsonArray.length(); i++)
            {
                JSONObject item = getJSONObjectFromArray(jsonArray, i);
                if (item != null)
                {
                    items.add(item);
                }
            }
        }

        return items;
    }

    /**
     * Only the text "true" in any letter case gives true, so the "" returned for a missing key
     * gives false.
     */
    public static boolean getBoolean(JSONObject object, String key)
    {
        try
        {
            return Boolean.parseBoolean(getStringFromJson(object, key));
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    /**
     * A missing key yields "", which Integer.parseInt rejects, so missing, non-numeric and
     * out-of-range values all return 0 while "42" returns 42.
     */
    public static int getInt(JSONObject object, String key)
    {
        try
        {
            return Integer.parseInt(getStringFromJson(object, key));
        }
        catch (Exception ex)
        {
            return 0;
        }
    }

    /**
     * Takes the key before the object, the reverse of the other getters, and never returns null. A
     * null object or a null or empty key gives a new empty JSONArray silently. A missing key or a
     * non-array value gives one after logging.
     */
    public static JSONArray getJSONArrayForKey(String key, JSONObject object)
    {
        try
        {
            JSONArray results = null;
            if (object == null || key == null || key.length() == 0)
            {
                results = new JSONArray();
            }
            else
            {
                results = object.getJSONArray(key);
            }
            return results;
        }
        catch (Exception e)
        {
            Log.e(TAG, "Failed to retrieve results array: " + e.getMessage());
            return new JSONArray();
        }
    }

    public static JSONArray getJSONArrayFrom(JSONObject json, String key)
    {
        JSONArray array = getJSONArrayForKey(key, json);
        if (array == null)
        {
            array = new JSONArray();
        }
        return array;
    }

    public static JSONArray getJSONArrayFromResults(JSONObject json)
    {
        return getJSONArrayForKey("Results", json);
    }

    /**
     * Gives a new empty JSONObject instead of null, so callers can chain further reads without
     * null checks.
     */
    public static JSONObject getJSONObjectFrom(JSONObject json, String key)
    {
        JSONObject object = getObjectFromJSON(json, key);
        if (object == null)
        {
            object = new JSONObject();
        }
        return object;
    }

    /**
     * Returns null for a null array, an index out of range or an entry that is not an object; only
     * the last two are logged.
     */
    public static JSONObject getJSONObjectFromArray(JSONArray jsonArray, int index)
    {
        try
        {
            if (jsonArray != null)
            {
                return jsonArray.getJSONObject(index);
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "Failed to get sound info from array: " + e.getMessage());
            return null;
        }

        return null;
    }

    public static JSONObject getJSONObjectFromResult(JSONObject object)
    {
        return getJSONObjectFrom(object, "Result");
    }

    /**
     * Returns the stored value as is, or null after logging when the object is null or the key is
     * absent.
     */
    public static Object getJavaObject(JSONObject object, String key)
    {
        try
        {
            return object.get(key);
        }
        catch (Exception e)
        {
            Log.e(TAG, "Failed to read valid Object value: " + e.getMessage());
            return null;
        }
    }

    /**
     * Same rule as getInt on the long range, so "" or "12.5" gives 0L.
     */
    public static long getLong(JSONObject object, String key)
    {
        try
        {
            return Long.parseLong(getStringFromJson(object, key));
        }
        catch (Exception ex)
        {
            return 0L;
        }
    }

    /**
     * There is no null check here, so a null array reaches the catch and is logged before null is
     * returned.
     */
    public static JSONObject getObjectFromArray(JSONArray array, int index)
    {
        try
        {
            return array.getJSONObject(index);
        }
        catch (Exception e)
        {
            Log.e(TAG, "Failed to get object from array: " + e.getMessage());
            return null;
        }
    }

    public static JSONObject getObjectFromJSON(JSONObject json, String key)
    {
        if (json != null)
        {
            try
            {
                return json.getJSONObject(key);
            }
            catch (Exception e)
            {
                Log.e(TAG, "Failed to get object from json: " + e.getMessage());
                return null;
            }
        }
        return null;
    }

    public static String getString(JSONObject object, String key)
    {
        return getStringFromJson(object, key);
    }

    /**
     * A null object or any exception from getString leaves the default "", so callers cannot tell
     * a missing key from an empty value.
     */
    private static String getStringFromJson(JSONObject json, String key)
    {
        String results = "";

        if (json != null)
        {
            try
            {
                results = json.getString(key);
            }
            catch (Exception ex)
            {

            }
        }

        return results;
    }

    /**
     * A value that reads as the empty string counts as absent, so {"name":""} gives false and
     * {"name":"x"} gives true.
     */
    public static boolean hasKey(JSONObject object, String key)
    {
        boolean result = false;
        try
        {
            String value = getStringFromJson(object, key);
            if (value != null && value.length() > 0)
            {
                result = true;
            }
        }
        catch (Exception ex)
        {

        }

        return result;
    }

    /**
     * Replaces any value already held in to under the same key; a failure on one key is logged and
     * the loop moves on. Nothing happens if either object is null.
     */
    public static void putAll(JSONObject from, JSONObject to)
    {
        if (from == null || to == null)
            return;

        Iterator<String> keys = from.keys();
        while (keys.hasNext())
        {
            try
            {
                String key = keys.next();
                to.put(key, from.get(key));
            }
            catch (Exception ex)
            {
                Log.e(TAG, "Failed to add k,o to dictionary: " + ex.getMessage());
            }
        }
    }

    /**
     * A failure here, such as a null object, is logged rather than thrown, so the caller is not
     * told the value was not stored.
     */
    public static void putBoolean(JSONObject object, String key, boolean value)
    {
        try
        {
            object.put(key, value);
        }
        catch (Exception e)
        {
            Log.e(TAG, "Failed to put value in JSONObject: " + e.getMessage());
        }
    }

    public static void putInt(JSONObject object, String key, int value)
    {
        try
        {
            object.put(key, value);
        }
        catch (Exception e)
        {
            Log.e(TAG, "Failed to put value in JSONObject: " + e.getMessage());
        }
    }

    public static void putJavaObject(JSONObject object, String key, Object value)
    {
        try
        {
            object.put(key, value);
        }
        catch (Exception e)
        {
            Log.e(TAG, "Failed to put value in JSONObject: " + e.getMessage());
        }
    }

    public static void putLong(JSONObject object, String key, long value)
    {
        try
        {
            object.put(key, value);
        }
        catch (Exception e)
        {
            Log.e(TAG, "Failed to put value in JSONObject: " + e.getMessage());
        }
    }

    public static void putString(JSONObject object, String key, String value)
    {
        try
        {
            object.put(key, value);
        }
        catch (Exception e)
        {
            Log.e(TAG, "Failed to put value in JSONObject: " + e.getMessage());
        }
    }
}
