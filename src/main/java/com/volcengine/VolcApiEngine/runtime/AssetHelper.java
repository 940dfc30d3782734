/*
 * Turns an image argument into a BitmapTask. A Bitmap passes through as it is. A String path, or
 * the "uri" entry of a JsonObject or an org.json JSONObject, becomes a file to decode. Any other
 * value yields null, so callers can treat it as not an image.
 */
package com.volcengine.VolcApiEngine.runtime;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;

import org.json.JSONObject;

import unnamed.JsonObject;

public final class AssetHelper {

    public interface BitmapCallback {
        void onResult(Exception error, Bitmap bitmap);
    }

    public static BitmapTask tryResolveReactImageResource(Object value) {
        if (value instanceof Bitmap) {
            return new BitmapTask(null, (Bitmap) value);
        }
        if (value instanceof JsonObject) {
            value = ((JsonObject) value).get("uri");
        } else if (value instanceof JSONObject) {
            value = ((JSONObject) value).opt("uri");
        }
        if (!(value instanceof String)) {
            return null;
        }
        String path = (String) value;
        return new BitmapTask(path.startsWith("file://") ? path.substring("file://".length()) : path, null);
    }

    /** Decodes on start(), or hands on the Bitmap it was given; the callback gets the result whether it was set before or after. */
    public static final class BitmapTask {

        private final String path;
        private boolean done;
        private Bitmap bitmap;
        private BitmapCallback callback;

        BitmapTask(String path, Bitmap bitmap) {
            this.path = path;
            this.bitmap = bitmap;
        }

        /**
         * start and setCallback share the task's lock, so a callback is invoked once, by whichever
         * of the two runs last.
         */
        public synchronized void start() {
            if (path != null) bitmap = BitmapFactory.decodeFile(path);
            done = true;
            deliver();
        }

        public synchronized void setCallback(BitmapCallback callback) {
            this.callback = callback;
            deliver();
        }

        private void deliver() {
            if (done && callback != null) {
                // A null bitmap after decoding is reported as an IOException that names the path.
                callback.onResult(bitmap == null ? new IOException("can't decode image " + path) : null, bitmap);
                callback = null;
            }
        }
    }
}
