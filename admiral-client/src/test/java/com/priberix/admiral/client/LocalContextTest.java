/*
 * Writes dynamic and static data files for local-app under the user home's .admiral folder, then
 * starts one LOCAL context on them for the whole class. The tests check what that context serves:
 * values chosen by range, placeholder resolution, the registry of contexts and the registry
 * client's null answers. They also check managed fields and methods, set at creation and again on
 * notify.
 */
package com.priberix.admiral.client;

import static com.priberix.admiral.client.AdmiralTestSupport.eventually;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.priberix.admiral.client.config.anonation.ManagedField;
import com.priberix.admiral.client.config.anonation.ManagedMethod;
import com.priberix.admiral.client.config.anonation.ManagedResource;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A LOCAL context on persisted files: values, managed objects, the mock registry, the context registry.
 */
public class LocalContextTest {

    private static final String APP = "local-app";

    private static AdmiralClientContext context;

    // 只以Object引用：测试类的方法签名若出现该类型，它会在改写前被加载
    @ManagedResource
    public static class LocalBean {
        @ManagedField(key = "k.timeout")
        private int timeout;

        /**
         * volatile because the notifying thread writes it while eventually() reads it from the
         * test thread.
         */
        volatile String level;

        @ManagedMethod(key = "k.level")
        public void onLevel(String value) {
            level = value;
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        ClientConfig.SYSTEM_CONFIG_PROPS.put(ClientConfig.ADMIRAL_SYS_APPNAME, APP);
        // k.level has a group-range and an application-range value here and a third value in the
        // static file; the tests expect the group value to be served.
        persist(APP + "_d_dev_zone1.data", item("k.level", "group", "{@group}#g1"), item("k.level", "app", "{@application}#local-app"),
                item("k.timeout", "15", "{@application}#local-app"));
        persist(APP + "_s_dev_zone1.data", item("k.level", "static", "{@application}#local-app"), item("k.static", "s", "{@application}#local-app"));
        context = local(APP);
    }

    @AfterClass
    public static void stop() {
        context.close();
    }

    @Test
    public void localStartReadsPersistedValues() {
        assertEquals("group", context.getPropertyHolder().getValue("k.level"));
        assertEquals("s", ContextRegistry.resolvePlaceholder(APP, "k.static"));
        assertSame(context, ContextRegistry.getContext());
        assertEquals("15", context.getPropertyHolder().buildProperties().getProperty("k.timeout"));
    }

    @Test
    public void localRegistryClientReturnsNull() {
        // In LOCAL mode the registry client answers null instead of a future.
        assertNull(context.getRegistryClient().publish("/a", "1"));
        assertNull(context.getRegistryClient().lookup("/a"));
    }

    @Test
    public void managedObjectsGetCurrentAndNotifiedValues() throws Exception {
        Object bean = new LocalBean();
        // Waits for the values applied to a new managed instance: the persisted string "15" must
        // become the int 15, and onLevel must receive the group value.
        assertEquals(true, eventually(() -> ((LocalBean) bean).timeout == 15 && "group".equals(((LocalBean) bean).level)));
        // These notifies bypass the data files; "20" must reach the int field as 20.
        context.getObjectManager().notify("k.timeout", "20");
        context.getObjectManager().notify("k.level", "pushed");
        assertEquals(true, eventually(() -> ((LocalBean) bean).timeout == 20 && "pushed".equals(((LocalBean) bean).level)));
    }

    @Test
    public void registryRefusesDuplicateNameAndUnregistersOnClose() throws Exception {
        AdmiralClientContext other = local("local-other");
        // The second start with the same name is expected to be refused, so the registry keeps the
        // first context.
        local("local-other");
        assertSame(other, ContextRegistry.getContext("local-other"));
        ((ch.qos.logback.classic.Logger) org.slf4j.LoggerFactory.getLogger(ContextRegistry.class)).setLevel(ch.qos.logback.classic.Level.INFO);
        ContextRegistry.print();
        other.close();
        // close() is expected to remove the context from the registry.
        assertNull(ContextRegistry.getContext("local-other"));
    }

    private static AdmiralClientContext local(String appName) throws Exception {
        AdmiralClientContext local = new AdmiralClientContext(appName, "key", "secret", ClientEnvironment.DEV, "zone1", "g1",
                ClientLaunchMode.LOCAL, false);
        local.start();
        return local;
    }

    private static String item(String key, String value, String rangeKey) {
        // Builds one JSON item per line, each for APP with version 1 and both flags false.
        return String.format("{\"appName\":\"%s\",\"configKey\":\"%s\",\"configValue\":\"%s\",\"configRangeKey\":\"%s\","
                + "\"dynamicVersion\":\"1\",\"configType\":\"properties\",\"static\":false,\"unusable\":false}", APP, key, value, rangeKey);
    }

    private static void persist(String file, String... lines) throws Exception {
        Path folder = Paths.get(System.getProperty("user.home"), ".admiral");
        Files.createDirectories(folder);
        // Overwrites any earlier file of the same name.
        Files.write(folder.resolve(file), Arrays.asList(lines), StandardCharsets.UTF_8);
    }
}
