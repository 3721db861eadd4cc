/*
 * Applies a value pushed from the configuration center to a managed target through reflection.
 * invoke skips a null or non-existent target, then either writes a field with the value converted
 * to the field's type, or calls a method with the raw string. convertValue turns the string into a
 * primitive, wrapper, BigDecimal or char, and returns the original string when the type is
 * unsupported or parsing fails.
 */
package com.priberix.admiral.client.config.manage;

import java.math.BigDecimal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用于维护将要进行的动态配置操作的数据结构
 *
 */
public class InvokeRequest {
    /**
     * Static so that the static convertValue can log conversion failures as well.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(InvokeRequest.class);

    /**
     * 元素信息
     */
    private ManagedObject managedObject;

    /**
     * 配置中心下发的value
     */
    private String value;

    /**
     * Arguments are stored without checks; a null managedObject is accepted here and only handled
     * later by invoke.
     */
    public InvokeRequest(ManagedObject managedObject, String value) {
        this.managedObject = managedObject;
        this.value = value;
    }

    /**
     * @return the value
     */
    public String getValue() {
        return value;
    }

    /**
     * 使用反射调用
     *
     * @throws Exception
     */
    public void invoke() throws Exception {
        // A missing target is logged and ignored rather than thrown, so the caller sees a normal
        // return.
        if (managedObject == null) {
            LOGGER.warn("Take a invoke task from the queue, but it's managed element is null, so ignore it");
            return;
        }
        // When isRealExist reports false, there is no instance to write to, so the request is
        // dropped with a warning.
        if (!managedObject.isRealExist()) {
            LOGGER.warn("This managed object's object reference is null, so ignore it");
            return;
        }

        if (managedObject instanceof ManagedFieldObject) {
            ManagedFieldObject managedFieldObject = (ManagedFieldObject) managedObject;
            // Without setAccessible, writing a private field through reflection would throw
            // IllegalAccessException.
            managedFieldObject.getField().setAccessible(true);
            // Example: an int field with value "42" is converted to Integer 42, which Field.set
            // unboxes into the field.
            managedFieldObject.getField().set(managedFieldObject.getObjectRef().get(),
                    convertValue(value, managedFieldObject.getField().getType()));

            // The guard keeps getObjectRef().get() and the argument array from being evaluated
            // when debug logging is off.
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Set value {} to the field {} of object {}", value, managedFieldObject.getField().getName(),
                        managedFieldObject.getObjectRef().get());
            }
            return;
        }
        if (managedObject instanceof ManagedMethodObject) {
            ManagedMethodObject managedMethodObject = (ManagedMethodObject) managedObject;
            // Unlike the field branch, the string is passed unconverted, so the method must take a
            // single String-compatible parameter.
            managedMethodObject.getMethod().invoke(managedMethodObject.getObjectRef().get(), value);

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Invoke method {} of object {} with argument {}", managedMethodObject.getMethod().getName(),
                                managedMethodObject.getObjectRef().get(), value);
            }
            return;
        }
    }

    /** 类型转换, 支持基本类型，以及基本类型的包装类，这部分功能要与ClientUtils.contains(...)同步
     * @Param: [value, argType]
     * @Return: java.lang.Object
     */
    public static Object convertValue(String value, Class<?> argType) {
        try {
            // Primitive types are matched by name: int.class.getName() is "int". The first
            // matching branch wins.
            if (argType.equals(Boolean.class) || argType.getName().equals("boolean")) {
                return Boolean.valueOf(value);
            } else if (argType.equals(Byte.class) || argType.getName().equals("byte")) {
                return Byte.valueOf(value);
            } else if (argType.equals(Integer.class) || argType.getName().equals("int")) {
                return Integer.valueOf(value);
            } else if (argType.equals(Short.class) || argType.getName().equals("short")) {
                return Short.valueOf(value);
            } else if (argType.equals(Long.class) || argType.getName().equals("long")) {
                return Long.valueOf(value);
            } else if (argType.equals(Float.class) || argType.getName().equals("float")) {
                return Float.valueOf(value);
            } else if (argType.equals(Double.class) || argType.getName().equals("double")) {
                return Double.valueOf(value);
            } else if (argType.equals(BigDecimal.class)) {
                return new BigDecimal(value);
            } else if (argType.equals(Character.class) || argType.getName().equals("char")) {
                // Only the first character is kept: "xyz" becomes 'x'. An empty string throws and
                // falls into the catch below.
                return Character.valueOf(value.charAt(0));
            } else if (argType.equals(String.class)) {
                return value;
            } else {
                // 不支持的类型
                return value;
            }
        } catch (Exception e) {
            // Any parse failure is logged and the original string is returned:
            // Integer.valueOf("abc") throws NumberFormatException.
            LOGGER.error("The type convert error when set a field.", e);
            // 类型转换失败
            return value;
        }
    } // end method convertValue(...)

    @Override
    public String toString() {
        // A newline is placed before the value, so a long value starts on its own line.
        return "InvokeRequest [managedElement=" + managedObject + ", value=\n" + value + "]";
    }

} // end class InvokeRequest
