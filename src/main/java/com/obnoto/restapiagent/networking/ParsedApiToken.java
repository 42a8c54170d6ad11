/*
 * Holds an API key split into a tenant id and a token part, with equality and hash code over both.
 * parse splits the key on dots and takes the first two tokens, rejecting keys that lack either;
 * the log appender uses the result to fill the tenantId and hardwareId request fields.
 */
package com.obnoto.restapiagent.networking;

import com.obnoto.restapiagent.utils.StringUtils;

import java.util.Objects;
import java.util.StringTokenizer;

public class ParsedApiToken {
    public static final String INVALID_TOKEN_FORMAT_ERR_CODE = "invalidTokenFormat";
    
    public static final String API_TOKEN_SEPARATOR = ".";
    
    private final String tenantId;
    
    private final String apiToken;

    /**
     * Both parts must be non-null; empty strings are accepted here and rejected only by parse.
     */
    public ParsedApiToken(String tenantId, String apiToken) {
        this.tenantId = Objects.requireNonNull(tenantId);
        this.apiToken = Objects.requireNonNull(apiToken);
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getApiToken() {
        return apiToken;
    }

    @Override
    public int hashCode() {
        // Combines both fields, matching the fields that equals compares.
        int hash = 7;
        hash = 53 * hash + Objects.hashCode(this.tenantId);
        hash = 53 * hash + Objects.hashCode(this.apiToken);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ParsedApiToken other = (ParsedApiToken)obj;
        if (!Objects.equals(this.tenantId, other.tenantId)) {
            return false;
        }
        return Objects.equals(this.apiToken, other.apiToken);
    }

    @Override
    public String toString() {
        return "ParsedApiToken{" + "tenantId=" + tenantId + ", apiToken=" + apiToken + '}';
    }
    
    public static ParsedApiToken parse(String apiToken) {
        Objects.requireNonNull(apiToken);
        // StringTokenizer treats "." as a delimiter and skips empty tokens, so "a..b" and ".a.b"
        // both give "a" and "b"; tokens after the second are ignored, so "t.k.x" yields tenant "t"
        // and token "k".
        StringTokenizer tokenizer = new StringTokenizer(Objects.requireNonNull(apiToken), API_TOKEN_SEPARATOR);
        String tenantId = true == tokenizer.hasMoreTokens() 
                ? tokenizer.nextToken() : null;  
        String actualToken = true == tokenizer.hasMoreTokens() 
                ? tokenizer.nextToken() : null;  
        // For example, "tenant" alone leaves the second token null and ends in the exception
        // below.
        if (false == StringUtils.isNullOrEmpty(tenantId) 
                && false == StringUtils.isNullOrEmpty(actualToken)) {
            return new ParsedApiToken(tenantId, actualToken);
        } else {
            throw new IllegalArgumentException("Api token '" + apiToken + "' has invalid format");
        }
    }
}
