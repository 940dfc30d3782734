package unnamed;

import com.volcengine.VolcApiEngine.runtime.AsyncHelper;
import com.volcengine.VolcApiEngine.runtime.MessageConsumer;
import com.volcengine.VolcApiEngine.runtime.Spec;

/**
 * Case 8: a callback-form call run on the main thread, its answer handed to the next step.
 */
public final class MainThreadApiCall implements Runnable {

    private final MessageConsumer consumer;
    private final Spec.CallParams callParams;
    private final AsyncHelper.AsyncExecutionContext context;
    private final AsyncHelper.AsyncExecutionHandler handler;
    private final int kind;

    public MainThreadApiCall(MessageConsumer consumer, Spec.CallParams callParams,
                             AsyncHelper.AsyncExecutionContext context, AsyncHelper.AsyncExecutionHandler handler, int kind) {
        this.consumer = consumer;
        this.callParams = callParams;
        this.context = context;
        this.handler = handler;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 8:
                MessageConsumer.runCallApiOnHandler(consumer, callParams, context, handler);
                break;
        }
    }
}
