/*
 * Wraps one MessageConsumer operation as an AsyncTask so that it can join an AsyncExecutionContext
 * chain. The constructor chosen fixes the work, capturing its arguments at construction, and run
 * forwards the chain's handler to it.
 */
package unnamed;

import com.volcengine.VolcApiEngine.runtime.AsyncHelper;
import com.volcengine.VolcApiEngine.runtime.MessageConsumer;
import com.volcengine.VolcApiEngine.runtime.Spec;

/** Case 1 (a call moved to the main thread) and case 0 (a variable read), one per constructor. */
public final class AsyncApiTask implements AsyncHelper.AsyncTask {

    private final AsyncHelper.AsyncTask task;

    public AsyncApiTask(MessageConsumer consumer, Spec.CallParams callParams, AsyncHelper.AsyncExecutionContext context, int kind) {
        task = handler -> MessageConsumer.postCallApiToMainThread(consumer, callParams, context, handler);
    }

    public AsyncApiTask(MessageConsumer consumer, String name, Object[] args, int kind) {
        task = handler -> MessageConsumer.runVarGetOnHandler(consumer, name, args, handler);
    }

    @Override
    public void run(AsyncHelper.AsyncExecutionHandler handler) throws Exception {
        task.run(handler);
    }
}
