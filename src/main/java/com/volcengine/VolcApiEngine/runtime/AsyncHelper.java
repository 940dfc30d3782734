/*
 * Chains callback-style steps. An AsyncExecutionContext keeps its tasks in the order they were
 * added, and execute runs the first task with the start value. Each task's call to next(value)
 * passes that value to the following task. The handler gets the last value, or the first Exception
 * that was passed along or thrown, and the chain stops there.
 */
package com.volcengine.VolcApiEngine.runtime;

import java.util.ArrayList;
import java.util.List;

/** Steps run in order, each started by the previous one's next(value); an Exception ends the chain. */
public final class AsyncHelper {

    public interface AsyncTask {
        void run(AsyncExecutionHandler handler) throws Exception;
    }

    public interface AsyncExecutionHandler {
        void next(Object value);
    }

    public interface CallApiResultHandler {
        void onResult(Exception e, Object ret);
    }

    public static final class AsyncExecutionContext {

        private final CallApiResultHandler handler;
        private final List<AsyncTask> tasks = new ArrayList<>();

        public AsyncExecutionContext(CallApiResultHandler handler) {
            this.handler = handler;
        }

        public void addAsyncTask(AsyncTask task) {
            tasks.add(task);
        }

        public boolean hasPendingTask() {
            return !tasks.isEmpty();
        }

        public void execute(Object value) {
            step(0, value);
        }

        /**
         * With no tasks, execute hands the start value straight to the handler. A task that never
         * calls next leaves the handler uncalled.
         */
        private void step(int index, Object value) {
            if (value instanceof Exception) {
                handler.onResult((Exception) value, null);
            } else if (index == tasks.size()) {
                handler.onResult(null, value);
            } else {
                try {
                    tasks.get(index).run(next -> step(index + 1, next));
                } catch (Exception e) {
                    handler.onResult(e, null);
                }
            }
        }
    }
}
