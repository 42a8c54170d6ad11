/*
 * Stand-in for the agent's server, not the server itself: it listens on 127.0.0.1:8080, prints what
 * the agent sends and sends each line of its standard input to the agents as a request.
 */
package stub;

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
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import io.netty.util.ReferenceCountUtil;
import io.netty.util.concurrent.GlobalEventExecutor;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

public class AgentServerStub {

    private static final ChannelGroup AGENTS = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);

    public static void main(String[] args) throws Exception {
        new ServerBootstrap().group(new NioEventLoopGroup()).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ch.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(1 << 24), new ReportErrorHandler(),
                                new WebSocketServerProtocolHandler("/system/websocket-push", null, false, 1 << 24),
                                new AgentHandler());
                    }
                }).bind("127.0.0.1", 8080).sync();
        System.out.println("Server stand-in listening on 127.0.0.1:8080");

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null;) {
            if (!line.isBlank()) {
                AGENTS.writeAndFlush(new TextWebSocketFrame("proxyAgentRequest:" + line.trim()));
            }
        }
    }

    /** Prints the form fields of POST /system/api/login/reportError and answers 200. */
    private static class ReportErrorHandler extends ChannelInboundHandlerAdapter {
        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            if (!(msg instanceof FullHttpRequest) || !HttpMethod.POST.equals(((FullHttpRequest) msg).method())
                    || !"/system/api/login/reportError".equals(((FullHttpRequest) msg).uri())) {
                ctx.fireChannelRead(msg);
                return;
            }
            FullHttpRequest request = (FullHttpRequest) msg;
            String body = request.content().toString(StandardCharsets.UTF_8);
            for (Map.Entry<String, List<String>> field : new QueryStringDecoder(body, false).parameters().entrySet()) {
                System.out.println("reportError " + field.getKey() + "=" + String.join(",", field.getValue()));
            }
            DefaultFullHttpResponse response = new DefaultFullHttpResponse(request.protocolVersion(), HttpResponseStatus.OK);
            request.release();
            response.headers().set(HttpHeaderNames.CONTENT_LENGTH, 0);
            ctx.writeAndFlush(response);
        }
    }

    /** Prints the obnoto-* headers of each agent's connection and every text it sends. */
    private static class AgentHandler extends ChannelInboundHandlerAdapter {
        @Override
        public void userEventTriggered(ChannelHandlerContext ctx, Object evt) {
            if (evt instanceof WebSocketServerProtocolHandler.HandshakeComplete) {
                ((WebSocketServerProtocolHandler.HandshakeComplete) evt).requestHeaders().forEach(header -> {
                    if (header.getKey().toLowerCase().startsWith("obnoto-")) {
                        System.out.println(header.getKey() + ": " + header.getValue());
                    }
                });
                AGENTS.add(ctx.channel());
            }
        }

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            if (msg instanceof TextWebSocketFrame) {
                System.out.println(((TextWebSocketFrame) msg).text());
            }
            ReferenceCountUtil.release(msg);
        }
    }
}
