/*
 * Request to close the TCP session named by tcpSessionGuid, while guid identifies the request
 * itself. The map constructor copies both strings without checks, and the setters allow building
 * one by hand.
 */
package com.obnoto.restapiagent.pojo;

import java.io.Serializable;
import java.util.Map;

public class ProxyTcpClose implements ProxyRequest {
    
    private String guid;
    
    private String tcpSessionGuid;

    public ProxyTcpClose() {
    }

    /**
     * Missing keys leave the fields null; nothing here rejects them.
     */
    ProxyTcpClose(Map<String, Serializable> data) {
        this.guid = (String) data.get("guid");
        this.tcpSessionGuid = (String) data.get("tcpSessionGuid");
    }

    @Override
    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getTcpSessionGuid() {
        return tcpSessionGuid;
    }

    public void setTcpSessionGuid(String tcpSessionGuid) {
        this.tcpSessionGuid = tcpSessionGuid;
    }
}
