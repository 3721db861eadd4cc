/*
 * Returns a name for the running JVM taken from its runtime MXBean.
 */
package com.priberix.admiral.client.utils;

import java.lang.management.ManagementFactory;

public class InstanceInfoUtils {

    /**
     * 当前JVM实例的唯一标识：进程号@主机名
     */
    public static String getJvmInstanceCode() {
        // The format depends on the JVM; HotSpot commonly gives pid@hostname.
        return ManagementFactory.getRuntimeMXBean().getName();
    }
}
