/*
 * Holds one REST call decoded from a message map. The package-private constructor copies each
 * known key into a field, casting it to the expected type. The getters hand the values out
 * unchanged. A missing key leaves its field null, apart from timeout and skipVerification, which
 * get defaults.
 */
package com.obnoto.restapiagent.pojo;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

/**
 * REST call to make on the local network: endpointURL gives protocol, host and port, endpointName
 * the path and query.
 */
public class ProxyRestRequest implements ProxyRequest {

    private String guid;

    private String method;

    private URL endpointURL;

    private String endpointName;

    private Map<String, String> headers;

    private String body;

    private String login;

    private String password;

    private int timeout;

    private boolean skipVerification;

    /**
     * A missing "timeout" gives -1, the default of RequestConfig. A malformed "endpointURL" throws
     * IllegalArgumentException, so no request is built.
     */
    @SuppressWarnings("unchecked")
    ProxyRestRequest(Map<String, Serializable> data) {
        // Each cast throws ClassCastException when the map holds another type under that key.
        this.guid = (String) data.get("guid");
        this.method = (String) data.get("method");
        try {
            this.endpointURL = new URL((String) data.get("endpointURL"));
        } catch (MalformedURLException ex) {
            throw new IllegalArgumentException("Invalid endpointURL: " + data.get("endpointURL"), ex);
        }
        this.endpointName = (String) data.get("endpointName");
        // The cast is unchecked: entries that are not strings are only found when they are read.
        this.headers = (Map<String, String>) data.get("headers");
        this.body = (String) data.get("body");
        this.login = (String) data.get("login");
        this.password = (String) data.get("password");
        // Any Number is accepted and truncated, e.g. 2000.0 gives 2000 and 1500.7 gives 1500.
        this.timeout = null != data.get("timeout") ? ((Number) data.get("timeout")).intValue() : -1;
        // Only a Boolean true turns it on; a missing value, null or the string "true" leave it
        // false.
        this.skipVerification = Boolean.TRUE.equals(data.get("skipVerification"));
    }

    @Override
    public String getGuid() {
        return guid;
    }

    public String getMethod() {
        return method;
    }

    public URL getEndpointURL() {
        return endpointURL;
    }

    /**
     * Kept apart from endpointURL; nothing here joins the two.
     */
    public String getEndpointName() {
        return endpointName;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public String getBody() {
        return body;
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }

    public int getTimeout() {
        return timeout;
    }

    public boolean isSkipVerification() {
        return skipVerification;
    }
}
