package com.obnoto.restapiagent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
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
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = (exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("X-Echo", String.valueOf(exchange.getRequestHeaders().getFirst("X-Test")));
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
        assertEquals("GET /items?id=7 ", get.get("content").getAsString());

        JsonObject post = Agent.request("{'method':'post','endpointURL':'" + url + "','endpointName':'/items',"
                + "'body':'name=Zofia','headers':{'X-Test':'yes'},'timeout':2000}");
        assertEquals(201, post.get("statusCode").getAsInt());
        assertEquals("POST /items name=Zofia", post.get("content").getAsString());
        assertEquals("yes", post.getAsJsonObject("headers").get("X-echo").getAsString());
    }

    @Test
    void unreachableEndpointAnswers500WithTheError() throws Exception {
        JsonObject reply = Agent.request("{'method':'DELETE','endpointURL':'http://127.0.0.1:" + Agent.closedPort() + "','endpointName':'/items/7'}");
        assertEquals(500, reply.get("statusCode").getAsInt());
        assertTrue(reply.get("content").getAsString().contains("Connection refused"), reply.toString());
    }
}
