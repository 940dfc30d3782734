/*
 * Packages one API call as a Runnable: the constructor captures the consumer, parameters, context
 * and handler in a lambda, and run passes them to MessageConsumer.runCallApiOnHandler on whichever
 * thread runs it.
 */
package unnamed;

import com.volcengine.VolcApiEngine.runtime.AsyncHelper;
import com.volcengine.VolcApiEngine.runtime.MessageConsumer;
import com.volcengine.VolcApiEngine.runtime.Spec;

/** Case 8, the only kind MessageConsumer passes. */
public final class MainThreadApiCall implements Runnable {

    private final Runnable call;

    public MainThreadApiCall(MessageConsumer consumer, Spec.CallParams callParams,
                             AsyncHelper.AsyncExecutionContext context, AsyncHelper.AsyncExecutionHandler handler, int kind) {
        call = () -> MessageConsumer.runCallApiOnHandler(consumer, callParams, context, handler);
    }

    @Override
    public void run() {
        call.run();
    }
}
