/*
 * Result of a REST call, filled through setters and sent as a REQUEST_RESULT answer.
 */
package com.obnoto.restapiagent.pojo;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Answer to a REST request; Gson sends its fields to the server.
 */
public class ProxyRestResponse extends ProxyResponse {

    private int statusCode;

    private String statusMessage;

    /**
     * LinkedHashMap keeps headers in the order they were set; setting a name again replaces its
     * value, so only the last of repeated headers is kept.
     */
    private final Map<String, String> headers = new LinkedHashMap<>();

    private String content;

    public ProxyRestResponse() {
        super(ResponseType.REQUEST_RESULT);
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    public void setContent(String content) {
        this.content = content;
    }
}
