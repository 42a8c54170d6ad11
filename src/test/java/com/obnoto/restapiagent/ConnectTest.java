/*
 * Checks that the agent connects with its stored token, stays offline without reconnecting once
 * the token is blank, and reconnects with a newly set one.
 */
package com.obnoto.restapiagent;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ConnectTest {

    @BeforeAll
    static void start() throws Exception {
        Agent.start();
    }

    @Test
    void connectsWithItsTokenAndStaysOfflineWithout() throws Exception {
        assertEquals(Agent.TOKEN, Agent.connections.get(0).get("obnoto-token"));
        Agent.await(() -> "ONLINE".equals(Main.mainFrame.lblOnlineStatus.getText()));

        // Written straight to the stored setting, bypassing the checks of setApiToken.
        Main.settManager.setProperty("restApiKeyEnc", "");
        int connected = Agent.connections.size();
        Main.rest.reconnectWebsocket();
        Agent.await(() -> "OFFLINE".equals(Main.mainFrame.lblOnlineStatus.getText()));
        // Two seconds with no new handshake show that no connection was made without a token.
        Thread.sleep(2000);
        assertEquals(connected, Agent.connections.size());

        Main.settManager.setApiToken("other.token");
        Main.rest.reconnectWebsocket();
        Agent.await(() -> Agent.connections.size() > connected);
        assertEquals("other.token", Agent.connections.get(connected).get("obnoto-token"));
        // Two announcements: the one from startup and the one from this reconnection.
        Agent.await(() -> Agent.messages.stream().filter("proxyAgentInit"::equals).count() == 2);
    }
}
