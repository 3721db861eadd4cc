/*
 * Builds one static, process-wide table of client settings when the class is first loaded and
 * serves string and integer lookups from it. The app name and server HTTP address come from a JVM
 * system property or, failing that, an environment variable of the same name. The server domain
 * comes from the system property "admiral.server.domain" or the environment variable
 * ADMIRAL_SERVER_DOMAIN. Every other key gets a fixed default. The public String constants are the
 * lookup keys; the two long constants are plain values that are never stored in the table.
 */
package com.priberix.admiral.client;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientConfig {

    private static final Logger LOGGER = LoggerFactory.getLogger(ClientConfig.class);

    // 扫描管理方法的路径
    public static final String SACN_PACKAGE_PATH = "scan.package.path";

    // 扫描管理方法的类
    public static final String SACN_CLASSES = "scan.classes";

    // 管理端后端服务的DNS域名地址参数名
    public static final String ADMIRAL_SERVER_NODES_DNS_DOMAIN = "admiral.server.dns.domain";

    // 管理端后端服务配置的端口号
    public static final String ADMIRAL_SERVER_PORT_DNS = "admiral.server.dns.port";

    // 建立HTTP连接的超时时间
    public static final String HTTP_CONNECT_TIME_OUT = "http.connect.timeout";

    // HTTP获取数据超时时间
    public static final String HTTP_READ_TIME_OUT = "http.read.timeout";

    // 读空闲时间
    public static final String IDLE_READER_TIME = "idle.reader.time";

    // 写空闲时间
    public static final String IDLE_WRITER_TIME = "idle.writer.time";

    // 读写总空闲时间
    public static final String IDLE_ALL_TIME = "idle.all.time";

    // 监控连接状态定时器延时
    public static final String WATCH_CONNECTED_TIMER_DELAY = "watch.connected.timer.delay";

    // 监控连接状态定时器周期
    public static final String WATCH_CONNECTED_TIMER_PERIOD = "watch.connected.timer.period";

    // 重试次数
    public static final String LOAD_NODES_LIST_RETRY_COUNT = "load.nodes.list.retry.count";

    // 初始化配置项重试次数
    public static final String LOAD_INIT_CONFIG_RETRY_COUNT = "load.init.conifg.retry.count";

    // 重试周期
    public static final String RETRY_INTEVAL = "retry.inteval";

    // 等待连接的超时时间，15s
    public static final long WAIT_FOR_CONNECTION_ESTABLISHED_TIMEOUT = 15 * 1000;

    // 根据命名和UK映射建立的客户端的连接超时时间，默认10s
    public static final long NETTY_CLIENT_CONNECT_TIMEOUT = 10 * 1000;

    // jvm 启动参数中, 标识系统的name 例：-DADMIRAL_APP_NAME=abcd
    public static final String ADMIRAL_SYS_APPNAME = "ADMIRAL_APP_NAME";

    // jvm 启动参数中, server http服务端地址 例：-Dpriberix.admiral.serverHttpAddress=abcd
    public static final String PRIBERIX_ADMIRAL_SERVERHTTPADDRESS = "priberix.admiral.serverHttpAddress";

    /**
     * Static initializers run in source order, so this field must stay above the static block. If
     * it moved below, the block would write into a null reference during class loading.
     */
    final static Properties SYSTEM_CONFIG_PROPS = new Properties();

    static {
        // For both keys, a non-empty system property wins over the environment variable. If both
        // are unset or empty, no entry is stored and lookups return null.
        setAdmiralAppMetaInfo(ADMIRAL_SYS_APPNAME);
        setAdmiralAppMetaInfo(PRIBERIX_ADMIRAL_SERVERHTTPADDRESS);

        SYSTEM_CONFIG_PROPS.put(SACN_CLASSES, "");
        SYSTEM_CONFIG_PROPS.put(SACN_PACKAGE_PATH, "");

        // The domain is read from differently named sources and stored under
        // ADMIRAL_SERVER_NODES_DNS_DOMAIN. If the property and the environment variable are both
        // absent or empty, the key has no entry at all rather than an empty value.
        String domainInCommandLine = System.getProperty("admiral.server.domain");
        if (domainInCommandLine != null && !domainInCommandLine.isEmpty()) {
            SYSTEM_CONFIG_PROPS.put(ADMIRAL_SERVER_NODES_DNS_DOMAIN, domainInCommandLine);
        } else {
            String domainInEnv = System.getenv("ADMIRAL_SERVER_DOMAIN");
            if (domainInEnv != null && !domainInEnv.isEmpty()) {
                SYSTEM_CONFIG_PROPS.put(ADMIRAL_SERVER_NODES_DNS_DOMAIN, domainInEnv);
            }
        }

        SYSTEM_CONFIG_PROPS.put(ADMIRAL_SERVER_PORT_DNS, "8527");

        SYSTEM_CONFIG_PROPS.put(HTTP_CONNECT_TIME_OUT, "5000");

        SYSTEM_CONFIG_PROPS.put(HTTP_READ_TIME_OUT, "5000");

        SYSTEM_CONFIG_PROPS.put(IDLE_READER_TIME, "60000");

        SYSTEM_CONFIG_PROPS.put(IDLE_WRITER_TIME, "60000");

        SYSTEM_CONFIG_PROPS.put(IDLE_ALL_TIME, "0");

        SYSTEM_CONFIG_PROPS.put(WATCH_CONNECTED_TIMER_DELAY, "0");

        SYSTEM_CONFIG_PROPS.put(WATCH_CONNECTED_TIMER_PERIOD, "20000");

        SYSTEM_CONFIG_PROPS.put(LOAD_NODES_LIST_RETRY_COUNT, "3");

        SYSTEM_CONFIG_PROPS.put(LOAD_INIT_CONFIG_RETRY_COUNT, "4");

        SYSTEM_CONFIG_PROPS.put(RETRY_INTEVAL, "3");

    }

    private static void setAdmiralAppMetaInfo(String key) {
        String appSys = System.getProperty(key);
        if (appSys != null && !appSys.isEmpty()) {
            SYSTEM_CONFIG_PROPS.put(key, appSys);
        } else {
            String appSysEnv = System.getenv(key);
            if (appSysEnv != null && !appSysEnv.isEmpty()) {
                SYSTEM_CONFIG_PROPS.put(key, appSysEnv);
            }
        }
    }

    /**
     * This and getString both return the stored string, or null for a key with no entry, such as
     * the domain when no source set it.
     */
    public static Object getValue(String key) {
        if (SYSTEM_CONFIG_PROPS != null) {
            return SYSTEM_CONFIG_PROPS.getProperty(key);
        }

        return null;
    }

    public static String getString(String key) {
        if (SYSTEM_CONFIG_PROPS != null) {
            return SYSTEM_CONFIG_PROPS.getProperty(key);
        }

        return null;
    }

    /**
     * Integer.valueOf throws on a missing entry (null) as well as on non-numeric text. Both cases
     * are logged as errors and fall back to the default. For example, getInt(RETRY_INTEVAL, 5)
     * gives 3, while getInt("unknown.key", 7) logs an error and gives 7.
     */
    public static Integer getInt(String key, int defaultValue) {
        try {
            return Integer.valueOf(SYSTEM_CONFIG_PROPS.getProperty(key));
        } catch (Exception ex) {
            LOGGER.error("Convert property type error", ex);
        }

        return defaultValue;
    }

}
