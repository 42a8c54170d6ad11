package com.obnoto.restapiagent.pojo;

/**
 * Answer to an SQL request: the result as CSV in data, or the error text.
 */
public class ProxySqlResponse extends ProxyResponse {

    private boolean success;

    private String errorText;

    private String data;

    public ProxySqlResponse() {
        super(ResponseType.REQUEST_RESULT);
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setErrorText(String errorText) {
        this.errorText = errorText;
    }

    public void setData(String data) {
        this.data = data;
    }
}
