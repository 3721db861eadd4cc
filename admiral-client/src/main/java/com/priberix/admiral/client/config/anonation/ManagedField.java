package com.priberix.admiral.client.config.anonation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 配合@ManagedResource使用，标识为一个be manage的字段
 *
 */
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface ManagedField {
    /**
     * 本字段对应的key信息
     */
    String key() default "";

    /**
     * 本字段是不是需要增加volatile关键字
     */
    boolean isVolatile() default true;
}
