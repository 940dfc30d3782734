/*
 * Keeps the classes registered as enum-like, which ProtoImpl encodes as their class name;
 * Serializer pairs one decode with one encode method.
 */
package com.volcengine.VolcApiEngine.runtime;

import java.util.ArrayList;

public class SerializeHelper {
    
    private ArrayList<Class<?>> enumLikeClass = new ArrayList<>();
    
    public boolean isEnumLikeClass(Class<?> clazz) {
        return enumLikeClass.contains(clazz);
    }
    
    public void setIsEnumLikeClass(Class<?> clazz) {
        enumLikeClass.add(clazz);
    }
    
    public interface Serializer {
        Object decodeArg(Object arg);
        
        Object encodeArg(Object arg, boolean forceCreate);
    }
}
