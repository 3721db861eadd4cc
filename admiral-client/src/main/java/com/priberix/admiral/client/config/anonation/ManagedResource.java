package com.priberix.admiral.client.config.anonation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 全部被配置中心管理的资源的根标识，其内可以标识被管理的配置元素，比如属性或者方法
 *
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface ManagedResource {

}
