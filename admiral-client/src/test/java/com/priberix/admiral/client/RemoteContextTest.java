package com.priberix.admiral.client;

import static com.priberix.admiral.client.AdmiralTestSupport.APP;
import static com.priberix.admiral.client.AdmiralTestSupport.APP_KEY;
import static com.priberix.admiral.client.AdmiralTestSupport.SECRET;
import static com.priberix.admiral.client.AdmiralTestSupport.eventually;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.priberix.admiral.client.buildin.pushtools.PushByOutClient;
import com.priberix.admiral.client.buildin.pushtools.PushEvent;
import com.priberix.admiral.client.config.MessageProcessor;
import com.priberix.admiral.client.config.anonation.ManagedField;
import com.priberix.admiral.client.config.anonation.ManagedMethod;
import com.priberix.admiral.client.config.anonation.ManagedResource;
import com.priberix.admiral.client.net.http.AdmiralHttpClient;
import com.priberix.admiral.client.transport.protocol.AdmiralMessage;
import com.priberix.admiral.client.transport.protocol.MessageType;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.LoggerFactory;

import stub.admiral.server.StubAdmiralServer;

/**
 * A REMOTE context against the stand-in server: start, push, view requests, remote log level, upkeep.
 */
public class RemoteContextTest {

    private static StubAdmiralServer stub;
    private static AdmiralClientContext context;

    // 只以Object引用：测试类的方法签名若出现该类型，它会在改写前被加载
    @ManagedResource
    public static class RemoteBean {
        @ManagedField(key = "demo.greeting")
        private String greeting;

        /**
         * Appended to by the notifying thread while the test thread reads it, hence a
         * copy-on-write list; each demo.timeout notification adds one entry.
         */
        final List<String> timeouts = new CopyOnWriteArrayList<>();

        @ManagedMethod(key = "demo.timeout")
        public void onTimeout(String value) {
            timeouts.add(value);
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        // A 300 ms watcher period lets reconnectsAfterServerClosesConnection see the channel come
        // back within the 10 s wait.
        ClientConfig.SYSTEM_CONFIG_PROPS.put(ClientConfig.WATCH_CONNECTED_TIMER_PERIOD, "300");
        stub = AdmiralTestSupport.startStub(StubAdmiralServer.DEFAULT_PUSH_PORT);
        context = AdmiralTestSupport.context(SECRET, ClientLaunchMode.REMOTE);
        context.start();
    }

    @AfterClass
    public static void stop() {
        context.close();
        stub.stop();
    }

    @Test
    public void startLoadsPersistsAndRegisters() throws Exception {
        // Both values come from the stub's data file, loaded when the context starts.
        assertEquals("hello from admiral", context.getPropertyHolder().getValue("demo.greeting"));
        assertEquals("east", context.getPropertyHolder().getValue("demo.region"));
        // The persisted copy is read from target/.admiral under the name
        // demo-app_d_dev_zone1.data.
        String persisted = new String(Files.readAllBytes(Paths.get("target", ".admiral", APP + "_d_dev_zone1.data")), StandardCharsets.UTF_8);
        assertTrue(persisted.contains("hello from admiral"));
        assertTrue(context.getConnectionManager().isAvailable());
        assertEquals(context, ContextRegistry.getContext(APP));
        ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger(ContextRegistry.class)).setLevel(Level.INFO);
        ContextRegistry.print();
    }

    @Test
    public void developerPushUpdatesHolderFileAndManagedObjects() throws Exception {
        Object bean = new RemoteBean();
        // Waits until the new instance holds the current greeting, so the later check sees the
        // pushed value and not the start value.
        assertTrue(eventually(() -> "hello from admiral".equals(((RemoteBean) bean).greeting)));

        // The data file is edited before the push, so the push that follows carries the new value.
        AdmiralTestSupport.editValue("demo.greeting", "pushed value");
        String answer = PushByOutClient.doPush(PushEvent.builder(APP, APP_KEY, SECRET).setConfigKey("demo.greeting")
                .setDataCenter("idc").setPushEnv("local").setNeedPush(true).build());
        // pushedClients must be 1, matching the single context connected to the stub.
        assertEquals(1, JSON.parseObject(answer).getJSONObject("body").getIntValue("pushedClients"));
        assertTrue(eventually(() -> "pushed value".equals(((RemoteBean) bean).greeting)));
        // The push must update the holder and the persisted file as well as the managed field.
        assertEquals("pushed value", context.getPropertyHolder().getValue("demo.greeting"));
        String persisted = new String(Files.readAllBytes(Paths.get("target", ".admiral", APP + "_d_dev_zone1.data")), StandardCharsets.UTF_8);
        assertTrue(persisted.contains("pushed value"));
    }

    @Test
    public void developerPushWithoutEventOrFieldReturnsMessage() {
        // doPush returns a message rather than throwing when the event or its configKey is
        // missing.
        assertEquals("push param object is null,  please check it", PushByOutClient.doPush(null));
        assertEquals("param configKey is null, please check it", PushByOutClient.doPush(
                PushEvent.builder(APP, APP_KEY, SECRET).setDataCenter("idc").setPushEnv("local").setNeedPush(true).build()));
    }

    @Test
    public void lowerRangeItemDoesNotNotifyAndStaticItemIsIgnored() throws Exception {
        RemoteBean bean = new RemoteBean();
        Object ref = bean;
        // Waits for the start-up notification first, so the later checks concern only the message
        // sent below.
        assertTrue(eventually(() -> !((RemoteBean) ref).timeouts.isEmpty()));
        // Three items for demo.timeout: 5 at project range, 6 at group range marked static, and 7
        // at application range. Only 7 is expected to reach the bean and the holder, since the
        // static item is ignored and the project-range item does not notify.
        String items = "[{\"configKey\":\"demo.timeout\",\"configValue\":\"5\",\"dynamicVersion\":\"2\",\"configRangeKey\":\"{@project}#demo\","
                + "\"configType\":\"properties\",\"static\":false,\"unusable\":false},"
                + "{\"configKey\":\"demo.timeout\",\"configValue\":\"6\",\"dynamicVersion\":\"2\",\"configRangeKey\":\"{@group}#group1\","
                + "\"configType\":\"properties\",\"static\":true,\"unusable\":false},"
                + "{\"configKey\":\"demo.timeout\",\"configValue\":\"7\",\"dynamicVersion\":\"2\",\"configRangeKey\":\"{@application}#demo-app\","
                + "\"configType\":\"properties\",\"static\":false,\"unusable\":false}]";
        // Processed directly, with no network round trip, so the outcome depends only on the
        // message body.
        MessageProcessor.process(context, AdmiralMessage.create().buildHeaderType(MessageType.CONFIG_DATA_CHANGE).buildBody(items));

        assertTrue(eventually(() -> ((RemoteBean) ref).timeouts.contains("7")));
        assertFalse(bean.timeouts.contains("5") || bean.timeouts.contains("6"));
        assertEquals("7", context.getPropertyHolder().getValue("demo.timeout"));
    }

    @Test
    public void itemWithoutFlagsIsAppliedAsDynamic() {
        // This item has no static or unusable fields and is expected to be applied as a dynamic
        // value.
        String items = "[{\"configKey\":\"demo.unflagged\",\"configValue\":\"set\",\"dynamicVersion\":\"1\","
                + "\"configRangeKey\":\"{@application}#demo-app\",\"configType\":\"properties\"}]";
        MessageProcessor.process(context, AdmiralMessage.create().buildHeaderType(MessageType.CONFIG_DATA_CHANGE).buildBody(items));
        assertEquals("set", context.getPropertyHolder().getValue("demo.unflagged"));
    }

    @Test
    public void serverViewsClientConfiguration() throws Exception {
        // The configRangeKey parameter is {@application}#demo-app in percent-encoded form.
        String base = "http://127.0.0.1:" + stub.getHttpPort() + "/view_client_config?appName=demo-app&configRangeKey=%7B%40application%7D%23demo-app";
        JSONObject answer = httpGet(base + "&configType=properties&keys=demo.region,demo.timeout");
        assertEquals(MessageType.REQUEST_RESPONSE.name(), answer.getString("messageType"));
        assertTrue(answer.getString("body").contains("demo.timeout"));

        // Without configType, the same request is answered with ERROR_MESSAGE and code 400.
        JSONObject error = httpGet(base + "&keys=demo.timeout");
        assertEquals(MessageType.ERROR_MESSAGE.name(), error.getString("messageType"));
        assertEquals(400, error.getIntValue("code"));
    }

    @Test
    public void loggerSettingChangesLogbackLevels() throws Exception {
        LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        // WARN is the level expected for com.priberix before the pushed setting changes it to
        // ERROR.
        assertTrue(eventually(() -> Level.WARN.equals(loggerContext.getLogger("com.priberix").getLevel())));

        // The setting is a JSON object naming the logger and its new level.
        AdmiralTestSupport.editValue("buildin.logger.setting", "{\"logger\":\"com.priberix\",\"level\":\"ERROR\"}");
        PushByOutClient.doPush(PushEvent.builder(APP, APP_KEY, SECRET).setConfigKey("buildin.logger.setting")
                .setDataCenter("idc").setPushEnv("local").setNeedPush(true).build());
        assertTrue(eventually(() -> Level.ERROR.equals(loggerContext.getLogger("com.priberix").getLevel())));
    }

    @Test
    public void reconnectsAfterServerClosesConnection() throws Exception {
        stub.closeConnections();
        assertTrue(eventually(() -> !context.getConnectionManager().isAvailable()));
        // The channel must first drop, then the watcher's reconnect must bring it back.
        assertTrue(eventually(() -> context.getConnectionManager().isAvailable()));
    }

    @Test
    public void healthCheckAnswersWhetherServerLives() throws Exception {
        assertTrue(AdmiralHttpClient.serverHealthCheck());
        String address = AdmiralHttpClient.getServerHttpAddress();
        // Binds an ephemeral port and closes it at once, giving an address that most likely has no
        // listener, so the health check must fail.
        try (ServerSocket unused = new ServerSocket(0)) {
            AdmiralHttpClient.setServerHttpAddress("127.0.0.1:" + unused.getLocalPort());
        }
        try {
            assertFalse(AdmiralHttpClient.serverHealthCheck());
        } finally {
            // Restored so that later tests on the shared context reach the stub again.
            AdmiralHttpClient.setServerHttpAddress(address);
        }
    }

    private static JSONObject httpGet(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return JSON.parseObject(new String(readAll(in), StandardCharsets.UTF_8));
        }
    }

    private static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads until read() returns -1 at end of stream; with a 4096-byte buffer, read() blocks
        // for at least one byte, so 0 does not occur.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
