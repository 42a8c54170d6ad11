/*
 * Base for responses sent by the agent. The ResponseType is fixed and non-null from construction,
 * while guid stays null until setGuid is called.
 */
package com.obnoto.restapiagent.pojo;

import java.util.Objects;

public abstract class ProxyResponse {

    protected final ResponseType type;
    
    protected String guid;

    public ProxyResponse(ResponseType type) {
        this.type = Objects.requireNonNull(type);
    }
    
    public ResponseType getType() {
        return type;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }
    
}
