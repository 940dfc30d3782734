/*
 * Turns incoming Spec.CallParams descriptions into reflective work on Java classes and on
 * instances kept by proto: static method calls, object creation, instance method calls, field
 * reads and writes, variable reads, event results and instance destruction. Both handleApiCall
 * overloads enter through callApiImpl, which moves view calls and calls flagged runOnMainThread
 * onto the main looper, then executeApiCall picks a handler by the callType string. Arguments are
 * decoded by proto, matched to parameter types and reshaped by normalizeValue; Bitmap parameters
 * are loaded either inline or as tasks in an AsyncExecutionContext. When that context has queued
 * work, the reflective invocation is itself queued behind it, so a call's result may come through
 * the context rather than the return value. The public static methods near the end forward to
 * private methods for code outside the class.
 */
package com.volcengine.VolcApiEngine.runtime;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.volcengine.VolcApiEngine.BeanFactory;
import com.volcengine.VolcApiEngine.IEventReceiver;
import com.volcengine.VolcApiEngine.VolcApiEngine;
import com.volcengine.VolcApiEngine.events.ProxyInvocationHandlerImpl;
import com.volcengine.VolcApiEngine.logger.VolcLogger;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.MainThreadApiCall;
import unnamed.AsyncApiTask;
import unnamed.Reporter;
import unnamed.JsonObject;
import unnamed.ErrorNotifier;
import unnamed.BitmapResultCallback;
import unnamed.ErrorLog;
import unnamed.SyncApiCall;
import unnamed.Texts;
import unnamed.VarResultCallback;
import unnamed.JsonArray;

/**
 * Dispatcher for API calls; the proto and beanFactory it uses are not declared here and so come
 * from MessageSender's type hierarchy.
 */
public class MessageConsumer extends MessageSender {

    private static final VolcLogger logger = VolcLogger.getInstance();
    /**
     * Bound to the main looper, so anything posted through it runs on the UI thread; shared by all
     * instances.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Maps a primitive parameter type name to the wrapper class name that a decoded, boxed
     * argument reports. Constructor matching uses it so that an int parameter accepts a
     * java.lang.Integer argument.
     */
    private static final Map<String, String> PrimitiveClassMap = Map.of(
            "int", "java.lang.Integer",
            "long", "java.lang.Long",
            "boolean", "java.lang.Boolean",
            "byte", "java.lang.Byte",
            "short", "java.lang.Short",
            "float", "java.lang.Float",
            "double", "java.lang.Double",
            "char", "java.lang.Character"
    );

    public MessageConsumer(IEventReceiver eventReceiver) {
        super(eventReceiver);
    }

    /**
     * Decides which thread runs the call. Example: a "$ViewButton" call from a worker thread with
     * a context is queued as an AsyncApiTask; the same call without a context blocks the worker
     * until the main thread has run it.
     */
    private Object callApiImpl(Spec.CallParams callParams, AsyncHelper.AsyncExecutionContext asyncCallContext) throws IllegalAccessException, InstantiationException, NoSuchFieldException, InvocationTargetException {
        // Runs inline when the service is not a "$View" one and is not flagged for the main
        // thread, or when the caller is already on the main thread; the second case also avoids
        // posting to the main thread from itself and then waiting on it.
        if ((!callParams.serviceName.startsWith("$View") && !Boolean.TRUE.equals(callParams.runOnMainThread)) || isMainThread()) {
            return executeApiCall(callParams, asyncCallContext);
        }
        // View calls and calls flagged for the main thread are run on the main looper
        if (asyncCallContext != null) {
            // With a context the result reaches the caller through the context's task chain, so
            // null is returned here rather than a value.
            asyncCallContext.addAsyncTask(new AsyncApiTask(this, callParams, asyncCallContext, 1));
            return null;
        }
        // One-element arrays let the posted task hand back its value or failure across threads;
        // the task must fill one of them and count the latch down, as executeIntoSlots does in its
        // finally block, or the wait below never ends.
        Object[] results = new Object[1];
        Exception[] errors = new Exception[1];
        CountDownLatch latch = new CountDownLatch(1);
        mainHandler.post(new SyncApiCall(this, results, callParams, asyncCallContext, errors, latch, 1));
        try {
            // Blocks the calling worker thread until the main thread has run the call.
            latch.await();
        } catch (InterruptedException e) {
            // An interrupted wait gives up on the result and reports null as the return value.
            ErrorLog.logError("Main thread execution interrupted", e);
            return null;
        }
        Exception error = errors[0];
        if (error != null) {
            ErrorLog.logException(error);
            // The call fails as it would on the calling thread.
            if (error instanceof InvocationTargetException) {
                throw (InvocationTargetException) error;
            }
            // Any other failure is wrapped in a RuntimeException with a null message, keeping the
            // original as its cause.
            throw new RuntimeException(null, error);
        }
        return results[0];
    }

    /**
     * True only when the current thread is the one owned by the main looper.
     */
    private static boolean isMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    /**
     * Runs the call on the current thread. A missing _instanceType falls back to AUTOMATIC, which
     * only matters for calls that create instances. Each case returns the encoded result or null;
     * reflective failures are thrown to the caller.
     */
    private Object executeApiCall(Spec.CallParams callParams, AsyncHelper.AsyncExecutionContext asyncCallContext) throws IllegalAccessException, InstantiationException, NoSuchFieldException, InvocationTargetException {
        String callType = callParams.callType;
        String serviceName = callParams.serviceName;
        String memberName = callParams.memberName;
        String methodName = callParams.methodName;
        String instanceId = callParams._instanceId;
        String traceId = callParams._traceId;
        Object[] objects = callParams.args;
        Map<String, Object> members = callParams.members;
        Spec.InstanceType instanceType = callParams._instanceType != null
                ? callParams._instanceType
                : Spec.InstanceType.AUTOMATIC;

        logger.debug("[MessageConsumer] Processing API call - Type: %s, Service: %s, Method: %s", callType, serviceName, methodName);

        // Checked before the switch because every handler uses the service name, either as a class
        // name or as the type name for decoding an instance.
        if (serviceName == null) {
            logger.error("[MessageConsumer] Service name is null");
            Reporter.report("Invalid service name");
            return null;
        }

        switch (callType) {
            case "plain_api_call": {
                logger.debug("[MessageConsumer] Handling PLAIN_API_CALL: %s.%s", serviceName, methodName);
                return plainApiCallImpl(serviceName, methodName, objects, asyncCallContext);
            }
            case "new_instance": {
                logger.debug("[MessageConsumer] Handling NEW_INSTANCE: %s (id: %s)", serviceName, instanceId);
                return newInstanceCallImpl(serviceName, instanceId, objects, members, instanceType, asyncCallContext);
            }
            case "instance_method_invoke": {
                logger.debug("[MessageConsumer] Handling INSTANCE_METHOD_CALL: %s.%s", serviceName, methodName);
                return instanceMethodCallImpl(serviceName, instanceId, methodName, objects, asyncCallContext);
            }
            case "instance_member_get": {
                return instanceMemberGetImpl(serviceName, instanceId, memberName);
            }
            case "instance_member_set": {
                return instanceMemberSetImpl(serviceName, instanceId, memberName, objects);
            }
            case "var_get": {
                logger.debug("[MessageConsumer] Handling VAR_GETTER: %s.%s", serviceName, memberName);
                return varGetImpl(serviceName, memberName, objects, asyncCallContext);
            }

            case "destroy_instance": {
                return destroyInstanceImpl(instanceId);
            }
            case "instance_properties_get": {
                return instancePropertiesGet(serviceName, instanceId);
            }
            case "instance_event_add": {
                return instanceEventAddImpl(serviceName, instanceId, methodName);
            }
            case "instance_event_remove": {
                return instanceEventRemoveImpl(serviceName, instanceId, methodName);
            }
            case "instance_event_result": {
                // The result to deliver is expected as the first argument, so this call type needs
                // a non-empty args array.
                return instanceEventResultImpl(serviceName, instanceId, traceId, objects[0]);
            }
            // An unknown call type is not an error for the caller: it is logged and yields null.
            default: {
                logger.warn("[MessageConsumer] Unknown call type: %s", callType);
                return null;
            }
        }
    }

    /**
     * Only checks that the instance can be decoded, reporting when it cannot; in both cases
     * nothing is registered and null is returned.
     */
    private Object instanceEventAddImpl(String typeName, String instanceId, String methodName) {
        Object instance = proto.decodeInstance(instanceId, typeName);
        if (instance != null) {
            return null;
        } else {
            Reporter.report(Texts.concat("can't find instance ", instanceId));
            return null;
        }
    }

    /**
     * Like the add case, it only checks that the instance decodes and returns null.
     */
    private Object instanceEventRemoveImpl(String serviceName, String instanceId, String methodName) {
        Object instance = proto.decodeInstance(instanceId, serviceName);
        if (instance != null) {
            return null;
        } else {
            Reporter.report(Texts.concat("can't find instance ", instanceId));
            return null;
        }
    }

    /**
     * Hands a result back to an instance's EventEmitter, keyed by traceId so that the emitter can
     * match it to the event it sent. The raw result is wrapped by Spec.Return.fromObject first.
     */
    private Object instanceEventResultImpl(String serviceName, String instanceId, String traceId, Object result) {
        Object instance = proto.decodeInstance(instanceId, serviceName);
        if (instance != null) {
            if (instance instanceof BeanFactory.EventEmitter) {
                BeanFactory.EventEmitter eventEmitter = (BeanFactory.EventEmitter) instance;
                eventEmitter.onResult(traceId, Spec.Return.fromObject(result));
            } else if (instance instanceof BeanFactory.EventReceiver) {
                try {
                    BeanFactory.EventEmitter eventEmitter = (BeanFactory.EventEmitter) instance.getClass().getField("ee").get(instance);
                    eventEmitter.onResult(traceId, Spec.Return.fromObject(result));
                } catch (NoSuchFieldException | IllegalAccessException e) {
                    ErrorLog.logException(e);
                }
            } else {
                logger.warn("[MessageConsumer] Instance %s is neither EventEmitter nor EventReceiver", instanceId);
            }
            return null;
        } else {
            Reporter.report(Texts.concat("can't find instance ", instanceId));
            return null;
        }
    }

    /**
     * Reads a field by reflection. getDeclaredField finds only fields declared on the instance's
     * own runtime class, not inherited ones, and a missing name throws NoSuchFieldException to the
     * caller. setAccessible lets private fields be read.
     */
    private Object instanceMemberGetImpl(String serviceName, String instanceId, String memberName) throws IllegalAccessException, NoSuchFieldException {
        Object instance = proto.decodeInstance(instanceId, serviceName);
        if (instance != null) {
            Class<?> clz = instance.getClass();
            Field field = clz.getDeclaredField(memberName);
            field.setAccessible(true);
            Object fieldValue = field.get(instance);
            return proto.encodeArg(fieldValue);
        } else {
            Reporter.report(Texts.concat("can't find instance ", instanceId));
            return null;
        }
    }

    /**
     * Writes a field by reflection after converting the first decoded argument to the field's
     * generic type, so for example a List argument can fill an int[] field.
     */
    private Object instanceMemberSetImpl(String serviceName, String instanceId, String memberName, Object[] args) throws IllegalAccessException, NoSuchFieldException {
        Object instance = proto.decodeInstance(instanceId, serviceName);
        if (instance != null) {
            Class<?> clz = instance.getClass();
            Field field = clz.getDeclaredField(memberName);
            Object memberSetArg = normalizeMemberSetValue(field, args);
            field.setAccessible(true);
            field.set(instance, memberSetArg);
            
            // Check if the member set value is an instance and add dependency
            if (args != null && args.length > 0 && args[0] instanceof Map) {
                Map<String, Object> argMap = (Map<String, Object>) args[0];
                if ("instance".equals(argMap.get("_type"))) {
                    String memberInstanceId = (String) argMap.get("_instanceId");
                    if (memberInstanceId != null) {
                        logger.debug("[MessageConsumer] Adding property dependency from %s to %s", instanceId, memberInstanceId);
                        proto.addDependency(instanceId, memberInstanceId);
                    }
                }
            }
            
            return null;
        } else {
            Reporter.report(Texts.concat("can't find instance ", instanceId));
            return null;
        }
    }

    /**
     * Calls a method on a stored instance. Every argument that is an instance reference is first
     * recorded as a dependency of the target instance. The result is encoded with instanceId
     * passed to proto.encodeArg.
     */
    private Object instanceMethodCallImpl(String serviceName, String instanceId, String methodName, Object[] args, AsyncHelper.AsyncExecutionContext asyncCallContext) throws IllegalAccessException, InvocationTargetException {
        final Object instance = proto.decodeInstance(instanceId, serviceName);
        if (instance != null) {

            if (args != null) {
                for (int index = 0; index < args.length; index++) {
                    Object arg = args[index];
                    if (arg instanceof Map) {
                        Map<String, Object> argMap = (Map<String, Object>) arg;
                        if ("instance".equals(argMap.get("_type"))) {
                            String argInstanceId = (String) argMap.get("_instanceId");
                            if (argInstanceId != null) {
                                logger.debug("[MessageConsumer] Adding dependency from %s to %s", instanceId, argInstanceId);
                                proto.addDependency(instanceId, argInstanceId);
                            }
                        }
                    }
                }
            }

            // normalizeArguments must run before the pending-task check below, because it is what
            // queues Bitmap loads. Example: draw(Bitmap b, int x) with [imageRef, "5"] queues the
            // image load, stores the task in values[0], turns "5" into 5 and leaves a task
            // pending.
            Method method = findMethod(instance.getClass(), methodName, args);
            final Object[] values = normalizeArguments(method, args, asyncCallContext);

            // With pending tasks the invocation is queued behind them; the lambda holds the same
            // values array that the Bitmap callback fills, so the method sees the loaded Bitmap
            // rather than the task.
            if (asyncCallContext != null
                    && asyncCallContext.hasPendingTask()) {
                asyncCallContext.addAsyncTask((AsyncHelper.AsyncExecutionHandler asyncExecutionHandler) -> {
                    Object ret = invokeFn(instance, method, values);
                    Object r = proto.encodeArg(ret, false, instanceId);
                    asyncExecutionHandler.next(r);
                });
                return null;
            } else {

                Object ret = invokeFn(instance, method, values);
                return proto.encodeArg(ret, false, instanceId);
            }

        } else {
            Reporter.report(Texts.concat("can't find instance ", instanceId));
            return null;
        }
    }

    /**
     * Returns the instance's properties as the value held by the JsonObject that JsonHelper builds
     * from it; a JSON conversion failure is shown through ErrorNotifier and gives null.
     */
    private Object instancePropertiesGet(String typeName, String instanceId) {
        Object instance = proto.decodeInstance(instanceId, typeName);
        if (instance != null) {
            JsonObject obj;
            try {
                obj = JsonHelper.toJSONObject(instance);
            } catch (JSONException e) {
                ErrorNotifier.show(e.getMessage(), "JSON Converter Error ");
                return null;
            }
            return obj.value;
        } else {
            Reporter.report(Texts.concat("can't find instance ", instanceId));
            return null;
        }
    }

    /**
     * A null id is only warned about; any other id is passed to proto.destroyInstance, and the
     * call always returns null.
     */
    private Object destroyInstanceImpl(String instanceId) {
        logger.debug("[MessageConsumer] Destroying instance: %s", instanceId);
        if (instanceId == null) {
            logger.warn("[MessageConsumer] Attempted to destroy null instanceId");
            return null;
        }
        proto.destroyInstance(instanceId);
        return null;
    }


    /**
     * Looks the method up in this order: the MethodSignature cache keyed by class name and method
     * name, then methods declared on the class itself, then public methods including inherited
     * ones. A name is cached only when it is unique in the list searched. With overloads the first
     * one whose parameter count equals args.length wins, and the order of getDeclaredMethods and
     * getMethods is not specified by Java. Example: foo(int) and foo(int, int) with two args
     * resolves to the second, uncached.
     */
    private Method findMethod(Class<?> clazz, String methodName, Object[] args) {
        logger.debug("[MessageConsumer] Finding method: %s in class: %s", methodName, clazz.getName());
        Method method = MethodSignature.findClassMethod(clazz.getName(), methodName);
        if (method != null) {
            logger.debug("[MessageConsumer] Found cached method: %s", method);
            return method;
        }
        
        Method[] methods = clazz.getDeclaredMethods();
        {
            List<Method> found = new ArrayList<>();
            for (Method item : methods) {
                if (item.getName().equals(methodName)) {
                    found.add(item);
                }
            }
            if (found.size() == 1) {
                method = found.get(0);
                logger.debug("[MessageConsumer] Found single declared method: %s", method);
                MethodSignature.putClassMethod(clazz.getName(), methodName, method);
                return method;
            } else if (found.size() > 1) {
                for (Method item : found) {
                    if (item.getGenericParameterTypes().length == args.length) {
                        return item;
                    }
                }
            }
        }
        //查找public方法
        {
            methods = clazz.getMethods();
            List<Method> pm = new ArrayList<>();
            for (Method pMethod : methods) {
                if (pMethod.getName().equals(methodName)) {
                    pm.add(pMethod);
                }
            }
            if (pm.size() == 1) {
                Method pMethod = pm.get(0);
                MethodSignature.putClassMethod(clazz.getName(), methodName, pMethod);
                return pMethod;
            } else if (pm.size() > 1) {
                for (Method pMethod : pm) {
                    if (pMethod.getGenericParameterTypes().length == args.length) {
                        return pMethod;
                    }
                }
            }
        }
        logger.error("[MessageConsumer] Could not find method: %s for class: %s", methodName, clazz.getName());
        // No match in either search ends the call with a RuntimeException naming the class and
        // method.
        throw new RuntimeException("Can't find method for class " + clazz.getName() + " and method " + methodName);
    }


    /**
     * Creates an instance for serviceName and registers it under instanceId with proto. Classes
     * known to beanFactory are built by it, interfaces become dynamic proxies, and other classes
     * go through public constructor matching. A class name that cannot be loaded is reported and
     * gives null.
     */
    private Object newInstanceCallImpl(String serviceName, String instanceId, Object[] objects, Map<String, Object> members, Spec.InstanceType instanceType, AsyncHelper.AsyncExecutionContext asyncCallContext) throws IllegalAccessException, InstantiationException, InvocationTargetException {
        Class<?> clz;
        try {
            clz = Class.forName(serviceName);
        } catch (Exception e) {
            Reporter.report(Texts.concat("invalid class name:", serviceName));
            return null;
        }

        if (beanFactory.contains(clz)) {
            final Object[] args = proto.decodeArgs(objects).toArray();
            Object instance = beanFactory.createClassImpl(clz, instanceId, args);
            if (instance != null) {
                return proto.encodeInstance(instance, instanceId, instanceType);
            } else {
                Reporter.report(Texts.concat("invalid abstract class, can't find implement class=", serviceName));
                return null;
            }
        }

        // An interface has no constructor, so a Proxy is made whose calls go to
        // ProxyInvocationHandlerImpl, which receives this consumer, the instance id and the
        // decoded arguments.
        if (clz.isInterface()) {
            final Object[] args = proto.decodeArgs(objects).toArray();
            ProxyInvocationHandlerImpl invocationHandler = new ProxyInvocationHandlerImpl(this, clz, instanceId, args);
            Object instance = Proxy.newProxyInstance(
                    clz.getClassLoader(),
                    new Class[]{clz},
                    invocationHandler
            );
            return proto.encodeInstance(instance, instanceId, instanceType);
        }

        Object[] args = null;
        Constructor<?> constructor = null;
        // Only public constructors with exactly as many parameters as supplied arguments are
        // tried. Each parameter must match by exact class name, or be a primitive whose wrapper
        // name equals the argument's class. Example: Point(int, int) with decoded Integer 3 and
        // Integer 4 gives "int" against "java.lang.Integer", which PrimitiveClassMap accepts.
        Constructor<?>[] constructors = clz.getDeclaredConstructors();
        for (Constructor<?> value : constructors) {
            Class<?>[] parameterTypes = value.getParameterTypes();
            if (Modifier.isPublic(value.getModifiers())
                    && parameterTypes.length == objects.length) {
                // The constructor runs in this call, so its Bitmap arguments are loaded at once.
                args = normalizeArguments(value, objects, null);
                int idx = 0;
                for (idx = 0; idx < parameterTypes.length; idx++) {
                    String clsType1 = parameterTypes[idx].getName();
                    // A null argument matches any parameter but a primitive one.
                    String clsType2 = args[idx] != null ? args[idx].getClass().getName() : parameterTypes[idx].isPrimitive() ? null : clsType1;
                    if (clsType1.equals(clsType2)) {
                    } else if (PrimitiveClassMap.containsKey(clsType1) && Objects.equals(PrimitiveClassMap.get(clsType1), clsType2)) {
                    } else {
                        break;
                    }
                }
                // Assigned even after a mismatch, so if no candidate matches fully, the last
                // count-matching constructor is used together with the arguments normalized for
                // it.
                constructor = value;
                if (idx == parameterTypes.length) {
                    break;
                }
            }
        }

        // After construction, each entry in members sets a declared field of the same name from
        // its decoded and normalized value; a missing or inaccessible field is logged and the
        // other members are still set.
        if (constructor != null) {
            Object instance = constructor.newInstance(args);
            if (members != null) {
                for (Map.Entry<String, Object> entry : members.entrySet()) {
                    String name = entry.getKey();
                    Object arg = entry.getValue();
                    try {
                        Field field = clz.getDeclaredField(name);
                        field.setAccessible(true);
                        Object v = proto.decodeArg(arg);
                        v = normalizeValue(field.getGenericType(), v);
                        field.set(instance, v);
                    } catch (NoSuchFieldException | IllegalAccessException e) {
                        logger.warn("[MessageConsumer] Failed to set member %s: %s: %s", serviceName, name, e.getMessage());
                    }
                }
            }
            return proto.encodeInstance(instance, instanceId, instanceType);
        }
        Reporter.report(Texts.concat("invalid class, can't find available constructor", serviceName));
        return null;
    }


    /**
     * Calls a static method on the class named by serviceName. The Class object is passed as
     * receiver, which Method.invoke ignores for static methods. As with instance calls, pending
     * Bitmap tasks push the invocation into the context's chain and null is returned.
     */
    private Object plainApiCallImpl(String serviceName, String methodName, Object[] objects, AsyncHelper.AsyncExecutionContext asyncCallContext) throws IllegalAccessException, InvocationTargetException {
        Class<?> clz;
        try {
            clz = Class.forName(serviceName);
        } catch (Exception e) {
            Reporter.report(Texts.concat("invalid class name:", serviceName));
            return null;
        }

        Method method = findMethod(clz, methodName, objects);
        Object[] values = normalizeArguments(method, objects, asyncCallContext);
        if (asyncCallContext != null && asyncCallContext.hasPendingTask()) {
            asyncCallContext.addAsyncTask(handler -> handler.next(proto.encodeArg(invokeFn(clz, method, values))));
            return null;
        }
        Object ret = invokeFn(clz, method, values);
        return proto.encodeArg(ret);
    }

    /**
     * Reads a variable first through proto.variableManager with the decoded args. When that yields
     * null, a context gets an AsyncApiTask queued for the same name. The method still falls back
     * to a public static field on serviceName, and returns its encoded value when non-null.
     */
    private Object varGetImpl(String serviceName, String memberName, Object[] objects, AsyncHelper.AsyncExecutionContext asyncCallContext) {
        final Object[] args = proto.decodeArgs(objects).toArray();
        Object ret = proto.variableManager.getVar(memberName, args);
        if (ret != null) {
            return proto.encodeArg(ret);
        }
        if (asyncCallContext != null) {
            AsyncApiTask asyncWork = new AsyncApiTask(this, memberName, args, 0);
            asyncCallContext.addAsyncTask(asyncWork);
        }
        try {
            Field field = Class.forName(serviceName).getField(memberName);
            Object fieldValue = field.get(null);
            if (fieldValue != null) {
                return proto.encodeArg(fieldValue);
            }
        } catch (Exception e) {
            Reporter.report(Texts.concat("invalid class name:", serviceName));
            return null;
        }
        return null;
    }

    /**
     * Asynchronous entry: builds a context around a handler that turns an exception into
     * Spec.Return.fail and a value into Spec.Return.success for the callback. The immediate result
     * of callApiImpl is passed to asyncCallContext.execute. An exception thrown while the call is
     * set up skips the context and goes straight to the handler as a failure.
     */
    public void handleApiCall(Spec.CallParams callParams, VolcApiEngine.CallApiCallback callback) {
        logger.debug("[MessageConsumer] Handling API call: %s", callParams.callType);
        AsyncHelper.CallApiResultHandler innerCallback = new AsyncHelper.CallApiResultHandler() {
            @Override
            public void onResult(Exception e, Object ret) {
                if (e != null) {
                    getLogger().error("[MessageConsumer] API call failed: %s - %s", callParams, e.getMessage());
                    e.printStackTrace();
                    callback.onReturn(Spec.Return.fail(e));
                } else {
                    getLogger().debug("[MessageConsumer] API call succeeded with value: %s", ret);
                    callback.onReturn(Spec.Return.success(ret));
                }
            }
        };
        AsyncHelper.AsyncExecutionContext asyncCallContext = new AsyncHelper.AsyncExecutionContext(innerCallback);
        try {
            logger.debug("[MessageConsumer] Executing API call: %s", callParams);
            Object value = callApiImpl(callParams, asyncCallContext);
            asyncCallContext.execute(value);
        } catch (Exception e) {
            logger.error("[MessageConsumer] Failed to execute API call: %s - %s", callParams, e.getMessage());
            innerCallback.onResult(e, null);
        }
    }

    /**
     * A null or empty values array calls the method with no arguments.
     */
    public Object invokeFn(Object sender, Method method, Object[] values) throws IllegalAccessException, InvocationTargetException {
        return values == null || values.length == 0
                ? method.invoke(sender)
                : method.invoke(sender, values);
    }

    public static VolcLogger getLogger() {
        return logger;
    }

    /**
     * Synchronous entry: with a null context, main-thread calls block on the latch, Bitmap
     * arguments load inline, and the result or failure comes back as the JSON string of a
     * Spec.Return.
     */
    public String handleApiCall(Spec.CallParams callParams) {
        try {
            logger.debug("[MessageConsumer] Handling sync API call: %s", callParams);
            Object value = callApiImpl(callParams, null);
            return JsonHelper.getJsonString(Spec.Return.success(value));
        } catch (Exception e) {
            logger.error("[MessageConsumer] Sync API call failed: %s - %s", callParams, e.getMessage());
            e.printStackTrace();
            return JsonHelper.getJsonString(Spec.Return.fail(e));
        }
    }

    /**
     * Decodes the raw arguments against the method's parameter types and then normalizes them.
     * Synchronized on this consumer, so one normalization runs at a time per instance. Fewer
     * decoded values than parameters throws; for example two parameters with one argument gives
     * "require 2 args, but only received 1". Extra values are not trimmed here.
     */
    private synchronized Object[] normalizeArguments(Method method, Object[] objects, AsyncHelper.AsyncExecutionContext asyncCallContext) {
        Object[] values = proto.decodeArgs(objects, method.getParameterTypes()).toArray();
        Type[] genericTypes = method.getGenericParameterTypes();
        if (values.length < genericTypes.length) {
            throw new RuntimeException("method '" + method + "' require " + genericTypes.length + " args, but only received " + values.length);
        }
        return normalizeArgumentsInput(values, genericTypes, asyncCallContext);
    }

    /**
     * The same steps for a constructor, with the constructor named in the error text.
     */
    private synchronized Object[] normalizeArguments(Constructor<?> cons, Object[] objects, AsyncHelper.AsyncExecutionContext asyncCallContext) {
        Object[] values = proto.decodeArgs(objects, cons.getParameterTypes()).toArray();
        Type[] genericTypes = cons.getGenericParameterTypes();
        if (values.length < genericTypes.length) {
            throw new RuntimeException("constructor '" + cons + "' require " + genericTypes.length + " args, but only received " + values.length);
        }
        return normalizeArgumentsInput(values, genericTypes, asyncCallContext);
    }

    /**
     * Converts each value in place to its parameter's generic type and returns the same array,
     * which later Bitmap callbacks write into. For Bitmap parameters the value is replaced by the
     * task that AssetHelper resolves from it, or by null when nothing resolves.
     */
    private Object[] normalizeArgumentsInput(Object[] values, Type[] genericTypes, AsyncHelper.AsyncExecutionContext asyncCallContext) {
        for (int idx = 0; idx < genericTypes.length; idx++) {
            Type genericType = genericTypes[idx];
            Object value = values[idx];
            Class<?> targetType = Util.getTypeClass(genericType);
            value = normalizeValue(genericType, value);
            if (targetType != null && targetType.equals(Bitmap.class)) {
                AssetHelper.BitmapTask task = AssetHelper.tryResolveReactImageResource(value);
                int finalIdx = idx;
                value = task;
                if (task != null && asyncCallContext == null) {
                    // The sync path has no chain to wait in: the image is loaded at once, and a
                    // failed load fails the call.
                    Object[] loaded = new Object[1];
                    // loaded[0] is read right after start() returns, so this path relies on the
                    // task calling back before start() returns.
                    task.setCallback((error, bitmap) -> loaded[0] = error != null ? error : bitmap);
                    task.start();
                    if (loaded[0] instanceof Exception) {
                        throw new IllegalArgumentException(((Exception) loaded[0]).getMessage());
                    }
                    value = loaded[0];
                } else if (task != null) {
                    // The task's callback is set only when the chain reaches this step; the
                    // callback then stores the Bitmap at finalIdx and moves the chain on.
                    asyncCallContext.addAsyncTask(p -> {
                        BitmapResultCallback callback = new BitmapResultCallback(values, finalIdx, p);
                        task.setCallback(callback);
                    });
                    task.start();
                }
            }
            values[idx] = value;
        }
        return values;
    }

    /**
     * Uses only the first decoded argument as the new field value.
     */
    private Object normalizeMemberSetValue(Field field, Object[] objects) {
        Object[] values = proto.decodeArgs(objects).toArray();
        Object value = values[0];
        return normalizeValue(field.getGenericType(), value);
    }

    /**
     * Converts a decoded value toward the target type, trying in turn arrays, typed Lists, enums,
     * enum-like classes from strings, primitives, ByteBuffer and the JSON types. A null value, or
     * a type Util cannot resolve to a class, gives null. Any exception in the conversions is
     * logged and the original value is returned, so for example Integer.parseInt("3.0") for an int
     * target leaves the Double 3.0 unchanged.
     */
    private Object normalizeValue(Type genericType, Object value) {
        if (value == null) {
            return null;
        }
        Class<?> targetType = Util.getTypeClass(genericType);
        if (targetType == null) {
            return null;
        }

        logger.debug("[MessageConsumer] Normalizing value of type: %s", targetType.getName());

        try {
            // A List becomes an array of the component type, each item decoded and then normalized
            // recursively. Example: int[] with ["1", "2"] yields a new int[2] holding 1 and 2.
            if (targetType.isArray()) {
                logger.debug("[MessageConsumer] Normalizing Array type: %s", targetType.getName());
                List<?> list = null;
                if (value instanceof List<?>) {
                    list = (List<?>) value;
                }
                if (list != null) {
                    Class<?> targetComponentType = targetType.getComponentType();
                    Object array = Array.newInstance(targetComponentType, list.size());

                    // convert each list item to target component type
                    for (int i = 0; i < list.size(); i++) {
                        Object listItem = list.get(i);
                        Object converted = normalizeValue(targetComponentType, proto.decodeArg(listItem));
                        Array.set(array, i, converted);
                    }
                    return array;
                }
            }
            // A parameterized List target gets a new ArrayList for interfaces, or an instance of
            // the concrete class when it can be created. Items go through proto.decodeArg only. A
            // value that is not a List throws ClassCastException, which the outer catch turns into
            // returning the value as is.
            if (List.class.isAssignableFrom(targetType) && genericType instanceof ParameterizedType) {
                logger.debug("[MessageConsumer] Normalizing List type");
                ParameterizedType pt = (ParameterizedType) genericType;
                Type targetComponentType = pt.getActualTypeArguments()[0];
                List<Object> list = new ArrayList<>();

                if (targetType.isInterface()) {
                    // use default implementation
                } else {
                    try {
                        list = (List<Object>) targetType.newInstance();
                    } catch (IllegalAccessException | InstantiationException ignored) {
                    }
                }

                List<?> sourceList = (List<?>) value;
                for (int i = 0; i < sourceList.size(); i++) {
                    Object listItem = sourceList.get(i);
                    Object converted = proto.decodeArg(listItem);
                    list.add(converted);
                }
                return list;
            }
            // A String is matched as a name and an Integer as a number through proto.decodeEnum;
            // other values continue to the checks below.
            if (targetType.isEnum()) {
                if (value instanceof String) {
                    logger.debug("[MessageConsumer] Converting String to Enum: %s", value);
                    return proto.decodeEnum(targetType.asSubclass(Enum.class), null, (String) value);
                } else if (value instanceof Integer) {
                    logger.debug("[MessageConsumer] Converting Integer to Enum: %s", value);
                    return proto.decodeEnum(targetType.asSubclass(Enum.class), (Integer) value, null);
                }
            }
            // A string for any non-primitive target, enums included when the string path above did
            // not return, goes to proto.decodeEnumLikeClass.
            if (value instanceof String && !Util.isPrimitiveClass(targetType)) {
                return proto.decodeEnumLikeClass(targetType, (String) value);
            }
            //type hint
            if (targetType.equals(float.class)) {
                return Float.parseFloat(value.toString());
            }
            if (targetType.equals(double.class)) {
                return Double.parseDouble(value.toString());
            }
            if (targetType.equals(long.class)) {
                return Long.parseLong(value.toString());
            }
            if (targetType.equals(int.class)) {
                return Integer.parseInt(value.toString());
            }
            if (targetType.equals(boolean.class)) {
                if (value instanceof Boolean) {
                    return value;
                }
                return Boolean.parseBoolean(value.toString());
            }
            if (targetType.equals(byte.class)) {
                return Byte.parseByte(value.toString());
            }
            if (targetType.equals(short.class)) {
                return Short.parseShort(value.toString());
            }
            // An empty string is not converted; it falls through the remaining checks and is
            // returned as is.
            if (targetType.equals(char.class)) {
                String a = value.toString();
                if (a.length() > 0) {
                    return a.charAt(0);
                }
            }
            if (targetType.equals(ByteBuffer.class) && value instanceof byte[]) {
                return ByteBuffer.wrap((byte[]) value);
            }

            // JSON conversion failures in the next blocks are ignored, letting later checks or the
            // final return of the raw value take over.
            if (Map.class.isAssignableFrom(targetType) && value.getClass().equals(JsonObject.class)) {
                try {
                    return JsonHelper.convertToJavaMap((JsonObject) value, (Class<Map<?, ?>>) targetType);
                } catch (JSONException ignored) {
                }
            }
            if (targetType.equals(JSONObject.class) && value.getClass().equals(JsonObject.class)) {
                try {
                    return JsonHelper.convertToOrgJsonObject((JsonObject) value);
                } catch (JSONException ignored) {
                }
            }
            if (targetType.equals(JSONArray.class) && value.getClass().equals(JsonArray.class)) {
                try {
                    return JsonHelper.convertToOrgJsonArray((JsonArray) value);
                } catch (JSONException ignored) {
                }
            }

            if (targetType.isArray() && value.getClass().equals(JsonArray.class)) {
                try {
                    return JsonHelper.convertToObjectArrayList((JsonArray) value);
                } catch (JSONException ignored) {
                }
            }

            // Any remaining JsonObject is turned into an org.json JSONObject, whatever the target
            // type.
            if (value.getClass().equals(JsonObject.class)) {
                try {
                    return JsonHelper.convertToOrgJsonObject((JsonObject) value);
                } catch (JSONException ignored) {
                }
            }

        } catch (Exception e) {
            logger.error("[MessageConsumer] Error normalizing value: %s", e.getMessage());
        }
        return value;
    }

    /**
     * The static methods from here to deliverBitmapArgument are public entry points that forward
     * to the private methods below, so code outside this class holding a MessageConsumer can reach
     * them.
     */
    public static void runCallApiIntoSlots(MessageConsumer messageConsumer, Object[] objects, final Spec.CallParams callParams, final AsyncHelper.AsyncExecutionContext asyncCallContext, Exception[] errorSlot, CountDownLatch latch) {
        messageConsumer.executeIntoSlots(objects, callParams, asyncCallContext, errorSlot, latch);
    }

    public static void postCallApiToMainThread(MessageConsumer messageConsumer, final Spec.CallParams callParams, final AsyncHelper.AsyncExecutionContext asyncCallContext, AsyncHelper.AsyncExecutionHandler asyncExecutionHandler) {
        messageConsumer.postExecuteToMainThread(callParams, asyncCallContext, asyncExecutionHandler);
    }

    public static void runVarGetOnHandler(MessageConsumer messageConsumer, String name, Object[] args, AsyncHelper.AsyncExecutionHandler asyncExecutionHandler) {
        messageConsumer.getVarOnHandler(name, args, asyncExecutionHandler);
    }

    public static void runCallApiOnHandler(MessageConsumer messageConsumer, Spec.CallParams callParams, AsyncHelper.AsyncExecutionContext asyncCallContext, AsyncHelper.AsyncExecutionHandler asyncExecutionHandler) {
        messageConsumer.executeAndDeliver(callParams, asyncCallContext, asyncExecutionHandler);
    }

    public static void deliverVarGetResult(MessageConsumer messageConsumer, AsyncHelper.AsyncExecutionHandler asyncExecutionHandler, Exception exception, Object value) {
        messageConsumer.sendVarResult(asyncExecutionHandler, exception, value);
    }

    public static void deliverBitmapArgument(Object[] values, int valueIndex, AsyncHelper.AsyncExecutionHandler asyncExecutionHandler, Exception error, Bitmap bmp) {
        storeBitmapAndNext(values, valueIndex, asyncExecutionHandler, error, bmp);
    }

    /**
     * Runs the call on the current thread without switching threads and passes the result to the
     * next step. A failure is also passed on as a value, wrapped in a RuntimeException, so the
     * handler is always advanced.
     */
    private void executeAndDeliver(Spec.CallParams callParams, AsyncHelper.AsyncExecutionContext asyncCallContext, AsyncHelper.AsyncExecutionHandler asyncExecutionHandler) {
        try {
            Object ret = executeApiCall(callParams, asyncCallContext);
            asyncExecutionHandler.next(ret);
        } catch (Exception e) {
            asyncExecutionHandler.next(new RuntimeException(e));
        }
    }

    /**
     * Posts a MainThreadApiCall to the main looper and returns without waiting for it.
     */
    private void postExecuteToMainThread(Spec.CallParams callParams, AsyncHelper.AsyncExecutionContext asyncCallContext, AsyncHelper.AsyncExecutionHandler asyncExecutionHandler) {
        mainHandler.post(new MainThreadApiCall(this, callParams, asyncCallContext, asyncExecutionHandler, 8));
    }

    /**
     * Stores the result or the exception in its slot; the countDown in finally releases the thread
     * waiting in callApiImpl even when the call throws.
     */
    private void executeIntoSlots(Object[] objects, final Spec.CallParams callParams, final AsyncHelper.AsyncExecutionContext asyncCallContext, Exception[] errorSlot, CountDownLatch latch) {
        try {
            Object ret = executeApiCall(callParams, asyncCallContext);
            objects[0] = ret;
        } catch (Exception e) {
            errorSlot[0] = e;
        } finally {
            latch.countDown();
        }
    }

    /**
     * Puts the loaded Bitmap into its argument slot, then advances the chain with the exception if
     * there is one, otherwise with the whole argument array.
     */
    private static void storeBitmapAndNext(Object[] values, int valueIndex, AsyncHelper.AsyncExecutionHandler asyncExecutionHandler, Exception exception, Bitmap bmp) {
        values[valueIndex] = bmp;
        asyncExecutionHandler.next(exception != null ? exception : values);
    }

    /**
     * An error is passed on unchanged, while a value is encoded by proto before it moves the chain
     * on.
     */
    private void sendVarResult(AsyncHelper.AsyncExecutionHandler asyncExecutionHandler, Exception error, Object value) {
        if (error != null) {
            asyncExecutionHandler.next(error);
        } else {
            Object ret = proto.encodeArg(value);
            asyncExecutionHandler.next(ret);
        }
    }

    /**
     * Asks the variable manager for the value asynchronously; the VarResultCallback is given this
     * consumer and the handler to continue with.
     */
    private void getVarOnHandler(String name, Object[] args, AsyncHelper.AsyncExecutionHandler asyncExecutionHandler) {
        proto.variableManager.getVar(name, args, new VarResultCallback(9, this, asyncExecutionHandler));
    }

}
