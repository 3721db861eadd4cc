package com.priberix.admiral.client;

import static com.priberix.admiral.client.AdmiralTestSupport.SECRET;
import static com.priberix.admiral.client.AdmiralTestSupport.eventually;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.priberix.admiral.client.register.RegistryClient;
import com.priberix.admiral.client.register.RegistryEventType;
import com.priberix.admiral.client.register.model.resp.RealResult;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stub.admiral.server.StubAdmiralServer;

/**
 * The registry client of a REMOTE context, through the stand-in server.
 */
public class RegistryTest {

    private static StubAdmiralServer stub;
    private static AdmiralClientContext context;
    private static RegistryClient registry;

    @BeforeClass
    public static void start() throws Exception {
        // A 300 ms watcher period lets the client reconnect soon after closeConnections().
        ClientConfig.SYSTEM_CONFIG_PROPS.put(ClientConfig.WATCH_CONNECTED_TIMER_PERIOD, "300");
        stub = AdmiralTestSupport.startStub(0);
        context = AdmiralTestSupport.context(SECRET, ClientLaunchMode.REMOTE);
        context.start();
        registry = context.getRegistryClient();
    }

    @AfterClass
    public static void stop() {
        context.close();
        stub.stop();
    }

    private static RealResult await(com.priberix.admiral.client.register.model.resp.FutureResult future) throws Exception {
        // Each registry call returns a future; the 5 s limit bounds every wait.
        return future.get(5, TimeUnit.SECONDS);
    }

    @Test
    public void publishThenLookupAndGetChildren() throws Exception {
        assertEquals(200, await(registry.publish("/services/a", "data-a")).getCode());
        await(registry.publish("/services/b", "data-b"));

        RealResult lookup = await(registry.lookup("/services/a"));
        assertTrue(lookup.isSuccess());
        assertEquals("data-a", lookup.getData());
        // Children come back as a JSON array of names relative to the parent, for example "a" and
        // "b" under /services.
        List<String> children = JSON.parseArray(await(registry.getChildren("/services")).getData(), String.class);
        assertTrue(children.contains("a") && children.contains("b"));
    }

    @Test
    public void subscriptionCallbackSurvivesReconnectUntilUnsubscribed() throws Exception {
        List<String> received = new CopyOnWriteArrayList<>();
        await(registry.publish("/watched", "v0"));
        assertEquals(200, await(registry.subscribe("/watched", RegistryEventType.TopicDataChanged, received::add)).getCode());

        await(registry.publish("/watched", "v1"));
        assertTrue(eventually(() -> received.contains("v1")));

        // Dropping the connection makes the watcher reconnect, and reconnect() resubmits the
        // stored subscription.
        stub.closeConnections();
        assertTrue(eventually(() -> !context.getConnectionManager().isAvailable()));
        // The publish is repeated on every poll, so v2 counts as received only once a publish
        // lands after the subscription is active again.
        assertTrue(eventually(() -> {
            await(registry.publish("/watched", "v2"));
            return received.contains("v2");
        }));

        await(registry.unsubscribe("/watched", RegistryEventType.TopicDataChanged));
        // The count is taken after unsubscribe, and it must be unchanged 300 ms after v3 is
        // published.
        int count = received.size();
        await(registry.publish("/watched", "v3"));
        Thread.sleep(300);
        assertEquals(count, received.size());
    }

    @Test
    public void failingCallbackDoesNotStopLaterNotifications() throws Exception {
        List<String> received = new CopyOnWriteArrayList<>();
        await(registry.publish("/failing", "v0"));
        await(registry.subscribe("/failing", RegistryEventType.TopicDataChanged, data -> {
            received.add(data);
            // Throws after recording the value, so a later v2 arriving shows that the failure did
            // not end notifications.
            throw new IllegalStateException("callback failed on " + data);
        }));
        await(registry.publish("/failing", "v1"));
        await(registry.publish("/failing", "v2"));
        assertTrue(eventually(() -> received.contains("v2")));
    }

    @Test
    public void deletedTopicIsMissing() throws Exception {
        await(registry.publish("/doomed", "x"));
        assertEquals(200, await(registry.delete("/doomed")).getCode());
        assertEquals(404, await(registry.lookup("/doomed")).getCode());
    }
}
