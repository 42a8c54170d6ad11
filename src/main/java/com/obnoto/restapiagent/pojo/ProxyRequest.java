/*
 * Common type for requests received by the agent, each carrying a GUID that identifies it. read
 * picks the concrete request class from the "method" entry of a raw map, and that class's
 * package-private constructor pulls its own fields from the same map.
 */
package com.obnoto.restapiagent.pojo;

import java.io.Serializable;
import java.util.Map;

import org.slf4j.LoggerFactory;

public interface ProxyRequest {
    String getGuid();
    
    static ProxyRequest read(Map<String, Serializable> data) {
        // Throws ClassCastException if the value is present but not a String.
        String method = (String) data.get("method");
        ProxyRequest req;
        
        // Matching ignores case, so "get" and "Get" both build a ProxyRestRequest; all four HTTP
        // verbs share that one class.
        if("PUT".equalsIgnoreCase(method) 
                || "GET".equalsIgnoreCase(method) 
                || "POST".equalsIgnoreCase(method)
                || "DELETE".equalsIgnoreCase(method)) {
            req = new ProxyRestRequest(data);
        } else if("TCP_OPEN".equalsIgnoreCase(method)) {
            req = new ProxyTcpOpen(data);
        } else if("TCP_CLOSE".equalsIgnoreCase(method)) {
            req = new ProxyTcpClose(data);
        } else if("TCP_WRITE".equalsIgnoreCase(method)) {
            req = new ProxyTcpWrite(data);
        } else if("SQL".equalsIgnoreCase(method)) {
            req = new ProxySqlRequest(data);
        } else {
            // A missing method is null and fails every equalsIgnoreCase, so it lands here too; the
            // error is logged and null is returned, so callers must handle null.
            String errorMessage = "Unexpected METHOD: " + method;
            // This ERROR carries an exception, so when ObnotoLogAppender is installed it is
            // posted to the server with its stack trace.
            LoggerFactory.getLogger(ProxyRequest.class).error(errorMessage, new Exception(errorMessage));
            req = null;
        } 
        
        return req;
    }
}
