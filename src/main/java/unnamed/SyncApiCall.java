package unnamed;

import com.volcengine.VolcApiEngine.runtime.AsyncHelper;
import com.volcengine.VolcApiEngine.runtime.MessageConsumer;
import com.volcengine.VolcApiEngine.runtime.Spec;

import java.util.concurrent.CountDownLatch;

/**
 * Case 1: a blocking call run on the main thread, its answer or error put into the slots.
 */
public final class SyncApiCall implements Runnable {

    private final MessageConsumer consumer;
    private final Object[] results;
    private final Spec.CallParams callParams;
    private final AsyncHelper.AsyncExecutionContext context;
    private final Exception[] errors;
    private final CountDownLatch latch;
    private final int kind;

    public SyncApiCall(MessageConsumer consumer, Object[] results, Spec.CallParams callParams,
                       AsyncHelper.AsyncExecutionContext context, Exception[] errors, CountDownLatch latch, int kind) {
        this.consumer = consumer;
        this.results = results;
        this.callParams = callParams;
        this.context = context;
        this.errors = errors;
        this.latch = latch;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 1:
                MessageConsumer.runCallApiIntoSlots(consumer, results, callParams, context, errors, latch);
                break;
        }
    }
}
