/*
 * Stores named values in a synchronized map. The callback getter tells a missing name apart from
 * one stored as null, and fails with an IllegalArgumentException for the missing one. The plain
 * getter returns null in both cases.
 */
package com.volcengine.VolcApiEngine.runtime;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class NativeVariableManager {

    private final Map<String, Object> vars = Collections.synchronizedMap(new HashMap<>());

    public Object getVar(String name, Object[] args) {
        return vars.get(name);
    }

    public void getVar(String name, Object[] args, AsyncHelper.CallApiResultHandler callback) {
        if (vars.containsKey(name)) {
            callback.onResult(null, vars.get(name));
        } else {
            callback.onResult(new IllegalArgumentException("unknown variable " + name), null);
        }
    }

    public void setVar(String name, Object value) {
        vars.put(name, value);
    }
}
