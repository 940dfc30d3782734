package unnamed;

import com.volcengine.VolcApiEngine.runtime.AsyncHelper;
import com.volcengine.VolcApiEngine.runtime.MessageConsumer;

/**
 * Case 9: a variable's value (or error) from the variable manager, handed to the next step.
 */
public final class VarResultCallback implements AsyncHelper.CallApiResultHandler {

    private final int kind;
    private final MessageConsumer consumer;
    private final AsyncHelper.AsyncExecutionHandler handler;

    public VarResultCallback(int kind, MessageConsumer consumer, AsyncHelper.AsyncExecutionHandler handler) {
        this.kind = kind;
        this.consumer = consumer;
        this.handler = handler;
    }

    @Override
    public void onResult(Exception e, Object ret) {
        switch (kind) {
            case 9:
                MessageConsumer.deliverVarGetResult(consumer, handler, e, ret);
                break;
        }
    }
}
