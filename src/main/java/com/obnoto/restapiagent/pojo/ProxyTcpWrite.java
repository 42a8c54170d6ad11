/*
 * Holds one write to a TCP session, decoded from a message map.
 */
package com.obnoto.restapiagent.pojo;

import java.io.Serializable;
import java.util.Base64;
import java.util.Map;

/**
 * Bytes to write to the TCP session tcpSessionGuid, sent Base64-encoded in "data".
 */
public class ProxyTcpWrite implements ProxyRequest {

    private String guid;

    private String tcpSessionGuid;

    private byte[] data;

    ProxyTcpWrite(Map<String, Serializable> data) {
        this.guid = (String) data.get("guid");
        this.tcpSessionGuid = (String) data.get("tcpSessionGuid");
        // Decoded once here. A missing value gives null rather than an empty array, and text that
        // is not valid Base64 makes the decoder throw IllegalArgumentException, so no request is
        // built.
        this.data = null != data.get("data") ? Base64.getDecoder().decode((String) data.get("data")) : null;
    }

    @Override
    public String getGuid() {
        return guid;
    }

    public String getTcpSessionGuid() {
        return tcpSessionGuid;
    }

    public byte[] getData() {
        return data;
    }
}
