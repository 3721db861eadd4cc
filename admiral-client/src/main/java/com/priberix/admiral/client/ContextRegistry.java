/*
 * Keeps a static, JVM-wide map from application name to its AdmiralClientContext, so any code can
 * find a context by name or by the app name from ClientConfig. Registration and unregistration
 * keep at most one context per name. Every method that touches a single entry is synchronized on
 * the class, so check-then-put and get-then-remove sequences cannot interleave.
 */
package com.priberix.admiral.client;

import com.alibaba.fastjson.JSON;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * description: 当前JVM实例的Context注册服务
 *
 */
public class ContextRegistry {

    private static final Logger LOGGER = LoggerFactory.getLogger(ContextRegistry.class);

    // 全部应用的Context
    private static final Map<String, AdmiralClientContext> APPNAME_TO_CONTEXT = new ConcurrentHashMap<>();

    /**
     * 注册应用对应的Context，同一应用只能对应一个Context 并且在单个客户端JVM中注册时，一个应用只能有一个Context 否则视为错误发生
     *
     * @param appName
     * @param context
     */
    public synchronized static void registry(String appName, AdmiralClientContext context) {
        // The first context registered under a name wins. A later call with the same name only
        // logs an error, keeps the old context and throws nothing. A null appName makes
        // ConcurrentHashMap throw NullPointerException.
        AdmiralClientContext oldContext = APPNAME_TO_CONTEXT.get(appName);
        if (oldContext == null) {
            APPNAME_TO_CONTEXT.put(appName, context);
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("##### Application [{}]'s context has been registered successfully.", appName);
            }
        } else {
            String errMsg = String.format(
                    "Application[%s]'s context has been created before," + " so you can not be allowed to create a new one with the same name again.",
                    appName);
            LOGGER.error(errMsg);
        }
    }

    /**
     * 根据appName解析配置占位符
     *
     * @param appName
     * @param placeholder
     * @return
     */
    public synchronized static String resolvePlaceholder(String appName, String placeholder) {
        try {
            // An unregistered app name makes get return null, so the chained call throws. That
            // exception is caught with any other, logged, and turned into a null result.
            return APPNAME_TO_CONTEXT.get(appName).getPropertyHolder().getValue(placeholder);
        } catch (Exception e) {
            LOGGER.error("Can not find the configuration item value with key-{} and appName-{} in global context registry, " + "error : {}", placeholder,
                    appName, e.getMessage());
            return null;
        }
    }

    /**
     * 反注册一个应用名的上下文
     *
     * @param context
     */
    public synchronized static void unregister(AdmiralClientContext context) {
        AdmiralClientContext currentContext = APPNAME_TO_CONTEXT.get(context.getAppName());
        // The two-argument remove deletes the entry only when it still maps to this same context
        // by equals. If another context now owns the name, that entry stays and only the warning
        // below is logged.
        APPNAME_TO_CONTEXT.remove(context.getAppName(), context);
        if (currentContext != null && !currentContext.equals(context)) {
            LOGGER.warn("The context being closed is not same as the context in the global memory, {} - {}", currentContext, context);
        }
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("****** Unregister the context {} from global memeory.", context);
        }
    }

    /**
     * 根据应用名获取相应的上下文
     *
     * @param appName
     * @return
     */
    public synchronized static AdmiralClientContext getContext(String appName) {
        return APPNAME_TO_CONTEXT.get(appName);
    }

    /**
     * 未输入appName，取系统配置的appName，获取相应的上下文
     *
     * @return
     */
    public synchronized static AdmiralClientContext getContext() {
        // When ADMIRAL_APP_NAME was set in neither source, sysAppName is null, and
        // ConcurrentHashMap.get(null) throws NullPointerException instead of returning null.
        String sysAppName = ClientConfig.getString(ClientConfig.ADMIRAL_SYS_APPNAME);
        return APPNAME_TO_CONTEXT.get(sysAppName);
    }

    /**
     * 获取所有注册应用的应用名
     *
     * @return
     */
    public static Set<String> getAllRegisteredContextName() {
        // Returns the map's live key view rather than a copy, so later registrations and removals
        // show through it.
        return APPNAME_TO_CONTEXT.keySet();
    }

    /**
     * 打印记录当前JVM中的上下文
     */
    public static void print() {
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("Registry contexts : \n{}", JSON.toJSONString(APPNAME_TO_CONTEXT, true));
        }
    }

}
