/*
 * Sends REST requests through the agent to local endpoints and checks the replies: status, headers
 * and body from an echo server, a 204 without a body, a connect timeout and a refused connection.
 * Each test waits for the agent's answer over the WebSocket.
 */
package com.obnoto.restapiagent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RestProxyTest {

    static HttpServer server;
    static String url;

    /** Echoes the method, path, query and body, and the X-Test header as X-Echo. */
    @BeforeAll
    static void start() throws Exception {
        Agent.start();
        // Port 0 picks a free port; the URL below is built from the one assigned.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = (exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            // String.valueOf gives "null" when the request had no X-Test header.
            exchange.getResponseHeaders().add("X-Echo", String.valueOf(exchange.getRequestHeaders().getFirst("X-Test")));
            // 201 rather than 200 shows that the status is passed through, not assumed.
            exchange.sendResponseHeaders(201, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @Test
    void getAndPostComeBackWithStatusHeadersAndContent() throws Exception {
        JsonObject get = Agent.request("{'method':'GET','endpointURL':'" + url + "','endpointName':'/items?id=7'}");
        assertEquals(201, get.get("statusCode").getAsInt());
        // The trailing space is the empty body.
        assertEquals("GET /items?id=7 ", get.get("content").getAsString());

        // Lower-case post arrives as POST, and the X-Test header and the body are forwarded.
        JsonObject post = Agent.request("{'method':'post','endpointURL':'" + url + "','endpointName':'/items',"
                + "'body':'name=Zofia','headers':{'X-Test':'yes'},'timeout':2000}");
        assertEquals(201, post.get("statusCode").getAsInt());
        assertEquals("POST /items name=Zofia", post.get("content").getAsString());
        // HttpServer stores header names with only the first letter upper-case, so X-Echo comes
        // back as X-echo.
        assertEquals("yes", post.getAsJsonObject("headers").get("X-echo").getAsString());
    }

    @Test
    void getWithoutABodyAnswersAndClosesItsConnection() throws Exception {
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            listener.setSoTimeout(15000);
            Agent.send("{'method':'GET','guid':'empty','endpointURL':'http://127.0.0.1:" + listener.getLocalPort() + "','endpointName':'/'}");
            try (Socket client = listener.accept()) {
                client.setSoTimeout(5000);
                // A bare 204 with no headers; the reply is checked before the agent's request is
                // read.
                client.getOutputStream().write("HTTP/1.1 204 No Content\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                assertEquals(204, Agent.message("proxyAgentRequestResponse:", m -> "empty".equals(m.get("guid").getAsString())).get("statusCode").getAsInt());
                // readAllBytes ends only at end of stream, so this passes only if the agent closes
                // the connection within the 5 s timeout.
                assertTrue(new String(client.getInputStream().readAllBytes(), StandardCharsets.US_ASCII).startsWith("GET / "));
            }
        }
    }

    @Test
    void getGivesUpConnectingAfterItsTimeout() throws Exception {
        // Once the backlog of this listener is full, further connects to it hang.
        try (ServerSocket full = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()); Socket a = new Socket(); Socket b = new Socket(); Socket c = new Socket()) {
            // With a backlog of 1, the first connects fill the queue and the later ones time out
            // after 300 ms, which is ignored. The agent's own connect then waits until its 1000 ms
            // timeout.
            for (Socket s : new Socket[] {a, b, c}) {
                try {
                    s.connect(full.getLocalSocketAddress(), 300);
                } catch (SocketTimeoutException ex) {
                }
            }
            JsonObject reply = Agent.request("{'method':'GET','endpointURL':'http://127.0.0.1:" + full.getLocalPort() + "','endpointName':'/','timeout':1000}");
            assertEquals(500, reply.get("statusCode").getAsInt());
            // The timeout comes back as status 500, with the error text in content.
            assertTrue(reply.get("content").getAsString().contains("timed out"), reply.toString());
        }
    }

    @Test
    void unreachableEndpointAnswers500WithTheError() throws Exception {
        // closedPort gives a port nothing listens on, so the connect is refused.
        JsonObject reply = Agent.request("{'method':'DELETE','endpointURL':'http://127.0.0.1:" + Agent.closedPort() + "','endpointName':'/items/7'}");
        assertEquals(500, reply.get("statusCode").getAsInt());
        assertTrue(reply.get("content").getAsString().contains("Connection refused"), reply.toString());
    }
}
