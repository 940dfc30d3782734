/*
 * Converts the bridge's values to JSON, and converts its JsonObject and JsonArray types into Java
 * or org.json collections. toJson walks a value recursively. Scalars stay as they are, Spec
 * records become field maps through toJSONObject, and maps become objects with string keys.
 * Collections, JsonArray items and arrays become JSON arrays. getJsonString renders the result as
 * text, which is what MessageSender uses for its events.
 */
package com.volcengine.VolcApiEngine.runtime;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.JsonArray;
import unnamed.JsonObject;

public final class JsonHelper {

    /** JSON text of a Return and what it holds; an unknown object goes as its toString. */
    public static String getJsonString(Object value) {
        try {
            Object json = toJson(value);
            // toJson returns a top-level String unchanged, so it is quoted here to form valid JSON
            // text; for example, hi becomes "hi".
            return json instanceof String ? JSONObject.quote((String) json) : json.toString();
        } catch (JSONException e) {
            // A JSONException is rethrown unchecked, so callers need not declare it.
            throw new IllegalArgumentException(e);
        }
    }

    private static Object toJson(Object value) throws JSONException {
        if (value == null) {
            return JSONObject.NULL;
        }
        if (value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Spec.Return || value instanceof Spec.ArgInstance || value instanceof Spec.ArgBuffer) {
            value = toJSONObject(value);
        }
        if (value instanceof Map) {
            JSONObject obj = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Keys pass through String.valueOf, so a null key becomes "null". When two keys
                // have the same text, only the later value is kept.
                obj.put(String.valueOf(entry.getKey()), toJson(entry.getValue()));
            }
            return obj;
        }
        if (value instanceof JsonArray) {
            value = ((JsonArray) value).items;
        }
        if (value instanceof Collection) {
            value = ((Collection<?>) value).toArray();
        }
        if (value.getClass().isArray()) {
            JSONArray arr = new JSONArray();
            for (int i = 0; i < Array.getLength(value); i++) {
                arr.put(toJson(Array.get(value, i)));
            }
            return arr;
        }
        // Any other object is sent as its toString text. A class without its own toString
        // therefore gives its class name and hash.
        return value.toString();
    }

    /** The object's non-static fields, inherited ones too (a subclass's field hides its parent's). */
    public static JsonObject toJSONObject(Object value) throws JSONException {
        JsonObject obj = new JsonObject();
        for (Class<?> clz = value.getClass(); clz != null && clz != Object.class; clz = clz.getSuperclass()) {
            for (Field field : clz.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || obj.containsKey(field.getName())) {
                    continue;
                }
                try {
                    // setAccessible lets private fields be read. A failure, including a runtime
                    // refusal, becomes a JSONException that names the field.
                    field.setAccessible(true);
                    obj.set(field.get(value), field.getName());
                } catch (IllegalAccessException | RuntimeException e) {
                    throw new JSONException("can't read " + field + ": " + e);
                }
            }
        }
        return obj;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Map<Object, Object> convertToJavaMap(JsonObject node, Class<? extends Map> type) throws JSONException {
        try {
            // An interface type such as Map gets a HashMap. A concrete type is built through its
            // no-argument constructor, and one that lacks such a constructor, or whose constructor
            // can't be called, ends in a JSONException.
            Map<Object, Object> map = type.isInterface() ? new HashMap<>() : type.getDeclaredConstructor().newInstance();
            // Only the top level is copied; nested values stay as the same objects.
            map.putAll(node.value);
            return map;
        } catch (ReflectiveOperationException e) {
            throw new JSONException("can't create " + type.getName() + ": " + e);
        }
    }

    public static JSONObject convertToOrgJsonObject(JsonObject node) throws JSONException {
        return (JSONObject) toJson(node);
    }

    public static JSONArray convertToOrgJsonArray(JsonArray node) throws JSONException {
        return (JSONArray) toJson(node);
    }

    public static ArrayList<Object> convertToObjectArrayList(JsonArray node) throws JSONException {
        // This is a shallow copy, so the items themselves are shared.
        return new ArrayList<>(node.items);
    }
}
