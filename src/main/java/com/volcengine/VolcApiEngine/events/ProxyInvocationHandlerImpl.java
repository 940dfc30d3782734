package com.volcengine.VolcApiEngine.events;

import com.volcengine.VolcApiEngine.runtime.MessageConsumer;
import com.volcengine.VolcApiEngine.runtime.Util;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/** Each call becomes an event to Dart; Object's methods are answered here, as the proxy is a HashMap key. */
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
        if (method.getDeclaringClass() == Object.class) {
            switch (method.getName()) {
                case "equals":
                    return proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                default:
                    return clz.getName() + "@" + instanceId;
            }
        }
        consumer.sendEvent(instanceId, method.getName(), args, Util.uuid());
        Class<?> type = method.getReturnType();
        // Dart's answer is not awaited: a primitive gets its default
        return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
    }
}
