/*
 * Adapts a result callback: onResult passes the error and the value, together with the consumer
 * and handler captured at construction, to MessageConsumer.deliverVarGetResult.
 */
package unnamed;

import com.volcengine.VolcApiEngine.runtime.AsyncHelper;
import com.volcengine.VolcApiEngine.runtime.MessageConsumer;

/** Case 9, the only kind MessageConsumer passes. */
public final class VarResultCallback implements AsyncHelper.CallApiResultHandler {

    private final AsyncHelper.CallApiResultHandler callback;

    public VarResultCallback(int kind, MessageConsumer consumer, AsyncHelper.AsyncExecutionHandler handler) {
        callback = (e, ret) -> MessageConsumer.deliverVarGetResult(consumer, handler, e, ret);
    }

    @Override
    public void onResult(Exception e, Object ret) {
        callback.onResult(e, ret);
    }
}
