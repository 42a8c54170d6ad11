package com.obnoto.restapiagent.pojo;

/**
 * Outcome of a TCP open, write or close, as an answer or as a push.
 */
public class ProxyTcpResult extends ProxyResponse {

    private String tcpSessionGuid;

    private boolean success;

    private String successText;

    private String errorText;

    public ProxyTcpResult(ResponseType type) {
        super(type);
    }

    public void setTcpSessionGuid(String tcpSessionGuid) {
        this.tcpSessionGuid = tcpSessionGuid;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setSuccessText(String successText) {
        this.successText = successText;
    }

    public void setErrorText(String errorText) {
        this.errorText = errorText;
    }
}
