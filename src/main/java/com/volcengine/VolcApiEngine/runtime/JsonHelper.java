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
            return json == JSONObject.NULL ? "null" : json instanceof String ? JSONObject.quote((String) json) : json.toString();
        } catch (JSONException e) {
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
        if (value instanceof JsonArray) {
            value = ((JsonArray) value).items;
        }
        if (value instanceof Map) {
            JSONObject obj = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                obj.put(String.valueOf(entry.getKey()), toJson(entry.getValue()));
            }
            return obj;
        }
        if (value instanceof Collection) {
            JSONArray arr = new JSONArray();
            for (Object item : (Collection<?>) value) {
                arr.put(toJson(item));
            }
            return arr;
        }
        if (value.getClass().isArray()) {
            JSONArray arr = new JSONArray();
            for (int i = 0; i < Array.getLength(value); i++) {
                arr.put(toJson(Array.get(value, i)));
            }
            return arr;
        }
        if (value instanceof Spec.Return || value instanceof Spec.ArgInstance || value instanceof Spec.ArgBuffer) {
            JSONObject obj = new JSONObject();
            for (Field field : value.getClass().getFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    try {
                        obj.put(field.getName(), toJson(field.get(value)));
                    } catch (IllegalAccessException e) {
                        throw new JSONException(e.toString());
                    }
                }
            }
            return obj;
        }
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
                    field.setAccessible(true);
                    obj.set(field.get(value), field.getName());
                } catch (IllegalAccessException | RuntimeException e) {
                    throw new JSONException("can't read " + field + ": " + e);
                }
            }
        }
        return obj;
    }

    /** A HashMap for an interface type, else the type itself, holding the node's entries. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Map<Object, Object> convertToJavaMap(JsonObject node, Class<? extends Map> type) throws JSONException {
        Map<Object, Object> map;
        if (type.isInterface()) {
            map = new HashMap<>();
        } else {
            try {
                map = type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new JSONException("can't create " + type.getName() + ": " + e);
            }
        }
        map.putAll(node.value);
        return map;
    }

    public static JSONObject convertToOrgJsonObject(JsonObject node) throws JSONException {
        JSONObject obj = new JSONObject();
        for (Map.Entry<String, Object> entry : node.value.entrySet()) {
            obj.put(entry.getKey(), toOrgJson(entry.getValue()));
        }
        return obj;
    }

    public static JSONArray convertToOrgJsonArray(JsonArray node) throws JSONException {
        JSONArray arr = new JSONArray();
        for (Object item : node.items) {
            arr.put(toOrgJson(item));
        }
        return arr;
    }

    private static Object toOrgJson(Object value) throws JSONException {
        if (value instanceof JsonObject) {
            return convertToOrgJsonObject((JsonObject) value);
        }
        if (value instanceof JsonArray) {
            return convertToOrgJsonArray((JsonArray) value);
        }
        return value == null ? JSONObject.NULL : value;
    }

    public static ArrayList<Object> convertToObjectArrayList(JsonArray node) throws JSONException {
        return new ArrayList<>(node.items);
    }
}
