package com.volcengine.VolcApiEngine.runtime;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;

import unnamed.JsonObject;

/**
 * Image arguments: Dart sends a file path, a file:// URI, or {uri}; the Bitmap is decoded here.
 */
public final class AssetHelper {

    public interface BitmapCallback {
        void onResult(Exception error, Bitmap bitmap);
    }

    /** Null when the value names no image file. */
    public static BitmapTask tryResolveReactImageResource(Object value) {
        if (value instanceof JsonObject) {
            value = ((JsonObject) value).get("uri");
        }
        if (!(value instanceof String)) {
            return null;
        }
        String path = (String) value;
        return new BitmapTask(path.startsWith("file://") ? path.substring("file://".length()) : path);
    }

    /** Decodes on start(); the callback gets the result whether it was set before or after. */
    public static final class BitmapTask {

        private final String path;
        private boolean done;
        private Bitmap bitmap;
        private Exception error;
        private BitmapCallback callback;

        BitmapTask(String path) {
            this.path = path;
        }

        public void start() {
            Bitmap decoded = BitmapFactory.decodeFile(path);
            synchronized (this) {
                bitmap = decoded;
                error = decoded == null ? new IOException("can't decode image " + path) : null;
                done = true;
            }
            deliver();
        }

        public void setCallback(BitmapCallback callback) {
            synchronized (this) {
                this.callback = callback;
            }
            deliver();
        }

        private void deliver() {
            BitmapCallback target;
            synchronized (this) {
                if (!done || callback == null) {
                    return;
                }
                target = callback;
                callback = null;
            }
            target.onResult(error, bitmap);
        }
    }
}
