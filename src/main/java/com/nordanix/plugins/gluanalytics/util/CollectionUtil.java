/*
 * Converts between nested Java collections and JSON. cleanMapValue and cleanListValue write maps
 * and lists into a JSONStringer; the map writer omits null values, empty strings, and maps or
 * lists that isEmpty judges empty. toMap flattens Bundle and JSONObject trees into HashMaps,
 * ArrayLists and plain values through toSimpleJavaTypes. parseJsonObject parses a JSON string into
 * the same shape, using the streaming JsonReader path on Honeycomb and later and the JSONObject
 * path on older releases. The remaining helpers put a value into a map or JSON only when a
 * condition holds.
 */
package com.nordanix.plugins.gluanalytics.util;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class CollectionUtil {
    /**
     * Every element is written, nulls and empty strings included, since filtering applies only to
     * map entries; nested maps and lists recurse.
     */
    public static void cleanListValue(JSONStringer json, List<? extends Object> value) throws JSONException {
        json.array();
        for (Object each : value) {
            if (each instanceof Map) {
                cleanMapValue(json, (Map<String, ? extends Object>) each);
            } else if (each instanceof List) {
                cleanListValue(json, (List<? extends Object>) each);
            } else {
                json.value(each);
            }
        }
        json.endArray();
    }
    /**
     * Skips null values, empty strings and empty containers along with their keys. For example,
     * {a:"", b:1, c:{d:null}} is written as {"b":1}, because c's map counts as empty.
     */
    public static void cleanMapValue(JSONStringer json, Map<String, ? extends Object> value) throws JSONException {
        json.object();
        for (Map.Entry<String, ? extends Object> entry : value.entrySet()) {
            final Object v = entry.getValue();
            if (v == null) {
                continue;
            }
            if (v instanceof String) {
                final String s = (String) v;
                if (s.length() > 0) {
                    json.key(entry.getKey()).value(s);
                }
            } else if (v instanceof Map) {
                final Map<String, ? extends Object> map = (Map<String, ? extends Object>) v;
                // Uses the deep isEmpty check, so a nested map holding only nulls, empty strings
                // or empty containers is left out together with its key.
                if (!isEmpty(map)) {
                    json.key(entry.getKey());
                    cleanMapValue(json, map);
                }
            } else if (v instanceof List) {
                final List<? extends Object> list = (List<? extends Object>) v;
                if (!isEmpty(list)) {
                    json.key(entry.getKey());
                    cleanListValue(json, list);
                }
            } else {
                // Numbers, booleans and any other objects go to JSONStringer.value as they are.
                json.key(entry.getKey()).value(v);
            }
        }
        json.endObject();
    }
    /**
     * Always a new mutable HashMap; callers in this package fill the result.
     */
    public static <K, V> Map<K, V> createMap() {
        return new HashMap<K, V>();
    }
    /**
     * Shallow check: a list holding only nulls or empty strings still counts as non-empty, unlike
     * a map under the map overload.
     */
    public static boolean isEmpty(List<?> list) {
        return list.isEmpty();
    }
    /**
     * Deep check: a map is empty when every value is null, an empty string, an empty list, or a
     * map that is itself empty by this rule. Any other value, even 0 or false, makes the map
     * non-empty.
     */
    public static boolean isEmpty(Map<?, ? extends Object> map) {
        if (map.isEmpty()) {
            return true;
        }
        for (Object each : map.values()) {
            if (each == null) {
                continue;
            }
            if (each instanceof Map) {
                if (!isEmpty((Map<?, ? extends Object>) each)) {
                    return false;
                }
            } else if (each instanceof List) {
                if (!isEmpty((List<?>) each)) {
                    return false;
                }
            } else if (each instanceof String) {
                if (((String) each).length() > 0) {
                    return false;
                }
            } else {
                return false;
            }
        }
        return true;
    }
    /**
     * Both paths return HashMaps with nested maps and lists, but number types differ. The
     * JsonReader path gives Long for integer text and Double otherwise, while the JSONObject path
     * keeps the Number types JSONObject produces.
     */
    public static Map<String, Object> parseJsonObject(String value) throws JSONException {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
            ? Api11.parseJsonObject(value)
            : Api1.parseJsonObject(value);
    }
    public static void putAll(Map<String, Object> target, Map<String, ? extends Object> source) {
        if (source != null) {
            target.putAll(source);
        }
    }
    public static void putIf(Map<String, Object> map, boolean condition, String key, Object value) {
        if (condition) {
            map.put(key, value);
        }
    }
    /**
     * TextUtils.isEmpty treats null and "" alike, so both leave the map unchanged.
     */
    public static void putIfNotEmpty(Map<String, ? super String> map, String key, String value) {
        if (!TextUtils.isEmpty(value)) {
            map.put(key, value);
        }
    }
    public static void putIfNotEmpty(JSONStringer json, String key, String value) throws JSONException {
        if (!TextUtils.isEmpty(value)) {
            json.key(key).value(value);
        }
    }
    public static void putIfNotNull(JSONStringer json, String key, Integer value) throws JSONException {
        if (value != null) {
            json.key(key).value(value);
        }
    }
    /**
     * A null input gives an empty map. The copy is shallow, so nested maps and lists are shared
     * with the input.
     */
    public static <K, V> Map<K, V> shallowClone(Map<K,V> input) {
        final Map<K,V> output = createMap();
        if (input != null) {
            output.putAll(input);
        }
        return output;
    }
    /**
     * The cast holds because toSimpleJavaTypes turns a Bundle into a Map; null input returns null.
     */
    public static Map<String, Object> toMap(Bundle value) {
        return (Map<String, Object>) toSimpleJavaTypes(value);
    }
    public static Map<String, Object> toMap(JSONObject json) {
        return (Map<String, Object>) toSimpleJavaTypes(json);
    }

    /**
     * Recursively reduces a value to null, a String, a Number, a Boolean, a List or a Map.
     * CharSequence and Character become strings; Iterables, arrays and JSONArrays become
     * ArrayLists; Bundles and JSONObjects become HashMaps. Any other type throws
     * IllegalArgumentException naming its class.
     */
    private static Object toSimpleJavaTypes(Object value) {
        if (value == null ||
            value instanceof String ||
            value instanceof Number ||
            value instanceof Boolean) {
            // no op
        } else if (value instanceof CharSequence || value instanceof Character) {
            value = value.toString();
        } else if (value instanceof Iterable) {
            final List<Object> list = new ArrayList<Object>();
            for (Object each : (Iterable<Object>) value) {
                list.add(toSimpleJavaTypes(each));
            }
            value = list;
        } else if (value.getClass().isArray()) {
            final List<Object> list = new ArrayList<Object>();
            for (int i = 0, len = Array.getLength(value); i < len; i++) {
                list.add(toSimpleJavaTypes(Array.get(value, i)));
            }
            value = list;
        } else if (value instanceof Bundle) {
            final Bundle bundle = (Bundle) value;
            final Map<String, Object> map = createMap();
            for (String each : bundle.keySet()) {
                map.put(each, toSimpleJavaTypes(bundle.get(each)));
            }
            value = map;
        } else if (value instanceof JSONArray) {
            final JSONArray array = (JSONArray) value;
            final List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toSimpleJavaTypes(array.opt(i)));
            }
            value = list;
        } else if (value instanceof JSONObject) {
            final JSONObject object = (JSONObject) value;
            final Map<String, Object> map = createMap();
            final Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                final String key = keys.next();
                map.put(key, toSimpleJavaTypes(object.opt(key)));
            }
            value = map;
        } else if (value == JSONObject.NULL) {
            value = null;
        } else {
            throw new IllegalArgumentException(String.format("Unsupported type %s", value.getClass()));
        }
        return value;
    }

    public static class Api1 {
        public static Map<String, Object> parseJsonObject(String value) throws JSONException {
            return toMap(new JSONObject(value));
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class Api11 {
        public static List<Object> parseJsonArray(JsonReader reader) throws JSONException, IOException {
            final List<Object> list = new ArrayList<Object>();
            reader.beginArray();
            // Reads values until the closing bracket; each element may itself be an object or an
            // array.
            while (reader.peek() != JsonToken.END_ARRAY) {
                list.add(parseJsonValue(reader));
            }
            reader.endArray();
            return list;
        }
        public static Map<String, Object> parseJsonObject(JsonReader reader) throws JSONException, IOException {
            final Map<String, Object> map = createMap();
            reader.beginObject();
            // Only a NAME token may start a member here. Anything else raises a JSONException
            // naming the token, instead of letting the reader fail later.
            for (JsonToken token = reader.peek(); token != JsonToken.END_OBJECT; token = reader.peek()) {
                if (token == JsonToken.NAME) {
                    map.put(reader.nextName(), parseJsonValue(reader));
                } else {
                    throw new JSONException("Expected } or name but found " + token);
                }
            }
            reader.endObject();
            return map;
        }
        /**
         * An IOException from the reader, including JsonReader's MalformedJsonException for bad
         * syntax, is rethrown unchecked through Common.propagate rather than as a JSONException.
         */
        public static Map<String, Object> parseJsonObject(String value) throws JSONException {
            try {
                return parseJsonObject(new JsonReader(new StringReader(value)));
            } catch (IOException e) {
                throw Common.propagate(e);
            }
        }
        public static Object parseJsonValue(JsonReader reader) throws JSONException, IOException {
            final Object value;
            final JsonToken token = reader.peek();
            if (token == JsonToken.BEGIN_OBJECT) {
                value = parseJsonObject(reader);
            } else if (token == JsonToken.BEGIN_ARRAY) {
                value = parseJsonArray(reader);
            } else if (token == JsonToken.BOOLEAN) {
                value = reader.nextBoolean();
            } else if (token == JsonToken.NULL) {
                reader.nextNull();
                value = null;
            } else if (token == JsonToken.NUMBER) {
                // The number is read as text to choose its type: "42" and "-5" become Long, while
                // "4.2" or "1e3" become Double. Integer text beyond the long range makes
                // Long.parseLong throw NumberFormatException.
                final String s = reader.nextString();
                if (s.contains(".") || s.contains("e") || s.contains("E")) {
                    value = Double.parseDouble(s);
                } else {
                    value = Long.parseLong(s);
                }
            } else if (token == JsonToken.STRING) {
                value = reader.nextString();
            } else {
                throw new JSONException("Unexpected token " + token);
            }
            return value;
        }
    }
}
