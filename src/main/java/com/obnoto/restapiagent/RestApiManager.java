/*
 * Keeps a WebSocket link to a server, runs the requests it sends on a worker pool, and writes the
 * results back over the same socket. Incoming text fragments are joined until the last one
 * arrives. The `proxyAgentRequest:` prefix is then stripped and the JSON body goes to
 * RequestProcessor, which parses it and dispatches it on a pool of 30 threads to REST, TCP or SQL
 * performers. Finished responses go to listeners; ResponseSender queues them and one daemon thread
 * writes them out in turn. A scheduler runs WebSocketPinger every 30 seconds to ping or reconnect
 * and update the online label; initialize must run before requests or pushed responses can be
 * handled.
 */
package com.obnoto.restapiagent;

import com.obnoto.restapiagent.networking.ServerEndpoints;
import com.obnoto.restapiagent.pojo.ProxyRequest;
import com.obnoto.restapiagent.pojo.ProxyResponse;
import com.obnoto.restapiagent.pojo.ProxyRestRequest;
import com.obnoto.restapiagent.pojo.ProxyRestResponse;
import com.obnoto.restapiagent.pojo.ProxySqlRequest;
import com.obnoto.restapiagent.pojo.ProxySqlResponse;
import com.obnoto.restapiagent.pojo.ProxyTcpClose;
import com.obnoto.restapiagent.pojo.ProxyTcpOpen;
import com.obnoto.restapiagent.pojo.ProxyTcpWrite;
import com.obnoto.restapiagent.pojo.ResponseType;
import com.obnoto.restapiagent.utils.StringUtils;
import com.google.gson.Gson;

import java.awt.Color;
import java.awt.EventQueue;
import java.io.Serializable;
import java.net.http.WebSocket;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles REST API call and sending back response
 */
public class RestApiManager {

    /**
     * One run checks the link. If it is connected it pings; otherwise it connects with the API
     * token and sends the init message. The label shows ONLINE only if that whole chain completes
     * without error.
     */
    private static class WebSocketPinger implements Runnable {

        private static final String PROXY_AGENT_INIT_MESSAGE = "proxyAgentInit";
        private static final Logger LOGGER = LoggerFactory.getLogger(WebSocketPinger.class);

        private final WebSocketClientExample webSocket;

        public WebSocketPinger(WebSocketClientExample webSocket) {
            this.webSocket = Objects.requireNonNull(webSocket);
        }

        @Override
        public void run() {
            // A random id ties together the log lines of one run, since runs and their async steps
            // can interleave in the log.
            String uuid = UUID.randomUUID().toString();

            LOGGER.info("[" + uuid + "] - connection status query");

            webSocket.isConnected()
                .thenCompose(connected -> {
                    return handleSocketConnectionStatusQueryResult(uuid, connected);

                }).whenComplete(new BiConsumer<Void, Throwable>() {
                    @Override
                    public void accept(Void unused, Throwable error) {
                        if (error!=null) {
                            LOGGER.error("Failed to ping websocket", error);
                        }

                        // Swing labels are changed on the event dispatch thread. A failed ping, a
                        // failed connect or a missing token all end here with an error, so the
                        // label shows OFFLINE.
                        EventQueue.invokeLater(() -> {
                            boolean success = error==null;
                            Main.mainFrame.lblOnlineStatus.setText(success ? "ONLINE" : "OFFLINE");
                            Main.mainFrame.lblOnlineStatus.setForeground(success ? Color.GREEN : Color.RED);
                        });
                    }
                });

        }

        private CompletionStage<Void> handleSocketConnectionStatusQueryResult(String uuid, boolean connected) {
            if (connected) {
                LOGGER.info("[" + uuid + "] - before ping");

                return webSocket.ping()
                    .thenRun(() -> LOGGER.info("[" + uuid + "] - after ping"));

            } else {
                return initializeWebsocketConnection(uuid);
            }
        }

        private CompletionStage<Void> initializeWebsocketConnection(String uuid) {
            try {
                LOGGER.info("[" + uuid + "] - socket not connected");

                String restApiKey = Main.settManager.getApiToken();
                // A missing token is thrown and caught below as a failed stage, so every failure
                // reaches run's completion handler instead of escaping on the scheduler thread.
                if (restApiKey==null) {
                    throw new Exception("Rest api key is not set");
                }

                webSocket.setToken(restApiKey);

                LOGGER.info("[" + uuid + "] - before connect");

                // The init message is sent only after connect completes, and "after connect" is
                // logged only if both steps succeed.
                return  webSocket.connect()
                    .thenCompose(unused -> webSocket.sendText(PROXY_AGENT_INIT_MESSAGE))
                    .thenRun(() -> LOGGER.info("[" + uuid + "] - after connect"));

            } catch (Throwable ex) {
                return CompletableFuture.failedStage(ex);
            }
        }

    }

    /**
     * A success holds non-null request and response objects, and a failure holds only the
     * exception; callers check isSuccess before reading either side.
     */
    private static class RequestProcessingResult {

        private final boolean success;
        private final ProxyRequest request;
        private final ProxyResponse response;
        private final Exception error;

        private RequestProcessingResult(ProxyRequest request, ProxyResponse response, boolean success, Exception error) {
            this.request = request;
            this.response = response;
            this.success = success;
            this.error = error;
        }

        public boolean isSuccess() {
            return success;
        }

        public ProxyResponse getResponse() {
            return response;
        }

        public Exception getError() {
            return error;
        }

        public static RequestProcessingResult success(ProxyRequest request, ProxyResponse response) {
            Objects.requireNonNull(request);
            Objects.requireNonNull(response);
            return new RequestProcessingResult(request, response, true, null);
        }

        public static RequestProcessingResult failure(Exception error) {
            Objects.requireNonNull(error);
            return new RequestProcessingResult(null, null, false, error);
        }

    }

    private static class RequestProcessingTask implements Supplier<RequestProcessingResult> {

        private final String request;

        /**
         * Rejecting a null or empty body here throws on the thread calling processRequest, before
         * anything is queued on the pool.
         */
        public RequestProcessingTask(String request) {
            if (StringUtils.isNullOrEmpty(request)) {
                throw new IllegalArgumentException("Request cannot be NULL or empty");
            }

            this.request = request;
        }

        @Override
        public RequestProcessingResult get() {
            // Never throws. Exceptions from parsing, and from the TCP performers (which are not
            // wrapped), become failure results, which are only logged, so no reply is sent for
            // them.
            try {
                ProxyRequest request = parseRequest();
                ProxyResponse response = sendRequest(request);
                return RequestProcessingResult.success(request, response);

            } catch (Exception ex) {
                return RequestProcessingResult.failure(ex);
            }
        }

        private ProxyRequest parseRequest() {
            // Gson reads untyped JSON into nested maps, lists, strings and doubles (numbers such
            // as 5 arrive as 5.0). ProxyRequest.read turns that map into the request object
            // dispatched below.
            Map<String, Serializable> data = new Gson().fromJson(request, Map.class);
            return ProxyRequest.read(data);
        }

        private ProxyResponse sendRequest(ProxyRequest request) {
            Objects.requireNonNull(request);

            ProxyResponse response;
            // The HTTP method is matched case-insensitively, so "post" goes to post. An unknown
            // method or any throwable from the call becomes a status-500 reply holding the
            // exception text, so the server still gets an answer.
            if (request instanceof ProxyRestRequest) {
                ProxyRestRequest restRequest = (ProxyRestRequest) request;
                try {
                    if ("GET".equalsIgnoreCase(restRequest.getMethod())) {
                        response = RestApiPerformer.get(restRequest);

                    } else if ("POST".equalsIgnoreCase(restRequest.getMethod())) {
                        response = RestApiPerformer.post(restRequest);

                    } else if ("PUT".equalsIgnoreCase(restRequest.getMethod())) {
                        response = RestApiPerformer.put(restRequest);

                    } else if ("DELETE".equalsIgnoreCase(restRequest.getMethod())) {
                        response = RestApiPerformer.delete(restRequest);

                    } else {
                        throw new Exception("Unexpected request type: " + restRequest.getMethod());
                    }

                } catch (Throwable ex) {
                    ProxyRestResponse errorResponse = new ProxyRestResponse();
                    errorResponse.setStatusCode(500);
                    errorResponse.setContent(ex.toString());
                    response = errorResponse;
                }

            } else if (request instanceof ProxyTcpOpen) {
                response = TcpPerformer.tcpOpen((ProxyTcpOpen)request);

            } else if (request instanceof ProxyTcpWrite) {
                response = TcpPerformer.tcpWrite((ProxyTcpWrite)request);

            } else if (request instanceof ProxyTcpClose) {
                response = TcpPerformer.tcpClose((ProxyTcpClose)request);

            } else if (request instanceof ProxySqlRequest) {
                ProxySqlRequest sqlRequest = (ProxySqlRequest) request;
                try {
                    // Only DQL is run. Other categories, a null category (a switch on null throws)
                    // and any failure in the select become an unsuccessful SQL response carrying
                    // the message.
                    switch (sqlRequest.getCategory()) {
                        case DQL:
                            response = SqlPerformer.select(sqlRequest);
                            break;
                        default:
                            throw new Exception("Unsupported SQL command category: " + sqlRequest.getCategory());
                    }

                } catch (Throwable ex) {
                    ProxySqlResponse errorResponse = new ProxySqlResponse();
                    errorResponse.setSuccess(false);
                    errorResponse.setErrorText(ex.getLocalizedMessage());
                    response = errorResponse;
                }

            } else {
                String errorMessage = "Unexpected request type: " + request.getClass();
                // The new exception is only there to put a stack trace in the log. The server
                // still gets a 500 reply naming the class.
                LoggerFactory.getLogger(RestApiManager.class)
                        .error(errorMessage, new Exception(errorMessage));

                ProxyRestResponse errorResponse = new ProxyRestResponse();
                errorResponse.setStatusCode(500);
                errorResponse.setContent(errorMessage);
                response = errorResponse;
            }

            // The request's guid is copied onto every response built here, so the server can match
            // the reply to its request.
            response.setGuid(request.getGuid());
            return response;
        }

    }

    private static class RequestProcessor {

        /**
         * Up to 30 requests run at once, and further tasks wait in the pool's queue.
         */
        private final ExecutorService threadPool = Executors.newFixedThreadPool(30, r -> new Thread(r, "Request processor thread"));
        private final List<Consumer<ProxyResponse>> responseReceivedListeners = new CopyOnWriteArrayList<>();

        /**
         * Duplicates are detected with equals. The returned Runnable removes the listener again.
         */
        public Runnable addResponseReceivedListener(Consumer<ProxyResponse> listener) {
            if (responseReceivedListeners.contains(listener)) {
                throw new IllegalArgumentException("Attempt to register same listener multiple times");
            }

            responseReceivedListeners.add(listener);
            return () -> responseReceivedListeners.remove(listener);
        }

        public void processRequest(String request) {
            // The task never completes exceptionally, because failures come back as results. The
            // handler then runs when the task is done, usually on the pool thread.
            CompletableFuture.supplyAsync(new RequestProcessingTask(request), threadPool)
                    .thenAccept(this::handleRequestPerformerTaskResult);
        }

        private void handleRequestPerformerTaskResult(RequestProcessingResult taskResult) {
            if (taskResult.isSuccess()) {
                notifyResponseReceivedListeners(taskResult.getResponse());

            } else {
                LOGGER.error("Failed to perform requests", taskResult.getError());
            }
        }

        /**
         * Iteration runs over a snapshot of the copy-on-write list, so listeners can be added or
         * removed during notification.
         */
        private void notifyResponseReceivedListeners(ProxyResponse response) {
            for (Consumer<ProxyResponse> listener : responseReceivedListeners) {
                listener.accept(response);
            }
        }

    }

    /**
     * Worker threads hand responses to an unbounded queue without waiting on the network. One
     * thread then writes them to the socket one at a time, in arrival order.
     */
    private static class ResponseSender extends Thread implements Consumer<ProxyResponse> {

        private final WebSocketClientExample webSocket;
        private final LinkedBlockingQueue<ProxyResponse> responseQueue = new LinkedBlockingQueue<>();

        public ResponseSender(WebSocketClientExample webSocket) {
            this.webSocket = Objects.requireNonNull(webSocket);
            setName("Response sender");
            // As a daemon thread it does not keep the JVM running on its own.
            setDaemon(true);
        }

        @Override
        public void accept(ProxyResponse response) {
            responseQueue.add(response);
        }

        @Override
        public void run() {
            try {
                while (true) {
                    // take blocks until a response arrives. An interrupt ends the loop, and
                    // anything still queued is then never sent.
                    ProxyResponse response = responseQueue.take();
                    try {
                        LOGGER.info("Sending response...");
                        sendResponse(response);

                    } catch (Exception ex) {
                        // A failed or timed-out send drops that response and the loop moves on to
                        // the next.
                        LOGGER.error("Failed to send response", ex);
                    }
                }

            } catch (InterruptedException ex) {
                LOGGER.error("Response sender interrupted", ex);
            }
        }

        private void sendResponse(ProxyResponse response) throws Exception {
            Objects.requireNonNull(response);

            // The wire format is the type's identifier immediately followed by the JSON of the
            // whole response object.
            String messageIdentifier = response.getType().getMessageIdentifier();

            // Waiting at most one second makes sends strictly sequential. A slower send throws
            // TimeoutException, which run logs.
            webSocket.sendText(messageIdentifier + new Gson().toJson(response))
                .toCompletableFuture()
                .get(1, TimeUnit.SECONDS);
        }

    }

    private static final Logger LOGGER = LoggerFactory.getLogger(RestApiManager.class);

    /**
     * Fixed delay counts from when run returns. run returns right after starting its async chain,
     * so a slow ping does not delay the next run.
     */
    private final ScheduledExecutorService THREAD_POOL = Executors.newScheduledThreadPool(1, r -> new Thread(r, "Scheduler thread"));


    private final WebSocketClientExample webSocket = new WebSocketClientExample(ServerEndpoints.ACTIVE_CONFIGURATION.getWebSocketURL()) {

        private static final String PROXY_AGENT_REQUEST_MESSAGE = "proxyAgentRequest:";

        // Collects the fragments of one text message. It is accessed only while holding its own
        // lock.
        private final StringBuilder messageBuffer = new StringBuilder();

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            String message = null;

            synchronized (messageBuffer) {
                if (data!=null && data.length() > 0) {
                    messageBuffer.append(data);
                }

                // On the last fragment the full text is taken and the buffer is cleared in
                // finally, so the next message starts empty even if toString fails. The message is
                // processed outside the lock.
                if (last) {
                    try {
                        message = messageBuffer.toString();

                    } finally {
                        messageBuffer.delete(0, messageBuffer.length());
                    }
                }
            }

            if (message!=null) {
                processMessage(message);
            }

            // The base class's onText sees every fragment, and its stage is what gets returned to
            // the socket.
            return super.onText(webSocket, data, last);
        }

        private void processMessage(String message) {
            // For example, `proxyAgentRequest:{"a":1}` yields the body `{"a":1}`. Text without
            // that prefix is only logged.
            if (message.startsWith(PROXY_AGENT_REQUEST_MESSAGE)) {
                String request = message.substring(PROXY_AGENT_REQUEST_MESSAGE.length());
                // requestProcessor is read when each message arrives and is assigned in
                // initialize, so request handling depends on initialize having run.
                requestProcessor.processRequest(request);

            } else {
                LOGGER.warn("Unexpected WS message: " + message);
            }
        }

    };

    private final WebSocketPinger pinger = new WebSocketPinger(webSocket);

    private RequestProcessor requestProcessor;
    private ResponseSender responseSender;


    /**
     * The listener is registered and the sender started before the pinger is scheduled with zero
     * delay. The first connection, made by that first run, therefore finds the pipeline ready.
     */
    public void initialize() {
        requestProcessor = new RequestProcessor();
        responseSender = new ResponseSender(webSocket);
        requestProcessor.addResponseReceivedListener(responseSender);

        responseSender.start();

        // Every status change from the socket also updates the label, independently of the
        // pinger's own updates.
        webSocket.addConnectionStatusChangedListener(online -> {
            EventQueue.invokeLater(() -> {
                if (online) {
                    Main.mainFrame.lblOnlineStatus.setText("ONLINE");
                    Main.mainFrame.lblOnlineStatus.setForeground(Color.GREEN);

                } else {
                    Main.mainFrame.lblOnlineStatus.setText("OFFLINE");
                    Main.mainFrame.lblOnlineStatus.setForeground(Color.RED);
                }
            });
        });

        THREAD_POOL.scheduleWithFixedDelay(pinger, 0, 30, TimeUnit.SECONDS);

        LOGGER.info("Init RestApiManager done");
    }

    /**
     * The pinger runs once on completion only if disconnect succeeds, so that run can find the
     * socket down and reconnect with the current token.
     */
    public void reconnectWebsocket() {
        webSocket.disconnect()
            .thenRun(pinger);
    }

    /**
     * Only PUSH responses are accepted here. They share the sender's queue, so they are sent in
     * order with request replies; responseSender exists only after initialize.
     */
    public void pushResponse(ProxyResponse response) {
        Objects.requireNonNull(response);
        ResponseType responseType = response.getType();

        if (ResponseType.PUSH!=responseType) {
            throw new IllegalArgumentException("Response type must be " + ResponseType.PUSH);
        }

        responseSender.accept(response);
    }

}
