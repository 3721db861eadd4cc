/*
 * Holds one application's identity and settings, and builds the runtime parts from them when
 * start() runs: a property holder, an object manager, a registry client and, in REMOTE mode, a
 * connection manager. start() first rewrites the managed classes found under the configured scan
 * paths. It then loads properties, from the server with retries in REMOTE mode and from local
 * files otherwise, chooses a real or mock registry client, and finally registers the context
 * globally under its app name. close() releases whatever start() created and unregisters the
 * context. Fields filled in start() are null before it runs, and both methods are synchronized on
 * the context.
 */
package com.priberix.admiral.client;

import com.priberix.admiral.client.auth.AuthPair;
import com.priberix.admiral.client.buildin.BuildinResourceManager;
import com.priberix.admiral.client.config.manage.ManagedClassModifier;
import com.priberix.admiral.client.config.manage.ObjectManager;
import com.priberix.admiral.client.config.prop.AdmiralPropertyHolder;
import com.priberix.admiral.client.config.prop.PropertyHolder;
import com.priberix.admiral.client.net.http.AdmiralHttpClient;
import com.priberix.admiral.client.net.netty.ConnectionManager;
import com.priberix.admiral.client.register.AdmiralRegistryClient;
import com.priberix.admiral.client.register.LocalMockRegistryClient;
import com.priberix.admiral.client.register.RegistryClient;
import com.priberix.admiral.client.utils.RetryAction;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * description: 应用的Admiral客户端上下文，start()后可读取配置、管理对象、使用注册中心
 *
 */
public class AdmiralClientContext {

    private static final Logger LOGGER = LoggerFactory.getLogger(AdmiralClientContext.class);

    private final String appName;

    private final ClientEnvironment env;

    private final String zone;

    private final String group;

    private final ClientLaunchMode launchMode;

    /**
     * A Boolean, so it may be null; it is only stored and returned here.
     */
    private final Boolean localPropsFirst;

    private final AuthPair authPair;

    private PropertyHolder propertyHolder;

    private ObjectManager objectManager;

    private ConnectionManager connectionManager;

    private RegistryClient registryClient;

    public AdmiralClientContext(String appName, String appKey, String secretKey, ClientEnvironment env, String zone,
                                String group, ClientLaunchMode launchMode, Boolean localPropsFirst) {
        this.appName = appName;
        this.env = env;
        this.zone = zone;
        this.group = group;
        this.launchMode = launchMode;
        this.localPropsFirst = localPropsFirst;
        // The pair holds the raw keys here; it is encrypted only in REMOTE mode, inside start().
        this.authPair = new AuthPair(appName, appKey, secretKey);
    }

    /**
     * 启动上下文：改写被管理的类，加载配置（REMOTE模式从服务端加载，失败时使用本地持久化文件），建立连接并注册到全局
     */
    public synchronized void start() throws Exception {
        // The setting is a comma-separated list; a missing or blank value yields an empty array.
        String[] scanPackagePaths = split(ClientConfig.getString(ClientConfig.SACN_PACKAGE_PATH));
        // An empty scan-path list falls back to DEFAULT_SCANING_CLASSES_PATH, but the class list
        // gets no fallback and may stay empty.
        ManagedClassModifier.modify(scanPackagePaths.length > 0 ? scanPackagePaths : ManagedClassModifier.DEFAULT_SCANING_CLASSES_PATH,
                split(ClientConfig.getString(ClientConfig.SACN_CLASSES)));

        objectManager = new ObjectManager();
        propertyHolder = new AdmiralPropertyHolder(this);
        // The object manager reads configured values through this holder.
        objectManager.setPropertyHolder(propertyHolder);

        if (launchMode == ClientLaunchMode.REMOTE) {
            // The pair is encrypted before any server call in this branch.
            authPair.encrypt();
            AdmiralHttpClient.setServerHttpAddress(AdmiralHttpClient.getServerHttpAddress());
            // The retry count defaults to 4 and the wait between attempts to 3 seconds;
            // loadFromRemote is the action repeated.
            boolean loaded = new RetryAction(ClientConfig.getInt(ClientConfig.LOAD_INIT_CONFIG_RETRY_COUNT, 4), propertyHolder::loadFromRemote,
                    ClientConfig.getInt(ClientConfig.RETRY_INTEVAL, 3), TimeUnit.SECONDS).doRetry();
            // If the remote load still fails, start() falls back to the local files instead of
            // throwing.
            if (!loaded) {
                LOGGER.warn("Can not load the configuration of {} from admiral server, use the local files instead.", appName);
                propertyHolder.loadFromLocal();
            }
            // The registry client is built on the connection manager before that manager is
            // started.
            connectionManager = new ConnectionManager(this);
            registryClient = new AdmiralRegistryClient(connectionManager);
            connectionManager.start();
        } else {
            propertyHolder.loadFromLocal();
            // No connection manager exists in this branch, so getConnectionManager() returns null
            // and close() skips it.
            registryClient = new LocalMockRegistryClient();
        }

        // Built-in resources are initialised only after properties are loaded, in either branch.
        BuildinResourceManager.init(objectManager);
        // Registration comes last, so if an earlier step throws, the context is never registered.
        ContextRegistry.registry(appName, this);
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("##### Admiral client context of {} has started in {} mode.", appName, launchMode);
        }
    }

    /**
     * 关闭上下文：停止线程、关闭连接并从全局反注册
     */
    public synchronized void close() {
        // The null checks let close() run before start() or after a start() that failed partway.
        if (registryClient != null) {
            registryClient.close();
        }
        if (connectionManager != null) {
            connectionManager.close();
        }
        if (objectManager != null) {
            objectManager.close();
        }
        // Unregistering runs even when start() never completed.
        ContextRegistry.unregister(this);
    }

    private static String[] split(String value) {
        // Trims the value and splits on commas along with any spaces around them, so " a , b,c "
        // gives [a, b, c]; null or blank gives an empty array.
        return value == null || value.trim().isEmpty() ? new String[0] : value.trim().split("\\s*,\\s*");
    }

    public String getAppName() {
        return appName;
    }

    public String getAdmiralEnv() {
        // Throws NullPointerException if env was passed as null.
        return env.getValue();
    }

    public String getZone() {
        return zone;
    }

    public String getGroup() {
        return group;
    }

    public Boolean getLocalPropsFirst() {
        return localPropsFirst;
    }

    public AuthPair getAuthPair() {
        return authPair;
    }

    public PropertyHolder getPropertyHolder() {
        return propertyHolder;
    }

    public ObjectManager getObjectManager() {
        return objectManager;
    }

    public ConnectionManager getConnectionManager() {
        return connectionManager;
    }

    public RegistryClient getRegistryClient() {
        return registryClient;
    }
}
