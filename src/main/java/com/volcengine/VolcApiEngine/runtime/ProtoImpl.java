/*
 * Converts values into a transport form and back, and keeps a registry of the objects it hands out
 * by id. encodeArg turns plain values, enums, buffers, arrays, collections and maps into encoded
 * forms. It expands classes listed as JSON-able field by field, and registers any other object
 * under a generated id, recording which instance owned it in a dependency graph. decodeArgs
 * reverses this: JSON objects tagged with _type become instances, variables, enums or byte arrays,
 * JSON arrays become lists, and adaptType then fits numbers and arrays to the expected parameter
 * types. destroyInstance removes an object and, following the graph and each id's AUTOMATIC or
 * MANUAL type, the automatic instances it pulled in; dispose clears the registry.
 */
package com.volcengine.VolcApiEngine.runtime;

import com.volcengine.VolcApiEngine.BeanFactory.EventEmitter;
import com.volcengine.VolcApiEngine.BeanFactory.EventReceiver;
import com.volcengine.VolcApiEngine.events.EventEmitterImpl;
import com.volcengine.VolcApiEngine.logger.VolcLogger;
import com.volcengine.VolcApiEngine.runtime.Spec.ArgBuffer;
import com.volcengine.VolcApiEngine.runtime.Spec.ArgInstance;
import com.volcengine.VolcApiEngine.runtime.Spec.InstanceType;
import com.volcengine.VolcApiEngine.view.VolcViewManager;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.Errors;
import unnamed.EnumValues;
import unnamed.JsonArray;
import unnamed.JsonObject;

public class ProtoImpl {
    
    private static final VolcLogger logger = VolcLogger.getInstance();
    
    /**
     * Monitor taken by encodeInstance, addDependency, both decodeInstance forms, destroyInstance
     * and dispose; Java monitors are reentrant, so destroyInstance can call decodeInstance while
     * already holding it.
     */
    private final Object lock = new Object();
    
    /**
     * Source of values for arguments tagged _type "variable", looked up by name in decodeVariable;
     * dispose leaves it untouched.
     */
    public NativeVariableManager variableManager = new NativeVariableManager();
    
    /**
     * Id to object, paired with instanceMapId; both are written together in encodeInstance and
     * removed together in destroyInstanceInternal and dispose.
     */
    public HashMap<String, Object> idMapInstance = new HashMap<>();
    
    /**
     * Object to id, keyed through equals and hashCode, so two distinct objects that compare equal
     * share one id; encodeArg also reads it to find an argument's own id to use as owner.
     */
    public HashMap<Object, String> instanceMapId = new HashMap<>();
    
    /**
     * Holds the enum-like class list that encodeArg consults.
     */
    public SerializeHelper helper = new SerializeHelper();
    
    /**
     * Static, so every ProtoImpl shares it and dispose on any one clears it for all; only ids
     * passed to destroyInstance are added, not the dependencies it cascades to.
     */
    private static final Set<String> destroyedInstanceIds = new HashSet<>();
    
    /**
     * Owner id to the ids of objects registered while encoding that owner's fields or elements;
     * cleanupDependencyChain follows it and removes each visited entry.
     */
    private final Map<String, Set<String>> dependencyGraph = new HashMap<>();
    
    /**
     * AUTOMATIC or MANUAL per registered id; decides whether a dependency is destroyed along with
     * its owner.
     */
    private final Map<String, Spec.InstanceType> instanceTypes = new HashMap<>();
    
    /**
     * The objects whose fields this thread is walking, so one that is reached again inside itself
     * goes as its handle.
     */
    private final ThreadLocal<Set<Object>> expanding = ThreadLocal.withInitial(() -> Collections.newSetFromMap(new IdentityHashMap<>()));
    
    /**
     * Encodes each argument in create mode with no given owner, so an argument registered earlier
     * becomes the owner of what it contains; null and empty input both give an empty array.
     */
    public Object[] encodeArgs(Object[] args) {
        if (args == null || args.length == 0) {
            logger.debug("[ProtoImpl] Args is null or empty");
            return new Object[0];
        }
        ArrayList<Object> result = new ArrayList<>();
        for (Object arg : args) {
            result.add(encodeArg(arg, true, null));
        }
        logger.debug("[ProtoImpl] Successfully encoded args: %s", result);
        return result.toArray();
    }
    
    /**
     * Dispatches on the runtime type in a fixed order: containers are handled before the enum-like
     * check and before JSON expansion. isCreate turns on field-by-field JSON expansion, and
     * ownerId, when given or found, gets a dependency edge to every object this call registers.
     */
    public Object encodeArg(Object arg, boolean isCreate, String ownerId) {
        logger.debug("[ProtoImpl] Encoding arg: %s with jsonAble: %b", arg, isCreate);
        
        if (arg == null) {
            logger.debug("[ProtoImpl] Arg is null");
            return null;
        }
        // With no owner passed, the argument's own id, if it was registered earlier, becomes the
        // owner of anything encoded beneath it.
        if (ownerId == null) {
            ownerId = instanceMapId.get(arg);
        }
        
        Class<?> argType = arg.getClass();
        
        // 处理基本类型和字符串
        if (argType.equals(String.class) || argType.equals(Integer.class) || argType.equals(Float.class) || argType.equals(Double.class) || argType.equals(Boolean.class)) {
            logger.debug("[ProtoImpl] Arg is primitive type");
            return arg;
        }
        
        // 处理Long类型
        if (argType.equals(Long.class)) {
            // A Long goes as decimal text, e.g. 42L becomes "42"; adaptType converts only Number
            // values, so it does not turn such a string back into a long.
            return arg.toString();
        }
        
        // 处理枚举类型
        if (arg instanceof Enum) {
            // Uses a value() method declared on the enum's class when it returns an Integer; if it
            // is missing, throws or returns another type (the cast then fails), the ordinal is
            // sent instead, e.g. the third constant gives 2.
            try {
                java.lang.reflect.Method valueMethod = ((Enum<?>) arg).getDeclaringClass().getDeclaredMethod("value");
                valueMethod.setAccessible(true);
                return (Integer) valueMethod.invoke(arg);
            } catch (Exception e) {
                return ((Enum<?>) arg).ordinal();
            }
        }
        
        // 处理缓冲区
        if (ByteBuffer.class.isAssignableFrom(argType)) {
            return ArgBuffer.fromBuffer((ByteBuffer) arg);
        }
        
        // 处理数组
        if (argType.isArray()) {
            // Bytes go as a base64 buffer, as they come back. Elements of other arrays, primitive
            // ones too, are encoded with the same owner and mode.
            if (arg instanceof byte[]) {
                return ArgBuffer.fromBuffer(ByteBuffer.wrap((byte[]) arg));
            }
            ArrayList<Object> result = new ArrayList<>();
            // Array.get boxes primitive elements, so int[]{1, 2} becomes Object[]{1, 2}, and a
            // long[] becomes an array of strings.
            for (int i = 0; i < Array.getLength(arg); i++) {
                result.add(encodeArg(Array.get(arg, i), isCreate, ownerId));
            }
            return result.toArray();
        }
        
        // 处理列表
        if (List.class.isAssignableFrom(argType)) {
            List<?> list = (List<?>) arg;
            ArrayList<Object> result = new ArrayList<>();
            for (Object item : list) {
                result.add(encodeArg(item, isCreate, ownerId));
            }
            return result;
        }
        
        // 处理集合
        if (Collection.class.isAssignableFrom(argType)) {
            Collection<?> collection = (Collection<?>) arg;
            HashSet<Object> result = new HashSet<>();
            for (Object item : collection) {
                result.add(encodeArg(item, isCreate, ownerId));
            }
            return result;
        }
        
        // 处理Map
        if (Map.class.isAssignableFrom(argType)) {
            Map<?, ?> map = (Map<?, ?>) arg;
            HashMap<Object, Object> result = new HashMap<>();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                // Keys are kept as they are; only values are encoded.
                result.put(entry.getKey(), encodeArg(entry.getValue(), isCreate, ownerId));
            }
            return result;
        }
        
        // 处理枚举-like类
        if (helper.isEnumLikeClass(argType)) {
            // Sends the class name, not the value itself.
            return encodeEnumLikeClass(argType);
        }
        
        // 处理其他类型（转为JSON）
        if (isCreate && isJsonAble(arg)) {
            // add gives false when this thread is already walking the object; it was registered
            // below before its fields were walked, so its existing id can be sent instead of
            // recursing without end.
            if (!expanding.get().add(arg)) {
                return ArgInstance.fromId(instanceMapId.get(arg));
            }
            try {
                logger.debug("[ProtoImpl] Converting object to JSON");
                InstanceType itype = InstanceType.AUTOMATIC;
                if (arg instanceof Map) {
                    Object instanceType = ((Map<?, ?>) arg).get("instanceType");
                    if (instanceType != null && "manual".equals(instanceType.toString().toLowerCase())) {
                        itype = InstanceType.MANUAL;
                    }
                }
                // Registration comes before the field walk so a self-reference finds an id and
                // nested values can name this instance as their owner.
                ArgInstance instance = encodeInstance(arg, itype);
                if (ownerId != null) {
                    logger.debug("[ProtoImpl] Adding dependency from %s to %s", ownerId, instance._instanceId);
                    addDependency(ownerId, instance._instanceId);
                }
                
                JsonObject jsonObject = JsonHelper.toJSONObject(arg);
                
                // 获取所有声明字段（包括私有字段）
                List<Field> allFields = new ArrayList<>();
                // getDeclaredFields covers only this class's own fields, not inherited ones.
                if (argType != Object.class) {
                    allFields.addAll(Arrays.asList(argType.getDeclaredFields()));
                }
                
                for (Field field : allFields) {
                    // 跳过静态字段
                    int modifiers = field.getModifiers();
                    if (Modifier.isStatic(modifiers)) {
                        continue;
                    }
                    
                    field.setAccessible(true); // 确保可以访问私有字段
                    String fieldName = field.getName();
                    Object fieldValue;
                    try {
                        fieldValue = field.get(arg);
                    } catch (Exception e) {
                        logger.error("[ProtoImpl] Exception getting field value: %s", e.getMessage());
                        continue;
                    }
                    
                    // 只处理JSON可表示的字段
                    if (fieldValue != null && (isJsonAble(fieldValue) || fieldValue.getClass().isArray() || fieldValue instanceof Enum)) {
                        // Nested values are encoded with this instance as owner, so any object
                        // registered beneath it gets a dependency edge from it.
                        jsonObject.set(encodeArg(fieldValue, isCreate, instance._instanceId), fieldName);
                    }
                    // 其他类型暂不处理
                }
                
                // 添加实例ID
                jsonObject.set(instance._instanceId, "_instanceId");
                // These two entries are the tags handleSpecialTypes reads when the value comes
                // back, so the result decodes to the registered object.
                jsonObject.set("instance", "_type");
                return jsonObject;
            } catch (Exception e) {
                // On failure the object drops to the plain-instance path below, where
                // encodeInstance finds the id already given above and keeps its recorded type.
                logger.error("[ProtoImpl] Exception converting %s to JSON: %s", arg.getClass(), e.getMessage());
            } finally {
                // Removed even on failure, so a later, separate occurrence of the same object is
                // expanded again.
                expanding.get().remove(arg);
            }
        }
        
        // 处理其他对象（创建实例ID）
        ArgInstance instance = encodeInstance(arg, InstanceType.MANUAL);
        if (ownerId != null) {
            logger.debug("[ProtoImpl] Adding dependency from %s to %s", ownerId, instance._instanceId);
            addDependency(ownerId, instance._instanceId);
        }
        return instance;
    }
    
    public Object encodeArg(Object arg, boolean isCreate) {
        return encodeArg(arg, isCreate, null);
    }
    
    /**
     * isCreate false never expands objects to JSON, so other objects go as MANUAL instance
     * references.
     */
    public Object encodeArg(Object arg) {
        return encodeArg(arg, false);
    }
    
    public Object encodeEnumLikeClass(Class<?> clazz) {
        return clazz.getName();
    }
    
    /**
     * True for the basic wrappers and for classes listed in Util.JsonAbleClass; every other object
     * gives false.
     */
    public boolean isJsonAble(Object arg) {
        if (arg == null) {
            return false;
        }
        if (arg instanceof String || arg instanceof Integer || arg instanceof Long || arg instanceof Float || arg instanceof Double || arg instanceof Boolean) {
            return true;
        }
        
        if (Util.JsonAbleClass.contains(arg.getClass())) {
            return true;
        }
        if (instanceMapId.get(arg) != null) {
            return false;
        }
        if (arg.getClass().getName().startsWith("android.")) {
            return false;
        }
        if (arg.getClass().getName().toLowerCase().contains("view")) {
            return false;
        }
        return false;
    }
    
    /**
     * A missing _value gives null; the string is decoded with Android's DEFAULT Base64 flags.
     */
    private byte[] decodeBase64(JsonObject argObj) {
        String value = argObj.getString("_value");
        if (value == null) {
            return null;
        }
        return android.util.Base64.decode(value, android.util.Base64.DEFAULT);
    }
    
    public Object decodeAsset(JsonObject argObj) {
        return null;
    }
    
    /**
     * A RuntimeException, such as for a non-enum class, reaches the caller, while a checked
     * failure such as ClassNotFoundException is reported through Errors and the result is null.
     */
    public Enum<?> decodeEnum(String enumName, Integer enumValue, String enumKey) {
        try {
            Class<?> clazz = Class.forName(enumName);
            if (!clazz.isEnum()) {
                throw new RuntimeException("class " + enumName + " is not enum.");
            }
            return decodeEnum(clazz.asSubclass(Enum.class), enumValue, enumKey);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            Errors.report(e);
        }
        return null;
    }
    
    /**
     * Tries the name first, then a matching value field, then the ordinal; with no match, or with
     * key and value both null, it throws. E.g. key "RED" with value 9 gives RED if that constant
     * exists, whatever 9 would match.
     */
    public Enum<?> decodeEnum(Class<? extends Enum> enumClass, Integer enumValue, String enumKey) {
        if (enumKey != null) {
            try {
                return Enum.valueOf(enumClass, enumKey);
            } catch (Exception e) {
            }
        }
        try {
            if (enumValue != null) {
                // 先尝试通过自定义的value字段匹配
                Enum<?>[] constants = (Enum<?>[]) enumClass.getMethod("values").invoke(null);
                // Every constant's value field is checked before any ordinal. With A(value=5) and
                // B(value=0), the number 0 matches B.
                for (Enum<?> constant : constants) {
                    try {
                        // The lookup uses the enum's own class, which a constant with its own
                        // body extends.
                        Field valueField = constant.getDeclaringClass().getDeclaredField("value");
                        valueField.setAccessible(true);
                        Object fieldValue = valueField.get(constant);
                        // Integer.equals matches only Integer fields, so an enum whose value field
                        // is a long or Long never matches here and falls through to ordinals.
                        if (fieldValue != null && fieldValue.equals(enumValue)) {
                            return constant;
                        }
                    } catch (Exception e) {
                        // 如果没有value字段，继续使用ordinal匹配
                    }
                }
                for (Enum<?> constant : constants) {
                    // 使用ordinal匹配
                    if (constant.ordinal() == enumValue) {
                        return constant;
                    }
                }
            }
            // This RuntimeException is not among the caught types, so it reaches the caller.
            throw new RuntimeException("invalid enum value: " + enumValue + " or " + enumKey);
        } catch (InvocationTargetException | IllegalAccessException | NoSuchMethodException e) {
            // Reflection failures while calling values() are reported and give null.
            Errors.report(e);
        }
        return null;
    }
    
    /**
     * 解码枚举-like类型
     * 直接在client端获取常量值
     *
     * @param clazz 目标类
     * @param key   字段名
     * @return 字段值或构造函数生成的对象
     */
    public Object decodeEnumLikeClass(Class<?> clazz, String key) {
        if (key == null) {
            return null;
        }
        
        try {
            // Looks only among the class's own declared fields.
            Field field = clazz.getDeclaredField(key);
            // 字段是静态的
            if (!Modifier.isStatic(field.getModifiers())) {
                throw new RuntimeException("class " + clazz.getName() + " Field " + key + " is not static.");
            }
            field.setAccessible(true);
            return field.get(null);
        } catch (NoSuchFieldException e) {
            try {
                // With no such field, the key is passed to a public constructor taking one String.
                Constructor<?> constructor = clazz.getConstructor(String.class);
                return constructor.newInstance(key);
            } catch (NoSuchMethodException noMethodException) {
                VolcLogger.getInstance().warn("Class " + clazz.getName() + " does not have a constructor with a single String parameter.");
                return null;
            } catch (InstantiationException | IllegalAccessException |
                     InvocationTargetException reflectionException) {
                VolcLogger.getInstance().error("Failed to instantiate an object of class " + clazz.getName() + ": " + reflectionException.getMessage());
                return null;
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Cannot access field " + key + " in " + clazz.getName(), e);
        }
    }
    
    // 使用 instanceId 找到 instance
    public Object decodeInstance(String instanceId, String serviceName) {
        // Looks in the registry first, then in the view manager for service names starting with
        // "$View"; only when both miss is the destroyed set checked, so a found object is returned
        // even if its id is in that set.
        synchronized (lock) {
            Object obj = idMapInstance.get(instanceId);
            if (obj == null && serviceName != null && serviceName.startsWith("$View")) {
                obj = VolcViewManager.getViewById(instanceId);
            }
            
            if (obj == null) {
                if (isInstanceDestroyed(instanceId)) {
                    logger.error("[ProtoImpl] Attempted to decode a destroyed instance ID: %s", instanceId);
                    throw new IllegalStateException("Instance with ID " + instanceId + " has been destroyed.");
                }
            }
            
            return obj;
        }
    }
    
    public Object decodeInstance(String instanceId) {
        // Checks the destroyed set before the registry, so a destroyed id throws here instead of
        // returning null.
        synchronized (lock) {
            if (isInstanceDestroyed(instanceId)) {
                logger.error("[ProtoImpl] Attempted to decode a destroyed instance ID: %s", instanceId);
                throw new IllegalStateException("Instance with ID " + instanceId + " has been destroyed.");
            }
            return idMapInstance.get(instanceId);
        }
    }
    
    /**
     * Walks the dependency chain before removing the object, so its graph and type entries are
     * still there during the walk. A second call with the same id throws IllegalStateException
     * from decodeInstance, and an unknown id only logs a warning and is not marked destroyed.
     */
    public void destroyInstance(String instanceId) {
        logger.debug("[ProtoImpl] Destroying instance: %s", instanceId);
        if (instanceId == null) {
            logger.warn("[ProtoImpl] Attempted to destroy null instanceId");
            return;
        }
        
        synchronized (lock) {
            Object obj = decodeInstance(instanceId);
            if (obj == null) {
                logger.warn("[ProtoImpl] Instance not found for id: %s", instanceId);
                return;
            }
            
            cleanupDependencyChain(instanceId, new HashSet<>());
            destroyInstanceInternal(instanceId);
            destroyedInstanceIds.add(instanceId);
        }
        
        logger.debug("[ProtoImpl] Successfully destroyed instance: %s", instanceId);
    }
    
    private void destroyInstanceInternal(String instanceId) {
        // An id no longer in the registry is ignored.
        Object obj = idMapInstance.get(instanceId);
        if (obj == null) {
            return;
        }
        
        cleanupEventReceiver(obj);
        idMapInstance.remove(instanceId);
        instanceMapId.remove(obj);
        instanceTypes.remove(instanceId);
    }
    
    private void cleanupEventReceiver(Object obj) {
        // Reads a public field named ee by reflection; getField throws rather than return null
        // when it is absent, and that is logged as a warning. cleanup() is called on an
        // EventEmitterImpl, and the field is then set to null.
        if (obj instanceof EventReceiver) {
            try {
                Field eeField = obj.getClass().getField("ee");
                if (eeField != null) {
                    EventEmitter emitter = (EventEmitter) eeField.get(obj);
                    if (emitter != null) {
                        if (emitter instanceof EventEmitterImpl) {
                            ((EventEmitterImpl) emitter).cleanup();
                        }
                        eeField.set(obj, null);
                    }
                }
            } catch (NoSuchFieldException | IllegalAccessException e) {
                logger.warn("[ProtoImpl] Failed to clean up event emitter: %s", e.getMessage());
            }
        }
    }
    
    public Object decodeArg(Object arg) {
        // Decodes without any type adaptation.
        return basicDecode(arg);
    }
    
    public ArrayList<Object> decodeArgs(Object[] args) {
        return decodeArgs(args, new Class<?>[0]);
    }
    
    public ArrayList<Object> decodeArgs(Object[] args, Class<?>[] argTypes) {
        if (args == null) {
            return new ArrayList<>();
        }
        
        ArrayList<Object> res = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            // Types are matched by position; arguments beyond argTypes get Object, which leaves
            // them as decoded.
            Class<?> targetType = i < argTypes.length ? argTypes[i] : Object.class;
            res.add(decodeArg(args[i], targetType));
        }
        return res;
    }
    
    private Object decodeArg(Object arg, Class<?> targetType) {
        return adaptType(basicDecode(arg), targetType);
    }
    
    /**
     * JSON objects carrying _type become the value they tag; untagged objects stay as JsonObject,
     * and JSON arrays become ArrayLists with each item decoded the same way.
     */
    private Object basicDecode(Object arg) {
        if (arg == null) {
            return null;
        }
        
        if (arg instanceof String || arg instanceof Boolean) {
            return arg;
        }
        
        if (arg instanceof Number) {
            return arg;
        }
        
        if (arg instanceof JsonObject) {
            JsonObject argObj = (JsonObject) arg;
            
            if (argObj.containsKey("_type")) {
                return handleSpecialTypes(argObj);
            }
            return argObj;
        }
        
        if (arg instanceof JsonArray) {
            JsonArray array = (JsonArray) arg;
            ArrayList<Object> res = new ArrayList<>();
            for (int i = 0; i < array.items.size(); i++) {
                res.add(basicDecode(array.items.get(i)));
            }
            return res;
        }
        
        return arg;
    }
    
    private Object handleSpecialTypes(JsonObject argObj) {
        // An instance id that resolves to nothing, and any unknown _type, return the tagged
        // JsonObject itself.
        String type = argObj.getString("_type");
        
        if ("instance".equals(type)) {
            String instanceId = argObj.getString("_instanceId");
            String serviceName = argObj.getString("_serviceName");
            Object instance = null;
            if (serviceName != null) {
                // The service-aware lookup also tries the view manager.
                instance = decodeInstance(instanceId, serviceName);
            } else {
                instance = decodeInstance(instanceId);
            }
            if (instance != null) {
                return instance;
            }
        } else if ("variable".equals(type)) {
            String varName = argObj.getString("_varName");
            return decodeVariable(varName);
        } else if ("enum".equals(type)) {
            String enumName = argObj.getString("_enumName");
            Integer enumValue = EnumValues.toInteger(argObj.get("_value"));
            String enumKey = argObj.getString("_name");
            return decodeEnum(enumName, enumValue, enumKey);
        } else if ("base64".equals(type)) {
            return decodeBase64(argObj);
        } else if ("asset".equals(type)) {
            return decodeAsset(argObj);
        }
        return argObj;
    }
    
    public Object decodeVariable(String varName) {
        // Looks up by name, passing null as the second argument.
        return variableManager.getVar(varName, null);
    }
    
    /**
     * E.g. a decoded list [1, 2.7] with target int[] becomes int[]{1, 2}; the number 3.9 with
     * target long becomes 3L; the string "5" with target int is returned unchanged.
     */
    private Object adaptType(Object baseArg, Class<?> targetType) {
        if (baseArg == null || targetType == Object.class) {
            return baseArg;
        }
        
        if (targetType.isArray() && baseArg instanceof Collection) {
            return convertToTypedArray((Collection<?>) baseArg, targetType);
        }
        
        if (Collection.class.isAssignableFrom(targetType)) {
            // A collection target keeps the decoded value without checking or converting its
            // elements.
            return baseArg;
        }
        
        if (baseArg instanceof Number) {
            return convertNumber((Number) baseArg, targetType);
        }
        
        return baseArg;
    }
    
    /**
     * Narrowing uses the Number methods, so fractions are cut off and out-of-range values wrap,
     * e.g. 3000000000L to int gives -1294967296; other targets such as short get the number
     * unchanged.
     */
    private Object convertNumber(Number num, Class<?> targetType) {
        if (targetType == Integer.class || targetType == int.class) {
            return num.intValue();
        } else if (targetType == Long.class || targetType == long.class) {
            return num.longValue();
        } else if (targetType == Double.class || targetType == double.class) {
            return num.doubleValue();
        } else if (targetType == Float.class || targetType == float.class) {
            return num.floatValue();
        }
        return num;
    }
    
    private Object convertToTypedArray(Collection<?> col, Class<?> targetArrayType) {
        Class<?> componentType = targetArrayType.getComponentType();
        // Sized from the collection and filled in its iteration order.
        Object typedArray = Array.newInstance(componentType, col.size());
        int i = 0;
        for (Object elem : col) {
            // 关键点：递归调用 adaptType，对数组内的每一个元素进行类型转换
            Object adaptedElem = adaptType(elem, componentType);
            try {
                // Array.set unboxes into primitive arrays and throws IllegalArgumentException on a
                // wrong type or on null in a primitive slot; i has already advanced, hence i - 1
                // in the log.
                Array.set(typedArray, i++, adaptedElem);
            } catch (IllegalArgumentException e) {
                // 这里能捕获到类型不匹配，方便调试
                logger.error("[ProtoImpl] Type mismatch at index %d: %s cannot be cast to %s", i - 1, adaptedElem != null ? adaptedElem.getClass() : "null", componentType);
                throw e;
            }
        }
        return typedArray;
    }
    
    /**
     * Clears the registry, types and graph but not variableManager or helper; the destroyed set is
     * static, so this clears it for every ProtoImpl.
     */
    public void dispose() {
        logger.debug("[ProtoImpl] Clearing all maps");
        synchronized (lock) {
            dependencyGraph.clear();
            instanceTypes.clear();
            idMapInstance.clear();
            instanceMapId.clear();
            destroyedInstanceIds.clear();
        }
        logger.debug("[ProtoImpl] Successfully cleared all data");
    }
    
    /**
     * Depth-first over dependencyGraph, with visited guarding against cycles. An AUTOMATIC source
     * destroys its AUTOMATIC dependencies after their own chains, and leaves MANUAL ones and their
     * chains untouched. A MANUAL or unregistered source only walks each dependency's chain. E.g.
     * destroying MANUAL A with A->B->C, B and C AUTOMATIC: B stays, C is destroyed, and the caller
     * removes A.
     */
    private void cleanupDependencyChain(String instanceId, Set<String> visited) {
        logger.debug("[ProtoImpl] Starting cleanup dependency chain for instance: %s", instanceId);
        if (visited.contains(instanceId)) {
            logger.debug("[ProtoImpl] Instance %s has already visited, skipping", instanceId);
            return;
        }
        visited.add(instanceId);
        logger.debug("[ProtoImpl] added instance %s to visited set", instanceId);
        
        Set<String> dependencies = dependencyGraph.get(instanceId);
        if (dependencies != null) {
            logger.debug("[ProtoImpl] Found dependencies for instance: %s", instanceId);
            InstanceType sourceType = instanceTypes.get(instanceId);
            logger.debug("[ProtoImpl] Instance type: %s", sourceType);
            for (String dependencyId : dependencies) {
                InstanceType depType = instanceTypes.get(dependencyId);
                // A dependency with no recorded type, such as one already removed, is skipped.
                if (depType != null) {
                    logger.debug("[ProtoImpl] processing dependency %s of type %s", dependencyId, depType);
                    if (sourceType == InstanceType.AUTOMATIC) {
                        if (depType == InstanceType.AUTOMATIC) {
                            logger.debug("[ProtoImpl] Both source and dependency are AUTOMATIC, cleaning up dependency %s", dependencyId);
                            cleanupDependencyChain(dependencyId, visited);
                            destroyInstanceInternal(dependencyId);
                        } else {
                            logger.debug("[ProtoImpl] Dependency %s is MANUAL, skipping destruction", dependencyId);
                        }
                    } else {
                        logger.debug("[ProtoImpl] Source is MANUAL, only cleaning dependency chain for %s", dependencyId);
                        cleanupDependencyChain(dependencyId, visited);
                    }
                } else {
                    logger.debug("[ProtoImpl] Instance type not found for dependency: %s", dependencyId);
                }
            }
        } else {
            logger.debug("[ProtoImpl] No dependencies found for instance: %s", instanceId);
        }
        logger.debug("[ProtoImpl] Finished cleanup dependency chain for instance: %s", instanceId);
        // The owner's edge set is removed whether or not its dependencies were destroyed.
        dependencyGraph.remove(instanceId);
    }
    
    public static boolean isInstanceDestroyed(String instanceId) {
        return destroyedInstanceIds.contains(instanceId);
    }
    
    public void addDependency(String sourceInstanceId, String dependencyInstanceId) {
        synchronized (lock) {
            // Edges are kept in a set, so adding the same pair again changes nothing.
            dependencyGraph.computeIfAbsent(sourceInstanceId, k -> new HashSet<>()).add(dependencyInstanceId);
            logger.debug("[ProtoImpl] Added dependency: %s -> %s", sourceInstanceId, dependencyInstanceId);
        }
    }
    
    public ArgInstance encodeInstance(Object instance) {
        // Registers under a new id as MANUAL.
        return encodeInstance(instance, Util.uuid(), InstanceType.MANUAL);
    }
    
    public ArgInstance encodeInstance(Object instance, InstanceType instanceType) {
        return encodeInstance(instance, Util.uuid(), instanceType);
    }
    
    public ArgInstance encodeInstance(Object instance, String instanceId, InstanceType instanceType) {
        synchronized (lock) {
            // An object already registered keeps its first id and type; the passed id and type are
            // then ignored.
            String existingId = instanceMapId.get(instance);
            if (existingId == null) {
                logger.debug("[ProtoImpl] Generated new instance ID: %s, type: %s", instanceId, instanceType);
                idMapInstance.put(instanceId, instance);
                instanceMapId.put(instance, instanceId);
                instanceTypes.put(instanceId, instanceType);
                ArgInstance res = new ArgInstance(instanceId);
                logger.debug("[ProtoImpl] Successfully registered instance: %s", instanceId);
                return res;
            } else {
                logger.debug("[ProtoImpl] Found existing instance ID: %s", existingId);
                return ArgInstance.fromId(existingId);
            }
        }
    }
    
}
