/*
 * Tests whether a javassist type appears in a given array of supported types.
 */
package com.priberix.admiral.client.utils;

import javassist.CtClass;

public class ClientUtils {

    /**
     * 类型是否在支持的类型列表中，这部分功能要与InvokeRequest.convertValue(...)同步
     */
    public static boolean contains(CtClass[] types, CtClass type) {
        // Linear scan using CtClass.equals; a null array throws NullPointerException.
        for (CtClass supportType : types) {
            if (supportType.equals(type)) {
                return true;
            }
        }
        return false;
    }
}
