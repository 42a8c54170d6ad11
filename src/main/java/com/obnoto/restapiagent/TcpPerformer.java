/*
 * Proxies raw TCP sessions for a remote server: tcpOpen connects to a validated address, registers
 * the session under its tcp session guid in a shared map and starts a reader thread that pushes
 * every received chunk as Base64. tcpWrite and tcpClose look sessions up by that guid. A
 * background timer closes sessions idle longer than their configured limit. Every close path goes
 * through closeSocket, whose removal from the map decides which caller pushes the single CLOSED
 * message.
 */
package com.obnoto.restapiagent;

import com.obnoto.restapiagent.pojo.ProxyResponse;
import com.obnoto.restapiagent.pojo.ProxyTcpClose;
import com.obnoto.restapiagent.pojo.ProxyTcpOpen;
import com.obnoto.restapiagent.pojo.ProxyTcpRead;
import com.obnoto.restapiagent.pojo.ProxyTcpResult;
import com.obnoto.restapiagent.pojo.ProxyTcpWrite;
import com.obnoto.restapiagent.pojo.ResponseType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.joda.time.LocalDateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TcpPerformer {
	/**
	 * Per-session state; lastActivityAt is refreshed by reads and writes and compared against the
	 * session's inactivity limit by the timer.
	 */
	private static final class SocketHolder {
		final ProxyTcpOpen proxyTcpOpen;
		final Socket socket;
		final InputStream is;
		final OutputStream os;
		final Thread readerThread;
		LocalDateTime lastActivityAt;

		public SocketHolder(ProxyTcpOpen proxyTcpOpen, Socket socket, InputStream is, OutputStream os,
				Thread readerThread) {
			this.lastActivityAt = LocalDateTime.now();
			this.proxyTcpOpen = proxyTcpOpen;
			this.socket = socket;
			this.is = is;
			this.os = os;
			this.readerThread = readerThread;
		}

		@Override
		public String toString() {
			// Logs identify a session by its open request rather than by the socket.
			return "" + proxyTcpOpen;
		}
	}

	private static final Logger LOG = LoggerFactory.getLogger(TcpPerformer.class);

	/**
	 * A guid is present only while its session is open; closeSocket's removal is what marks it
	 * closed.
	 */
	private static final Map<String, SocketHolder> SOCKET_HOLDERS = new ConcurrentHashMap<>();

	private static final ScheduledThreadPoolExecutor TIMEOUTED_SOCKET_CLOSER = new ScheduledThreadPoolExecutor(1);

	static {
		// Runs every 15 seconds after a 15 second delay, so a session with a 30000 ms limit last
		// active at t=0 is closed at the first check after t=30s, up to 15 s late.
		TIMEOUTED_SOCKET_CLOSER.scheduleAtFixedRate(new Runnable() {

			@Override
			public void run() {
				LocalDateTime now = new LocalDateTime();
				// Iterates a snapshot because closeSocket removes entries during the loop.
				for (SocketHolder h : new ArrayList<>(SOCKET_HOLDERS.values()))
					if (h.lastActivityAt.plusMillis(h.proxyTcpOpen.getCloseAfterInactivityMs()).isBefore(now)) {
						try {
							// Removing the holder here makes the reader thread's own closeSocket
							// return null, so CLOSED is pushed once.
							closeSocket(h.proxyTcpOpen.getTcpSessionGuid(), "Long inactivity");

							ProxyTcpResult resp = new ProxyTcpResult(ResponseType.PUSH);
							resp.setGuid(h.proxyTcpOpen.getTcpSessionGuid());
							resp.setTcpSessionGuid(h.proxyTcpOpen.getTcpSessionGuid());

							resp.setSuccessText("CLOSED");
							resp.setSuccess(true);
							pushResponse(resp);

						} catch (Exception ex) {
							LOG.error("Error while closing " + h, ex);
						}
					}
			}
		}, 15, 15, TimeUnit.SECONDS);
	}

	/**
	 * Returns a REQUEST_RESULT whose success flag reports the connect; any failure, including
	 * address validation, ends in the catch with the exception message.
	 */
	public static ProxyResponse tcpOpen(ProxyTcpOpen proxyTcpOpen) {
		ProxyTcpResult resp = new ProxyTcpResult(ResponseType.REQUEST_RESULT);

		try {
			Main.validateIpAddress(proxyTcpOpen.getIp());

			LOG.debug("Tcp Open attempt: " + proxyTcpOpen);
			Socket socket = new Socket();
			// Connect gives up after 1000 ms.
			socket.connect(new InetSocketAddress(proxyTcpOpen.getIp(), proxyTcpOpen.getPort()), 1000);

			InputStream is = socket.getInputStream();
			OutputStream os = socket.getOutputStream();

			Thread readerThread = new Thread("TCP AccepterThread: " + proxyTcpOpen.getTcpSessionGuid()) {
				private final byte[] buffer = new byte[proxyTcpOpen.getReadBufferSize()];

				@Override
				public void run() {
					// The holder is found because it is put into the map before the thread is
					// started.
					SocketHolder holder = SOCKET_HOLDERS.get(proxyTcpOpen.getTcpSessionGuid());

					try {
						// An interrupt alone does not unblock a pending read; closeSocket also
						// closes the stream, which makes the blocked read throw and leave the
						// loop.
						while (!Thread.currentThread().isInterrupted() && socket.isConnected()) {
							int read = is.read(buffer);
							if (read > 0) {
								// Only the bytes actually read are sent, e.g. 5 bytes read into a
								// 4096 byte buffer become 5 bytes, 8 Base64 characters.
								byte[] bufferToSend = Arrays.copyOf(buffer, read);

								if (LOG.isDebugEnabled())
									LOG.info("Tcp Read: " + proxyTcpOpen + ": " + new String(bufferToSend));

								ProxyTcpRead msg = new ProxyTcpRead();
								msg.setGuid(proxyTcpOpen.getTcpSessionGuid());
								msg.setTcpSessionGuid(proxyTcpOpen.getTcpSessionGuid());
								msg.setData(Base64.getEncoder().encodeToString(bufferToSend));
								pushResponse(msg);

								holder.lastActivityAt = new LocalDateTime();
							} else if (read < 0)
								break;
						}
						LOG.info("Tcp reader thread finished: " + proxyTcpOpen);
						// A normal end is thrown on purpose so that every exit takes the single
						// catch path, which closes the session and pushes CLOSED unless the session
						// was already closed elsewhere.
						throw new IOException("Device closed the connection or connection to device was lost");
					} catch (Exception ex) {
						LOG.warn("Tcp reader thread error: " + proxyTcpOpen + ", opened session: "
								+ SOCKET_HOLDERS.size(), ex);
						// Null means another path already closed the session and pushed CLOSED.
						if (closeSocket(proxyTcpOpen.getTcpSessionGuid(), "Error: " + ex) == null)
							return;

						ProxyTcpResult resp = new ProxyTcpResult(ResponseType.PUSH);
						resp.setGuid(proxyTcpOpen.getTcpSessionGuid());
						resp.setTcpSessionGuid(proxyTcpOpen.getTcpSessionGuid());

						resp.setSuccessText("CLOSED");
						resp.setSuccess(true);
						pushResponse(resp);
					}
				}

			};
			// Registration must precede start so the reader thread sees its holder.
			SOCKET_HOLDERS.put(proxyTcpOpen.getTcpSessionGuid(),
					new SocketHolder(proxyTcpOpen, socket, is, os, readerThread));
			readerThread.start();

			resp.setTcpSessionGuid(proxyTcpOpen.getTcpSessionGuid());
			resp.setSuccess(true);
			LOG.info("Tcp Opened: " + proxyTcpOpen + ". Currently opened TCPs: " + SOCKET_HOLDERS.size());
		} catch (Exception ex) {
			LOG.info("Tcp Open Error: " + proxyTcpOpen, ex);
			resp.setSuccess(false);
			resp.setErrorText(ex.getMessage());
		}
		return resp;
	}

	/**
	 * Writes the request's bytes to the open session; an unknown guid or an I/O error yields a
	 * failed result with the error text.
	 */
	public static ProxyResponse tcpWrite(ProxyTcpWrite proxyTcpWrite) {
		ProxyTcpResult resp = new ProxyTcpResult(ResponseType.REQUEST_RESULT);
		SocketHolder socketHolder = null;

		try {
			socketHolder = SOCKET_HOLDERS.get(proxyTcpWrite.getTcpSessionGuid());
			if (socketHolder == null)
				throw new Exception("SocketHolder for this GUID was not found");

			else if (LOG.isDebugEnabled())
				LOG.debug("Tcp Write: " + socketHolder.proxyTcpOpen + ": "
						+ (proxyTcpWrite.getData() != null ? proxyTcpWrite.getData().length : "0") + " bytes");

			// Locking the holder keeps concurrent writes to one session from interleaving.
			synchronized (socketHolder) {
				socketHolder.os.write(proxyTcpWrite.getData());
			}

			socketHolder.lastActivityAt = new LocalDateTime();

			resp.setSuccess(true);
			resp.setTcpSessionGuid(proxyTcpWrite.getGuid());
		} catch (Exception ex) {
			LOG.info("Tcp Write Error of " + socketHolder, ex);
			resp.setSuccess(false);
			resp.setErrorText(ex.getMessage());
			resp.setTcpSessionGuid(proxyTcpWrite.getGuid());
		}
		return resp;
	}

	private static void pushResponse(ProxyResponse toSend) {
		Main.rest.pushResponse(toSend);
	}

	/**
	 * Reports success even for an unknown guid, because closeSocket returns null without throwing.
	 */
	public static ProxyTcpResult tcpClose(ProxyTcpClose close) {
		ProxyTcpResult resp = new ProxyTcpResult(ResponseType.REQUEST_RESULT);
		SocketHolder h = null;

		try {

			h = closeSocket(close.getTcpSessionGuid(), "Received from server");

			resp.setSuccessText("CLOSED");
			resp.setTcpSessionGuid(close.getGuid());
			resp.setSuccess(true);
		} catch (Exception ex) {
			LOG.info("Tcp Close Error on: " + h, ex);
			resp.setSuccess(false);
			resp.setErrorText(ex.getMessage());
		}
		return resp;
	}

	/**
	 * Removes the session and releases its thread and streams; returns the removed holder, or null
	 * when the guid was absent, so callers know whether they did the close.
	 */
	private static SocketHolder closeSocket(String guid, String reason) {
		SocketHolder h = SOCKET_HOLDERS.remove(guid);
		if (h != null) {
			// Close errors are swallowed one by one so each later resource is still closed.
			h.readerThread.interrupt();

			try {
				LOG.info("Tcp Close: " + h + ", reason: " + reason + ". Currently opened TCPs: "
						+ SOCKET_HOLDERS.size());
				h.is.close();
			} catch (Exception e) {
			}
			try {
				h.os.close();
			} catch (Exception e) {
			}
			try {
				h.socket.close();
			} catch (Exception e) {
			}
		}
		return h;
	}
}
