package com.volcengine.VolcApiEngine.runtime;

import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class Util {

    /** Classes sent to Dart as JSON objects; the caller fills it. */
    public static final Set<Class<?>> JsonAbleClass = ConcurrentHashMap.newKeySet();

    private static final Set<Class<?>> BOXES = Set.of(Integer.class, Long.class, Boolean.class, Byte.class,
            Short.class, Float.class, Double.class, Character.class, String.class);

    public static Class<?> getTypeClass(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        }
        if (type instanceof ParameterizedType) {
            return getTypeClass(((ParameterizedType) type).getRawType());
        }
        if (type instanceof GenericArrayType) {
            Class<?> component = getTypeClass(((GenericArrayType) type).getGenericComponentType());
            return component == null ? null : Array.newInstance(component, 0).getClass();
        }
        if (type instanceof TypeVariable) {
            // A type variable stands for its first bound (Object when unbounded).
            return getTypeClass(((TypeVariable<?>) type).getBounds()[0]);
        }
        return null;
    }

    // Primitives, their boxes, and classes that take a String unchanged (Object, CharSequence, ...).
    public static boolean isPrimitiveClass(Class<?> clz) {
        return clz.isPrimitive() || BOXES.contains(clz) || clz.isAssignableFrom(String.class);
    }

    public static String uuid() {
        return UUID.randomUUID().toString();
    }
}
