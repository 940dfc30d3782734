package unnamed;

import com.volcengine.VolcApiEngine.runtime.AsyncHelper;
import com.volcengine.VolcApiEngine.runtime.MessageConsumer;
import com.volcengine.VolcApiEngine.runtime.Spec;

/**
 * A step of a callback-form call. Case 1: the call, moved to the main thread; case 0: a variable
 * read through the variable manager's callback.
 */
public final class AsyncApiTask implements AsyncHelper.AsyncTask {

    private final MessageConsumer consumer;
    private final Spec.CallParams callParams;
    private final AsyncHelper.AsyncExecutionContext context;
    private final String name;
    private final Object[] args;
    private final int kind;

    public AsyncApiTask(MessageConsumer consumer, Spec.CallParams callParams, AsyncHelper.AsyncExecutionContext context, int kind) {
        this(consumer, callParams, context, null, null, kind);
    }

    public AsyncApiTask(MessageConsumer consumer, String name, Object[] args, int kind) {
        this(consumer, null, null, name, args, kind);
    }

    private AsyncApiTask(MessageConsumer consumer, Spec.CallParams callParams, AsyncHelper.AsyncExecutionContext context,
                         String name, Object[] args, int kind) {
        this.consumer = consumer;
        this.callParams = callParams;
        this.context = context;
        this.name = name;
        this.args = args;
        this.kind = kind;
    }

    @Override
    public void run(AsyncHelper.AsyncExecutionHandler handler) {
        switch (kind) {
            case 0:
                MessageConsumer.runVarGetOnHandler(consumer, name, args, handler);
                break;
            case 1:
                MessageConsumer.postCallApiToMainThread(consumer, callParams, context, handler);
                break;
        }
    }
}
