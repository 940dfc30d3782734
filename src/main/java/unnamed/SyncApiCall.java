/*
 * Packages one synchronous API call as a Runnable: the constructor captures the consumer, the
 * parameters, the context, the caller's result and error arrays and the latch in a lambda, and run
 * hands them to MessageConsumer.runCallApiIntoSlots.
 */
package unnamed;

import com.volcengine.VolcApiEngine.runtime.AsyncHelper;
import com.volcengine.VolcApiEngine.runtime.MessageConsumer;
import com.volcengine.VolcApiEngine.runtime.Spec;

import java.util.concurrent.CountDownLatch;

/** Case 1, the only kind MessageConsumer passes. */
public final class SyncApiCall implements Runnable {

    private final Runnable call;

    public SyncApiCall(MessageConsumer consumer, Object[] results, Spec.CallParams callParams,
                       AsyncHelper.AsyncExecutionContext context, Exception[] errors, CountDownLatch latch, int kind) {
        call = () -> MessageConsumer.runCallApiIntoSlots(consumer, results, callParams, context, errors, latch);
    }

    @Override
    public void run() {
        call.run();
    }
}
