package com.priberix.admiral.client;

import static com.priberix.admiral.client.AdmiralTestSupport.SECRET;
import static com.priberix.admiral.client.AdmiralTestSupport.eventually;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stub.admiral.server.StubAdmiralServer;

/**
 * Idle handling after registration: heartbeats on writer idle keep the connection, reader idle closes it.
 */
public class IdleHandlingTest {

    private static StubAdmiralServer stub;

    @BeforeClass
    public static void start() throws Exception {
        // 监控定时器只在启动时检查一次，不掩盖空闲关闭
        ClientConfig.SYSTEM_CONFIG_PROPS.put(ClientConfig.WATCH_CONNECTED_TIMER_PERIOD, "600000");
        stub = AdmiralTestSupport.startStub(0);
    }

    @AfterClass
    public static void stop() {
        stub.stop();
    }

    /**
     * Idle times go into the static config map before start(), since addIdleTimer reads them when
     * registration completes. The map is shared across tests, so each test sets both values.
     */
    private static AdmiralClientContext startWithIdleTimes(String writerIdle, String readerIdle) throws Exception {
        ClientConfig.SYSTEM_CONFIG_PROPS.put(ClientConfig.IDLE_WRITER_TIME, writerIdle);
        ClientConfig.SYSTEM_CONFIG_PROPS.put(ClientConfig.IDLE_READER_TIME, readerIdle);
        AdmiralClientContext context = AdmiralTestSupport.context(SECRET, ClientLaunchMode.REMOTE);
        context.start();
        return context;
    }

    @Test
    public void heartbeatsKeepTheConnection() throws Exception {
        AdmiralClientContext context = startWithIdleTimes("200", "800");
        try {
            // 2500 ms covers more than three 800 ms reader-idle periods, so the channel is still
            // available only if no reader-idle close happened while heartbeats went out every 200
            // ms.
            Thread.sleep(2500);
            assertTrue(context.getConnectionManager().isAvailable());
        } finally {
            context.close();
        }
    }

    @Test
    public void readerIdleClosesTheConnection() throws Exception {
        // A writer idle of 0 turns off heartbeats, so the handler closes the channel after 500 ms
        // without reads. The 600000 ms watcher period keeps a reconnect out of the 10 s wait.
        AdmiralClientContext context = startWithIdleTimes("0", "500");
        try {
            assertTrue(context.getConnectionManager().isAvailable());
            assertTrue(eventually(() -> !context.getConnectionManager().isAvailable()));
        } finally {
            context.close();
        }
    }
}
