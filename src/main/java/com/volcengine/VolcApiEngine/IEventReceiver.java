/*
 * Receives each event that MessageSender sends, as one JSON string.
 */
package com.volcengine.VolcApiEngine;

public interface IEventReceiver {
    void onEvent(String json);
}
