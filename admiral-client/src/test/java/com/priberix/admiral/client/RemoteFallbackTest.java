/*
 * Checks that a client whose REMOTE start is refused by the stub server still serves the value
 * from an earlier accepted start, and reports its connection as unavailable.
 */
package com.priberix.admiral.client;

import static com.priberix.admiral.client.AdmiralTestSupport.SECRET;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import stub.admiral.server.StubAdmiralServer;

/**
 * A REMOTE start that the server refuses falls back to the persisted files.
 */
public class RemoteFallbackTest {

    @Test
    public void wrongSecretFallsBackToPersistedFiles() throws Exception {
        // The static map keeps this entry after the test, as nothing here removes it.
        ClientConfig.SYSTEM_CONFIG_PROPS.put(ClientConfig.LOAD_INIT_CONFIG_RETRY_COUNT, "1");
        StubAdmiralServer stub = AdmiralTestSupport.startStub(0);
        try {
            AdmiralClientContext first = AdmiralTestSupport.context(SECRET, ClientLaunchMode.REMOTE);
            first.start();
            first.close();
            AdmiralTestSupport.editValue("demo.greeting", "changed on the server");

            AdmiralClientContext refused = AdmiralTestSupport.context("wrong-secret", ClientLaunchMode.REMOTE);
            refused.start();
            // The server's value was edited before this start, so getting the old value shows it
            // did not come from the server.
            assertEquals("hello from admiral", refused.getPropertyHolder().getValue("demo.greeting"));
            assertFalse(refused.getConnectionManager().isAvailable());
            refused.close();
        } finally {
            stub.stop();
        }
    }
}
