package com.priberix.admiral.client.config.anonation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 配合@ManagedResource使用，标识为一个be manage的方法
 *
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface ManagedMethod {
    /**
     * 该函数对应的key
     */
    String key() default "";
}
