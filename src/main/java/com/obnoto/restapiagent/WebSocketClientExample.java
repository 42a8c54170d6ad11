/*
 * Wraps a java.net.http WebSocket with a queue that runs connect, send, ping, status and
 * disconnect one after another. enqueueAsync chains each operation onto the previous one's
 * completion, so the shared ws, disconnectRequestId and disconnectPromise fields are touched by
 * one operation at a time. Listener callbacks feed back into the queue: onOpen reports online,
 * onError and unrequested closes enqueue a disconnect, and onClose completes a pending local
 * disconnect when the server echoes its reason. Registered listeners hear true after the handshake
 * and false after each disconnect.
 */
package com.obnoto.restapiagent;

import com.obnoto.restapiagent.networking.NetworkingUtils;
import com.obnoto.restapiagent.utils.StringUtils;

import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebSocketClientExample implements WebSocket.Listener {
	private static final Logger LOG = LoggerFactory.getLogger(WebSocketClientExample.class);
	public static final Logger LOG_GUI = LoggerFactory.getLogger(WebSocketClientExample.class.getName() + "-GUI");
	/**
	 * Built lazily by the first connect and reused afterwards, so proxy settings are read once.
	 */
	public static HttpClient HTTP_CLIENT;

	private final String uri;
	private String token;
	private WebSocket ws;
	private final List<Consumer<Boolean>> connectionStatusChangedListeners = new CopyOnWriteArrayList<>();
	/**
	 * Random close reason of a locally started disconnect; onClose compares the server's reason
	 * with it.
	 */
	private String disconnectRequestId;
	private CompletableFuture<Void> disconnectPromise;
	/**
	 * Tail of the operation queue; null when no operation is pending.
	 */
	private CompletionStage<?> lastPromiseInChain;

	public WebSocketClientExample(String uri) {
		this.uri = uri;
	}

	public void setToken(String token) {
		this.token = token;
	}

	/**
	 * Duplicate registration is rejected; the returned Runnable unregisters the listener.
	 */
	public Runnable addConnectionStatusChangedListener(Consumer<Boolean> listener) {
		if (connectionStatusChangedListeners.contains(listener))
			throw new IllegalArgumentException("Attempt to register same listener multiple times");

		connectionStatusChangedListeners.add(listener);
		return () -> connectionStatusChangedListeners.remove(listener);
	}

	public CompletionStage<Void> connect() {
		return enqueueAsync(new Supplier<CompletionStage<Void>>() {
			@Override
			public CompletionStage<Void> get() {
				String uuid = UUID.randomUUID().toString();
				LOG.info("[" + uuid + "].connect. ws: " + ws);

				// An open socket makes connect a no-op that completes immediately.
				if (isConnectedSync()) {
					LOG.info("[" + uuid + "].connect - disconnecting. ws: " + ws);
					return CompletableFuture.completedStage(null);
				}

				if (HTTP_CLIENT == null) {
					String proxyAddress = Main.settManager.getProperty(DiagProxy.PROXY_ADDRESS_SETTING_NAME);
					String proxyPort = Main.settManager.getProperty(DiagProxy.PROXY_PORT_SETTING_NAME);

					ProxySelector proxy;

					// Both address and port must be set, otherwise the system default selector is
					// used.
					if (StringUtils.isNullOrEmpty(proxyAddress) || StringUtils.isNullOrEmpty(proxyPort)) {
						proxy = ProxySelector.getDefault();
					} else {
						// A non-numeric port throws here, which enqueueAsync turns into a failed
						// stage.
						proxy = ProxySelector.of(new InetSocketAddress(proxyAddress, Integer.parseInt(proxyPort)));
					}
					HTTP_CLIENT = HttpClient.newBuilder().proxy(proxy).build();
				}

				LoggerFactory.getLogger(RestApiManager.class)
						.info("WebSocketClientExample[" + uuid + "].connect - before websocket connection. ws: " + ws);

				// ws is assigned only after the handshake completes within 5 seconds; on timeout
				// the stage fails and ws is left unchanged.
				return HTTP_CLIENT.newWebSocketBuilder().header("obnoto-token", token)
						.header("User-Agent", NetworkingUtils.getUserAgent())
						.header("obnoto-apptype", Main.APP_TYPE)
						.header("obnoto-appversion", Main.APP_VERSION)
						.header("obnoto-appinstanceid", Main.APP_INSTANCE_ID)
						.header("obnoto-localhostips", NetworkingUtils.getLocalIpAddresses())
						.buildAsync(URI.create(uri), WebSocketClientExample.this).orTimeout(5, TimeUnit.SECONDS)
						.thenAccept(new Consumer<WebSocket>() {

							@Override
							public void accept(WebSocket webSocket) {
								ws = webSocket;
								LOG.info("[" + uuid + "].connect - after websocket connection. ws: " + ws);
							}
						});
			}
		});
	}

	/**
	 * handle rethrows the error so the caller's stage fails; the queue itself continues because
	 * enqueueAsync ignores earlier failures.
	 */
	public CompletionStage<Void> sendText(String text) {
		return enqueueAsync(() -> {
			if (!isConnectedSync())
				throw new IllegalStateException("Socket is not connected");

			return ws.sendText(text, true);
		}).handle(new BiFunction<WebSocket, Throwable, Void>() {
			@Override
			public Void apply(WebSocket _ws, Throwable error) {
				if (error != null) {
					LOG.error("Failed to send text", error);
					throw new RuntimeException(error);
				}
				return null;
			}
		});
	}

	/**
	 * Send errors are only logged, so once the ping is attempted the returned stage completes
	 * normally; only a closed socket fails it.
	 */
	public CompletionStage<Void> ping() {
		return enqueueAsync(new Supplier<CompletionStage<Void>>() {

			@Override
			public CompletionStage<Void> get() {
				if (!isConnectedSync())
					throw new IllegalStateException("Socket is not connected");

				LOG.info("About to ping websocket " + ws);
				return ws.sendPing(ByteBuffer.allocate(0)).handle((_nothing, error) -> {
					if (error != null)
						LOG.error("Failed to ping websocket " + ws, error);
					else
						LOG.info("Ping websocket success " + ws);
					return null;
				});
			}
		});
	}

	/* Websocket Events Listener */

	@Override
	public void onOpen(WebSocket webSocket) {
		WebSocket.Listener.super.onOpen(webSocket);

		LOG.info("Websocket connected " + webSocket);
		LOG_GUI.info("Connected to OBNOTO");
		notifyConnectionStatusChanged(true);
	}

	@Override
	public void onError(WebSocket webSocket, Throwable error) {
		LOG.warn("Websocket onError " + webSocket, error);
		// Errors are treated as a local disconnect that waits for the server's close reply.
		disconnect(false);
	}

	@Override
	public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
		String details = "Status code: " + statusCode + ", reason: " + reason + ", websocket: " + webSocket;
		LOG.info("Websocket onClose. " + details);
		// A matching reason is the server confirming our own close; any other close is
		// server-initiated and is answered without waiting.
		if (reason != null && reason.equals(disconnectRequestId))
			disconnectPromise.complete(null);
		else
			disconnect(true);
		return null;
	}

	public CompletionStage<Boolean> isConnected() {
		// Routed through the queue so the answer reflects state after pending operations.
		return enqueueAsync(() -> CompletableFuture.completedStage(isConnectedSync()));
	}

	private boolean isConnectedSync() {
		// Open only when both directions are still open.
		return ws != null && !ws.isInputClosed() && !ws.isOutputClosed();
	}

	public CompletionStage<Void> disconnect() {
		return disconnect(false);
	}

	private CompletionStage<Void> disconnect(boolean fromServer) {
		return enqueueAsync(new Supplier<CompletionStage<Void>>() {
			@Override
			public CompletionStage<Void> get() {
				if (ws == null)
					return CompletableFuture.completedStage(null);

				// A random reason lets onClose tell our close's echo from other closes.
				String reason = (fromServer ? "closedByServer" : UUID.randomUUID().toString());
				String details = "Status code: " + WebSocket.NORMAL_CLOSURE + ", reason: " + reason + ", websocket: "
						+ ws;
				LOG.info("Disconnect. " + details);
				// A second local disconnect while one waits for its echo is refused.
				if (!fromServer && !StringUtils.isNullOrEmpty(disconnectRequestId))
					throw new IllegalStateException("Disconnect request already issued");

				CompletableFuture<?> promise = ws.sendClose(WebSocket.NORMAL_CLOSURE, reason);

				if (!fromServer) {
					disconnectRequestId = reason;
					disconnectPromise = new CompletableFuture<>();
					// The stage completes when onClose sees the echo, or fails after 10 seconds.
					promise = promise.thenCompose(
							_nothing -> disconnectPromise.orTimeout(10, TimeUnit.SECONDS));
				}
				return promise.handle(new BiFunction<Object, Throwable, Void>() {

					@Override
					public Void apply(Object _res, Throwable error) {
						// State is reset and listeners told offline whether or not the close
						// succeeded.
						disconnectPromise = null;
						disconnectRequestId = null;
						ws = null;

						notifyConnectionStatusChanged(false);

						if (error != null) {
							LOG.error("Failed to Disconnect. " + details, error);
						} else
							LOG.info("Disconnect success. " + details);

						return null;
					}
				});
			}
		});
	}

	private void notifyConnectionStatusChanged(boolean online) {
		// A throwing listener is logged so the others are still notified.
		connectionStatusChangedListeners.forEach(listener -> {
			try {
				listener.accept(online);
			}

			catch (Exception ex) {
				LOG.error("Failed to notify listener about connection status changed event", ex);
			}
		});
	}

	@SuppressWarnings("unchecked")
	private synchronized <T> CompletionStage<T> enqueueAsync(Supplier<? extends CompletionStage<T>> operation) {
		try {
			Objects.requireNonNull(operation);

			if (lastPromiseInChain == null)
				lastPromiseInChain = operation.get();
			else
				lastPromiseInChain = lastPromiseInChain.exceptionally(_e -> null).thenCompose(_nothing -> {
					try {
						return operation.get();
					} catch (Throwable ex) {
						return CompletableFuture.failedStage(ex);
					}
				});

			CompletionStage<T> resultPromise = (CompletionStage<T>) lastPromiseInChain;
			resultPromise.whenComplete((_nothing, _error) -> {
				synchronized (this) {
					// Clears the tail only if nothing was enqueued after this stage, so the next
					// call starts directly.
					if (resultPromise == lastPromiseInChain)
						lastPromiseInChain = null;
				}
			});

			return resultPromise;
		} catch (Throwable ex) {
			return CompletableFuture.failedStage(ex);
		}
	}
}
