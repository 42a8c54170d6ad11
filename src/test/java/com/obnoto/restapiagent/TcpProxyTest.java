/*
 * Runs the agent's TCP session requests against a ServerSocket on the loopback address: TCP_OPEN
 * connects under a session id, TCP_WRITE sends Base64 data to the peer, and bytes or a close from
 * the peer come back as pushed messages. Each test uses its own session id, so the push filter of
 * one test cannot match another test's messages. Closing from the agent's side must end the
 * session, so later writes to it fail.
 */
package com.obnoto.restapiagent;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TcpProxyTest {

    @BeforeAll
    static void start() throws Exception {
        Agent.start();
    }

    /**
     * Waits for a push of this session that has the given field, which tells a data push apart
     * from the CLOSED push of the same session.
     */
    static JsonObject push(String session, String field) throws InterruptedException {
        return Agent.message("proxyAgentPushMessage:", m -> session.equals(m.get("tcpSessionGuid").getAsString()) && m.has(field));
    }

    @Test
    void bytesGoBothWaysAndThePeerClosingIsPushed() throws Exception {
        // Port 0 takes any free port, and a backlog of 1 is enough for the one connection the
        // agent makes.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            JsonObject open = Agent.request("{'method':'TCP_OPEN','tcpSessionGuid':'s1','ip':'127.0.0.1','port':" + server.getLocalPort() + "}");
            assertTrue(open.get("success").getAsBoolean());
            assertEquals("s1", open.get("tcpSessionGuid").getAsString());
            // Accept comes only after TCP_OPEN has replied; the backlog holds the agent's
            // connection until then.
            Socket peer = server.accept();

            JsonObject write = Agent.request("{'method':'TCP_WRITE','tcpSessionGuid':'s1','data':'" + Base64.getEncoder().encodeToString("ping".getBytes()) + "'}");
            assertTrue(write.get("success").getAsBoolean());
            // readNBytes blocks until all four bytes arrive, so the write must have reached the
            // peer before the assertion.
            assertArrayEquals("ping".getBytes(), peer.getInputStream().readNBytes(4));

            peer.getOutputStream().write("pong".getBytes(StandardCharsets.UTF_8));
            assertEquals("pong", new String(Base64.getDecoder().decode(push("s1", "data").get("data").getAsString())));

            peer.close();
            // The peer closing its end is reported as a push whose successText is CLOSED.
            assertEquals("CLOSED", push("s1", "successText").get("successText").getAsString());
        }
    }

    @Test
    void closeAnswersClosedAndEndsTheSession() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Agent.request("{'method':'TCP_OPEN','tcpSessionGuid':'s2','ip':'127.0.0.1','port':" + server.getLocalPort() + "}");
            Socket peer = server.accept();
            JsonObject close = Agent.request("{'method':'TCP_CLOSE','tcpSessionGuid':'s2'}");
            assertTrue(close.get("success").getAsBoolean());
            assertEquals("CLOSED", close.get("successText").getAsString());
            // Reading -1, end of stream, shows that the agent really closed its socket.
            assertEquals(-1, peer.getInputStream().read());
            // A one-byte payload sent to a session that is already closed must be refused.
            JsonObject write = Agent.request("{'method':'TCP_WRITE','tcpSessionGuid':'s2','data':'AA=='}");
            assertFalse(write.get("success").getAsBoolean());
        }
    }

    @Test
    void openToAClosedPortFails() throws Exception {
        // The target port is taken from Agent.closedPort, and the open must fail with errorText
        // set.
        JsonObject open = Agent.request("{'method':'TCP_OPEN','tcpSessionGuid':'s3','ip':'127.0.0.1','port':" + Agent.closedPort() + "}");
        assertFalse(open.get("success").getAsBoolean());
        assertTrue(open.has("errorText"));
    }
}
