package com.volcengine.VolcApiEngine.events;

import com.volcengine.VolcApiEngine.runtime.MessageConsumer;
import com.volcengine.VolcApiEngine.runtime.Util;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/**
 * Backs a Dart-made instance of an interface: each call becomes an event to Dart. equals,
 * hashCode and toString are answered here, since the proxy is a HashMap key.
 */
public final class ProxyInvocationHandlerImpl implements InvocationHandler {

    private final MessageConsumer consumer;
    private final Class<?> clz;
    private final String instanceId;

    public ProxyInvocationHandlerImpl(MessageConsumer consumer, Class<?> clz, String instanceId, Object[] args) {
        this.consumer = consumer;
        this.clz = clz;
        this.instanceId = instanceId;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
            case "equals":
                if (method.getParameterCount() == 1) {
                    return proxy == args[0];
                }
                break;
            case "hashCode":
                if (method.getParameterCount() == 0) {
                    return System.identityHashCode(proxy);
                }
                break;
            case "toString":
                if (method.getParameterCount() == 0) {
                    return clz.getName() + "@" + instanceId;
                }
                break;
        }
        consumer.sendEvent(instanceId, method.getName(), args, Util.uuid());
        Class<?> type = method.getReturnType();
        // Dart's answer is not awaited: a primitive gets its default
        return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
    }
}
