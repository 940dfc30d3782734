package com.volcengine.VolcApiEngine;

/**
 * The caller's end of the bridge: each event for Dart arrives as one JSON text.
 */
public interface IEventReceiver {
    void onEvent(String json);
}
