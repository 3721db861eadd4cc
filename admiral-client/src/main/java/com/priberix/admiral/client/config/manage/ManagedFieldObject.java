/*
 * Pairs one reflected Field with the object that owns it. The object is held through the objectRef
 * inherited from ManagedObject, which is a weak reference.
 */
package com.priberix.admiral.client.config.manage;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

/**
 * 被管理对象中标注了@ManagedField的字段
 *
 */
public class ManagedFieldObject extends ManagedObject {

    private final Field field;

    public ManagedFieldObject(WeakReference<Object> objectRef, Field field) {
        this.objectRef = objectRef;
        this.field = field;
    }

    public Field getField() {
        return field;
    }

    @Override
    public String toString() {
        // objectRef.get() returns null once the object has been collected, and it then prints as
        // null.
        return "ManagedFieldObject [field=" + field + ", object=" + objectRef.get() + "]";
    }
}
