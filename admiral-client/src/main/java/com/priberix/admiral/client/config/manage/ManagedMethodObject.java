/*
 * Pairs one reflected Method with the object it is invoked on. The object is held weakly through
 * the objectRef inherited from ManagedObject, so it can still be collected.
 */
package com.priberix.admiral.client.config.manage;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

/**
 * 被管理对象中标注了@ManagedMethod的方法
 *
 */
public class ManagedMethodObject extends ManagedObject {

    private final Method method;

    public ManagedMethodObject(WeakReference<Object> objectRef, Method method) {
        this.objectRef = objectRef;
        this.method = method;
    }

    public Method getMethod() {
        return method;
    }

    @Override
    public String toString() {
        // Prints object=null once the weakly held object has been garbage-collected.
        return "ManagedMethodObject [method=" + method + ", object=" + objectRef.get() + "]";
    }
}
