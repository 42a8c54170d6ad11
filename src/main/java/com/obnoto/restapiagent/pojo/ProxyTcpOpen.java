/*
 * Request to open a TCP connection to ip:port under a session id, with a read buffer size and an
 * inactivity timeout. The map constructor fills these, replacing a missing or non-positive size or
 * timeout with the defaults. The setters store any value unchecked.
 */
package com.obnoto.restapiagent.pojo;

import java.io.Serializable;
import java.util.Map;

public class ProxyTcpOpen implements ProxyRequest {
    
    private static final int READ_BUFFER_SIZE_DEFAULT = 1460;
    
    /**
     * 10 * 60 * 1000 = 600,000 ms, ten minutes.
     */
    private static final int CLOSE_AFTER_INACTIVITY_MS_DEFAULT = 10 * 60 * 1000;
    
    private String guid;

    private String tcpSessionGuid;
    
    private String ip;

    private int port;
    
    /**
     * These initializers apply to the no-arg constructor; the map constructor overwrites both
     * fields.
     */
    private int closeAfterInactivityMs = CLOSE_AFTER_INACTIVITY_MS_DEFAULT;
    
    private int readBufferSize = READ_BUFFER_SIZE_DEFAULT;

    public ProxyTcpOpen() {
    }

    ProxyTcpOpen(Map<String, Serializable> data) {
        this.guid = (String) data.get("guid");
        this.ip = (String) data.get("ip");
        this.tcpSessionGuid = (String) data.get("tcpSessionGuid");
        // The port is required: a missing key throws NullPointerException. Any Number is accepted
        // and truncated, so 8080.0 becomes 8080.
        this.port = ((Number) data.get("port")).intValue();
        this.readBufferSize = null != data.get("readBufferSize") 
                ? ((Number) data.get("readBufferSize")).intValue()
                : READ_BUFFER_SIZE_DEFAULT;
        // For example, 0 or -5 becomes 1460, while 4096 is kept.
        if (this.readBufferSize <= 0) {
            this.readBufferSize = READ_BUFFER_SIZE_DEFAULT;
        }
        this.closeAfterInactivityMs = null != data.get("closeAfterInactivityMs") 
                ? ((Number) data.get("closeAfterInactivityMs")).intValue()
                : CLOSE_AFTER_INACTIVITY_MS_DEFAULT;
        // intValue can wrap large values: 3,000,000,000 becomes -1,294,967,296, which is
        // non-positive and is replaced by 600,000.
        if (this.closeAfterInactivityMs <= 0) {
            this.closeAfterInactivityMs = CLOSE_AFTER_INACTIVITY_MS_DEFAULT;
        }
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

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getReadBufferSize() {
        return readBufferSize;
    }

    /**
     * Unlike the map constructor, this accepts zero or negative sizes.
     */
    public void setReadBufferSize(int readBufferSize) {
        this.readBufferSize = readBufferSize;
    }

    public int getCloseAfterInactivityMs() {
        return closeAfterInactivityMs;
    }

    public void setCloseAfterInactivityMs(int closeAfterInactivityMs) {
        this.closeAfterInactivityMs = closeAfterInactivityMs;
    }
    
    @Override
    public String toString() {
        return this.ip + ":" + this.port;
    }
}
