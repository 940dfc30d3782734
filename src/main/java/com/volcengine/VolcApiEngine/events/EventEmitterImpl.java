/*
 * Sends events for one bound instance through a MessageSender and, when asked, blocks the caller
 * until onResult supplies the answer for that event's trace id. emit registers a one-count latch
 * in waits, and onResult stores the result and releases that latch. emit then removes both entries
 * for the trace id. cleanup releases every waiting caller at once, and each of them returns
 * whatever result was stored, if any.
 */
package com.volcengine.VolcApiEngine.events;

import com.volcengine.VolcApiEngine.BeanFactory;
import com.volcengine.VolcApiEngine.runtime.MessageSender;
import com.volcengine.VolcApiEngine.runtime.Spec;
import com.volcengine.VolcApiEngine.runtime.Util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** An event whose method returns a value waits, at most RESULT_TIMEOUT_MS, for Dart's answer. */
public final class EventEmitterImpl implements BeanFactory.EventEmitter {

    private static final long RESULT_TIMEOUT_MS = 5000;

    private final MessageSender sender;
    private final String instanceId;
    private final Map<String, CountDownLatch> waits = new ConcurrentHashMap<>();
    private final Map<String, Spec.Return> results = new ConcurrentHashMap<>();

    public EventEmitterImpl(MessageSender sender, String instanceId) {
        this.sender = sender;
        this.instanceId = instanceId;
    }

    /** With awaitResult, Dart's answer, or null when none came in time or cleanup ran. */
    public Spec.Return emit(String methodName, boolean awaitResult, Object... args) {
        String traceId = Util.uuid();
        CountDownLatch latch = new CountDownLatch(1);
        // Registered before sending: Dart may answer before send returns.
        if (awaitResult) {
            waits.put(traceId, latch);
        }
        sender.sendEvent(instanceId, methodName, args, traceId);
        if (!awaitResult) {
            return null;
        }
        try {
            // The return value of await is ignored, so a timeout and a release look the same, and
            // the results map decides the outcome. An interrupt ends the wait early, with the
            // thread's interrupt flag restored.
            latch.await(RESULT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        waits.remove(traceId);
        return results.remove(traceId);
    }

    @Override
    public void onResult(String traceId, Spec.Return result) {
        // A null or unknown trace id is dropped here. Examples are an answer arriving after emit
        // gave up, or one for an event sent without awaitResult.
        CountDownLatch latch = traceId == null ? null : waits.get(traceId);
        if (latch != null) {
            results.put(traceId, result);
            latch.countDown();
        }
    }

    public void cleanup() {
        for (CountDownLatch latch : waits.values()) {
            latch.countDown();
        }
        waits.clear();
    }
}
