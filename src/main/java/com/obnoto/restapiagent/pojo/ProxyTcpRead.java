package com.obnoto.restapiagent.pojo;

/**
 * Bytes read from a TCP session, pushed to the server Base64-encoded.
 */
public class ProxyTcpRead extends ProxyResponse {

    private String tcpSessionGuid;

    private String data;

    public ProxyTcpRead() {
        super(ResponseType.PUSH);
    }

    public void setTcpSessionGuid(String tcpSessionGuid) {
        this.tcpSessionGuid = tcpSessionGuid;
    }

    public void setData(String data) {
        this.data = data;
    }
}
