/*
 * A process-wide cache of reflected methods, keyed by "className#methodName". Overloads share a
 * key, so a later put replaces an earlier one, and a miss returns null.
 */
package com.volcengine.VolcApiEngine.runtime;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class MethodSignature {

    private static final Map<String, Method> methods = new ConcurrentHashMap<>();

    public static Method findClassMethod(String className, String methodName) {
        return methods.get(className + "#" + methodName);
    }

    public static void putClassMethod(String className, String methodName, Method method) {
        methods.put(className + "#" + methodName, method);
    }
}
