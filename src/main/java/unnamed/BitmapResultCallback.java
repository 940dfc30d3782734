package unnamed;

import android.graphics.Bitmap;

import com.volcengine.VolcApiEngine.runtime.AssetHelper;
import com.volcengine.VolcApiEngine.runtime.AsyncHelper;
import com.volcengine.VolcApiEngine.runtime.MessageConsumer;

/**
 * A decoded image argument put into its slot, then the next step.
 */
public final class BitmapResultCallback implements AssetHelper.BitmapCallback {

    private final Object[] values;
    private final int index;
    private final AsyncHelper.AsyncExecutionHandler handler;

    public BitmapResultCallback(Object[] values, int index, AsyncHelper.AsyncExecutionHandler handler) {
        this.values = values;
        this.index = index;
        this.handler = handler;
    }

    @Override
    public void onResult(Exception error, Bitmap bitmap) {
        MessageConsumer.deliverBitmapArgument(values, index, handler, error, bitmap);
    }
}
