/*
 * Builds each event as an ordered map of instance id, method name, encoded arguments and trace id.
 * It then serializes the map to JSON and hands it to the IEventReceiver. The sender also owns the
 * ProtoImpl used to encode arguments, and a BeanFactory wired back to this sender.
 */
package com.volcengine.VolcApiEngine.runtime;

import com.volcengine.VolcApiEngine.BeanFactory;
import com.volcengine.VolcApiEngine.IEventReceiver;

import java.util.LinkedHashMap;
import java.util.Map;

public class MessageSender {

    public final ProtoImpl proto = new ProtoImpl();
    public final BeanFactory beanFactory = new BeanFactory(this);
    private final IEventReceiver eventReceiver;

    public MessageSender(IEventReceiver eventReceiver) {
        this.eventReceiver = eventReceiver;
    }

    public void sendEvent(String instanceId, String methodName, Object[] args, String traceId) {
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("_instanceId", instanceId);
        event.put("methodName", methodName);
        event.put("args", proto.encodeArgs(args));
        event.put("_traceId", traceId);
        eventReceiver.onEvent(JsonHelper.getJsonString(event));
    }
}
