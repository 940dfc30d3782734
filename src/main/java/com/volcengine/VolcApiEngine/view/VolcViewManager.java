/*
 * A process-wide registry of views by id, held in a synchronized map. Adding an existing id
 * replaces the earlier view, and an unknown id gives null.
 */
package com.volcengine.VolcApiEngine.view;

import android.view.View;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class VolcViewManager {

    private static final Map<String, View> views = Collections.synchronizedMap(new HashMap<>());

    public static View getViewById(String id) {
        return views.get(id);
    }

    public static void addView(String id, View view) {
        views.put(id, view);
    }
}
