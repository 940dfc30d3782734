/*
 * Adapts a BitmapTask result to an argument slot. The bitmap or its error is handed to
 * MessageConsumer.deliverBitmapArgument, together with the values array, the slot index and the
 * chain's handler.
 */
package unnamed;

import android.graphics.Bitmap;

import com.volcengine.VolcApiEngine.runtime.AssetHelper;
import com.volcengine.VolcApiEngine.runtime.AsyncHelper;
import com.volcengine.VolcApiEngine.runtime.MessageConsumer;

public final class BitmapResultCallback implements AssetHelper.BitmapCallback {

    private final AssetHelper.BitmapCallback callback;

    public BitmapResultCallback(Object[] values, int index, AsyncHelper.AsyncExecutionHandler handler) {
        callback = (error, bitmap) -> MessageConsumer.deliverBitmapArgument(values, index, handler, error, bitmap);
    }

    @Override
    public void onResult(Exception error, Bitmap bitmap) {
        callback.onResult(error, bitmap);
    }
}
