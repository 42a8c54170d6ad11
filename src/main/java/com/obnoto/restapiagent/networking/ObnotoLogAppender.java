/*
 * Forwards logback events of level WARN or above to the server as a form-encoded POST to the
 * "/login/reportError" path of the active HTTP endpoint. init() creates the one appender, binds it
 * to the logback context, starts it and attaches it to the root logger; logback then calls append
 * for every event that reaches the root. append reads the API key from Main.settManager and splits
 * it with ParsedApiToken.parse. It packs the message, app type, level and an optional full stack
 * trace into JSON and sends that with headers identifying the app. Any failure, including a
 * non-200 reply, is printed to standard error and the event is dropped.
 */
package com.obnoto.restapiagent.networking;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.pattern.ThrowableProxyConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.IThrowableProxy;
import ch.qos.logback.core.AppenderBase;

import com.obnoto.restapiagent.Main;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.LoggerFactory;

/**
 * Reports logged events of level WARN and higher to the server.
 */
public class ObnotoLogAppender extends AppenderBase<ILoggingEvent> {
    /**
     * Used only to turn the JSON payload into the string sent in the additionalParams form field.
     */
    private final Gson GSON = new Gson();
    /**
     * 8000 ms is applied only as the connect timeout; no read timeout is set, so waiting for the
     * reply uses the connection's default.
     */
    private static final int REQUEST_TIMEOUT = 8000;

    /**
     * Private, so an instance exists only through init().
     */
    private ObnotoLogAppender() {
    }

    @Override
    protected void append(ILoggingEvent event) {
        // For example, INFO and DEBUG events return here, while WARN and ERROR go on to be
        // reported.
        if (!event.getLevel().isGreaterOrEqual(Level.WARN)) {
            return ; 
        } 
        HttpURLConnection connection = null;
        try {
            String restApiKey = Main.settManager.getApiToken();
            // Without a key there is no tenant id for the body and no obnoto-token header, so the
            // event is silently skipped.
            if(restApiKey == null) {
                return ;
            }
            JsonObject jsonRoot = new JsonObject();
            jsonRoot.addProperty("msg", event.getFormattedMessage());
            jsonRoot.addProperty("dis", Main.APP_TYPE);
            jsonRoot.addProperty("lvl", event.getLevel().toString());
            IThrowableProxy throwableProxy = event.getThrowableProxy();
            if (throwableProxy != null) {
                // A new converter is built and started for each event; the "full" option renders
                // every stack frame, and start() must run before convert.
                ThrowableProxyConverter converter = new ThrowableProxyConverter();
                converter.setOptionList(List.of("full"));
                converter.start();
                String content = converter.convert(event);
                jsonRoot.addProperty("txt", content);
            } 
            // Throws IllegalArgumentException for a key lacking two dot-separated parts; the catch
            // below prints it instead of sending.
            ParsedApiToken parsedApiToken = ParsedApiToken.parse(restApiKey);
            
            Map<String, String> requestData = new HashMap<>();
            requestData.put("tenantId", parsedApiToken.getTenantId());
            // The hardwareId field carries only the part of the key after the tenant id, while the
            // obnoto-token header carries the whole key.
            requestData.put("hardwareId", parsedApiToken.getApiToken());
            requestData.put("additionalParams", GSON.toJson(jsonRoot));
                        
            String requestDataEncoded = NetworkingUtils.encodeUrlParameters(requestData);
            // Content-Length below must count UTF-8 bytes rather than characters, since non-ASCII
            // text in the message makes them differ.
            byte[] requestDataBytes = requestDataEncoded.getBytes(StandardCharsets.UTF_8);
            URL url = new URL(ServerEndpoints.ACTIVE_CONFIGURATION.getHttpURL() 
                    + "/login/reportError");
            connection = (HttpURLConnection) url.openConnection();
            // Must be set before getOutputStream is called, or the connection refuses to send a
            // body.
            connection.setDoOutput(true);
            connection.setConnectTimeout(REQUEST_TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("charset", "utf-8");
            connection.setRequestProperty("Content-Length", Integer.toString(requestDataBytes.length));
            connection.setRequestProperty("User-Agent", NetworkingUtils.getUserAgent());
            connection.setRequestProperty("obnoto-apptype", Main.APP_TYPE);
            connection.setRequestProperty("obnoto-appversion", Main.APP_VERSION);
            connection.setRequestProperty("obnoto-token", restApiKey);
            connection.setRequestProperty("obnoto-appinstanceid", Main.APP_INSTANCE_ID);
            connection.setRequestProperty("obnoto-localhostips", NetworkingUtils.getLocalIpAddresses());
            // Closing the stream completes the request body before getResponseCode sends the
            // request and reads the status.
            try (DataOutputStream stream = new DataOutputStream(connection.getOutputStream())) {
               stream.write(requestDataBytes);
               stream.flush();
            }
            int responseCode = connection.getResponseCode();
            // Only 200 counts as success; any other status, including other 2xx codes, becomes an
            // exception caught below.
            if (200 != responseCode) {
                throw new IllegalStateException("Failed to execute rest api request: " + responseCode);
            }
        } catch (Exception ex) {
            System.err.println(ex.getLocalizedMessage());
            ex.printStackTrace(System.err);
        } finally {
            if (null != connection) {
                // Errors while disconnecting are ignored so they cannot hide the outcome of the
                // report.
                try { connection.disconnect(); } catch (Exception ex) {};
            }
        } 
    }
       
    /**
     * Each call adds another appender to the root logger, so calling it twice would report every
     * warning twice.
     */
    public static void init() {
        LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        ObnotoLogAppender obnotoLogAppender = new ObnotoLogAppender();
        obnotoLogAppender.setContext(loggerContext);
        // Started before being attached; AppenderBase ignores events while it is not started.
        obnotoLogAppender.start();
        Logger logbackLogger = (Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        logbackLogger.addAppender(obnotoLogAppender);
    }
}
