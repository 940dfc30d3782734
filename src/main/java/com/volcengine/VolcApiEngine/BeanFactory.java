package com.volcengine.VolcApiEngine;

import com.volcengine.VolcApiEngine.events.EventEmitterImpl;
import com.volcengine.VolcApiEngine.runtime.MessageSender;
import com.volcengine.VolcApiEngine.runtime.Spec;

import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.ErrorLog;

/** Each implementation has a public constructor taking the args and a public field "ee" for its emitter. */
public final class BeanFactory {

    public interface EventEmitter {
        void onResult(String traceId, Spec.Return result);
    }

    public interface EventReceiver {
    }

    private final Map<Class<?>, Class<?>> impls = new ConcurrentHashMap<>();
    private final MessageSender sender;

    public BeanFactory(MessageSender sender) {
        this.sender = sender;
    }

    public void register(Class<?> abstractClass, Class<?> impl) {
        impls.put(abstractClass, impl);
    }

    public boolean contains(Class<?> clz) {
        return impls.containsKey(clz);
    }

    /** Null when no constructor takes the args or it fails; called only for a registered class. */
    public Object createClassImpl(Class<?> clz, String instanceId, Object[] args) {
        Class<?> impl = impls.get(clz);
        try {
            for (Constructor<?> constructor : impl.getConstructors()) {
                if (constructor.getParameterCount() == args.length) {
                    Object instance = constructor.newInstance(args);
                    impl.getField("ee").set(instance, new EventEmitterImpl(sender, instanceId));
                    return instance;
                }
            }
        } catch (ReflectiveOperationException e) {
            ErrorLog.logException(e);
        }
        return null;
    }
}
