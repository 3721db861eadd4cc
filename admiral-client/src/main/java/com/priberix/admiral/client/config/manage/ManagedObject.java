package com.priberix.admiral.client.config.manage;

import java.lang.ref.WeakReference;

public abstract class ManagedObject {
    /**
     * 对象的引用
     */
    protected WeakReference<Object> objectRef;

    /**
     * @return the objectRef
     */
    public WeakReference<Object> getObjectRef() {
        return objectRef;
    }

    /**
     * @param objectRef
     *            the objectRef to set
     */
    public void setObjectRef(WeakReference<Object> objectRef) {
        this.objectRef = objectRef;
    }

    /**
     * 这个元素对应的object reference是不是真的存在，即弱引用存在且所指对象尚未被回收。
     */
    public boolean isRealExist() {
        return objectRef != null && objectRef.get() != null;
    }

} // end class ManagedObject
