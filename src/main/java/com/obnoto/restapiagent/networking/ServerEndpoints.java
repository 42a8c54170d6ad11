package com.obnoto.restapiagent.networking;

import com.obnoto.restapiagent.Development;

public class ServerEndpoints {
    public static final ServerEndpointConfiguration ACTIVE_CONFIGURATION;
    
    static {
        // Only a case-insensitive "true" selects DEVELOPMENT; a missing property or any other
        // value selects PRODUCTION. It is read once when the class loads, so setting it later has
        // no effect.
        boolean development = Boolean.parseBoolean(System.getProperty(Development.isDevelopmentString, "false"));
        ACTIVE_CONFIGURATION = true == development 
                ? ServerEndpointConfiguration.DEVELOPMENT
                : ServerEndpointConfiguration.PRODUCTION;
    }
    
    private ServerEndpoints() {
    }
    
    /**
     * Each constant pairs an HTTP API base, to which callers append paths, with a WebSocket push
     * URL.
     */
    public enum ServerEndpointConfiguration {
        DEVELOPMENT("http://127.0.0.1:8080/system/api", "ws://127.0.0.1:8080/system/websocket-push"),
        PRODUCTION("https://service.example/system/api", "wss://service.example/system/websocket-push");
        
        private final String httpURL;
        private final String webSocketURL;
        
        private ServerEndpointConfiguration(String http, String webSocket) {
            this.httpURL = http;
            this.webSocketURL = webSocket;
        }

        public String getHttpURL() {
            return httpURL;
        }

        public String getWebSocketURL() {
            return webSocketURL;
        }
    }
}
