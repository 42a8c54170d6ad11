/*
 * Starts, once per JVM, the local Netty server the agent connects to and then the agent itself,
 * and records what the agent sends in static lists. Tests call start from @BeforeAll, use send or
 * request to push requests over every open WebSocket, and use message or await to poll the lists
 * until an expected entry appears. The lists are shared by all test classes in the JVM, so tests
 * compare sizes taken before and after their own action.
 */
package com.obnoto.restapiagent;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import io.netty.util.ReferenceCountUtil;
import io.netty.util.concurrent.GlobalEventExecutor;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * Test helper: the agent's server on 127.0.0.1:8080 (WebSocket and reportError), and the agent
 * started by Main.main against it, with a token and its settings in a temporary folder.
 */
final class Agent {

    static final String TOKEN = "acme.secret";
    /**
     * Every text frame the agent sent, in arrival order; copy-on-write lists let test threads
     * stream them while the Netty thread appends.
     */
    static final List<String> messages = new CopyOnWriteArrayList<>();
    /**
     * Handshake headers, one entry per WebSocket connection, so entry k belongs to the k-th
     * connection.
     */
    static final List<HttpHeaders> connections = new CopyOnWriteArrayList<>();
    static final List<Map<String, List<String>>> reports = new CopyOnWriteArrayList<>();
    /**
     * Open agent channels; send writes to all of them, and the group drops a channel once it
     * closes.
     */
    private static final ChannelGroup agents = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);
    private static boolean started;

    /**
     * Synchronized, with the flag set before any work, so only the first caller starts anything; a
     * failed first start is not retried.
     */
    static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        started = true;
        System.setProperty(Development.isDevelopmentString, "true");
        serve();
        Main.settingsDirectory = Files.createTempDirectory("agent").toString() + File.separator;
        SettingsManager settings = new SettingsManager();
        settings.init(Main.settingsDirectory + "settings.properties");
        // The token is stored before Main.main, so the first connection already carries it.
        settings.setApiToken(TOKEN);
        Main.main(new String[0]);
        // Returns only once the agent has announced itself, so tests start against a connected
        // agent.
        await(() -> messages.contains("proxyAgentInit"));
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each 50 ms sleep, so one already true returns at once;
        // e.g. one that turns true after 120 ms is seen at the check near 150 ms. After 15 s the
        // assertion fails the test.
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); Thread.sleep(50)) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
        }
    }

    static int closedPort() throws IOException {
        // The port is freed when the socket closes, so nothing listens on it and a connect is
        // refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /** Sends the request (single quotes for double) with a new guid and waits for its reply. */
    static JsonObject request(String json) throws InterruptedException {
        String guid = UUID.randomUUID().toString();
        // Drops the opening brace and puts the guid first, e.g. {'method':'GET'} becomes
        // {'guid':'<id>','method':'GET'}; json must be an object with at least one field, or a
        // trailing comma is left.
        send("{'guid':'" + guid + "'," + json.substring(1));
        return message("proxyAgentRequestResponse:", reply -> guid.equals(reply.get("guid").getAsString()));
    }

    static void send(String json) {
        // Every single quote becomes a double quote, including any inside values.
        agents.writeAndFlush(new TextWebSocketFrame("proxyAgentRequest:" + json.replace('\'', '"')));
    }

    static JsonObject message(String prefix, Predicate<JsonObject> matches) throws InterruptedException {
        JsonObject[] found = new JsonObject[1];
        // All messages are parsed again on every poll; findFirst stops at the first match in
        // arrival order, so peek stores exactly that one.
        await(() -> messages.stream().filter(m -> m.startsWith(prefix))
                .map(m -> JsonParser.parseString(m.substring(prefix.length())).getAsJsonObject())
                .filter(matches).peek(m -> found[0] = m).findFirst().isPresent());
        return found[0];
    }

    private static void serve() throws InterruptedException {
        // One event-loop thread, never shut down; sync blocks until the port is bound and throws
        // if it is taken.
        new ServerBootstrap().group(new NioEventLoopGroup(1)).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        // Pipeline order: HTTP codec, aggregation of whole requests up to 1 << 20
                        // = 1,048,576 bytes, the report handler, the WebSocket handshake on the
                        // push path, then the frame recorder. The report handler sits before the
                        // WebSocket handler, so its POST never reaches the handshake logic.
                        ch.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(1 << 20), new ChannelInboundHandlerAdapter() {
                            @Override
                            public void channelRead(ChannelHandlerContext ctx, Object msg) {
                                // The URI must match exactly, so a query string sends the request
                                // on down the pipeline.
                                if (!(msg instanceof FullHttpRequest) || !((FullHttpRequest) msg).uri().equals("/system/api/login/reportError")) {
                                    ctx.fireChannelRead(msg);
                                    return;
                                }
                                FullHttpRequest request = (FullHttpRequest) msg;
                                // false means the text has no path part, so the whole body is read
                                // as parameters, e.g. a=1&b=2 gives {a=[1], b=[2]}.
                                reports.add(new QueryStringDecoder(request.content().toString(StandardCharsets.UTF_8), false).parameters());
                                DefaultFullHttpResponse response = new DefaultFullHttpResponse(request.protocolVersion(), HttpResponseStatus.OK);
                                response.headers().set(HttpHeaderNames.CONTENT_LENGTH, 0);
                                request.release();
                                ctx.writeAndFlush(response);
                            }
                        }, new WebSocketServerProtocolHandler("/system/websocket-push", null, false, 1 << 20), new ChannelInboundHandlerAdapter() {
                            @Override
                            public void userEventTriggered(ChannelHandlerContext ctx, Object evt) {
                                if (evt instanceof WebSocketServerProtocolHandler.HandshakeComplete) {
                                    // Channels are added only after the handshake, so send reaches
                                    // an agent only once it is connected.
                                    connections.add(((WebSocketServerProtocolHandler.HandshakeComplete) evt).requestHeaders());
                                    agents.add(ctx.channel());
                                }
                            }

                            @Override
                            public void channelRead(ChannelHandlerContext ctx, Object msg) {
                                if (msg instanceof TextWebSocketFrame) {
                                    messages.add(((TextWebSocketFrame) msg).text());
                                }
                                ReferenceCountUtil.release(msg);
                            }
                        });
                    }
                }).bind("127.0.0.1", 8080).sync();
    }
}
