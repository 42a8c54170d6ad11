package com.obnoto.restapiagent.pojo;

import java.util.Objects;

/**
 * The prefix tells a reply to a specific request apart from an unsolicited push. Both values must
 * stay distinct.
 */
public enum ResponseType {
    
    /**
     * Response to the request identified by {@link ProxyRequest#getGuid()}.
     */
    REQUEST_RESULT("proxyAgentRequestResponse:"),
    
    /**
     * Proxy agent's push message.
     */
    PUSH("proxyAgentPushMessage:");

    private final String messageIdentifier;

    private ResponseType(String messageIdentifier) {
        this.messageIdentifier = Objects.requireNonNull(messageIdentifier);
    }

    public String getMessageIdentifier() {
        return messageIdentifier;
    }
}
