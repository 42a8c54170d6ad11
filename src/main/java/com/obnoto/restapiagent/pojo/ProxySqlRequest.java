/*
 * SQL request built from a message map. It holds a connection string, credentials, statement text,
 * a category and a rollback flag; only the category is validated, and the rollback flag is
 * defaulted when absent.
 */
package com.obnoto.restapiagent.pojo;

import java.io.Serializable;
import java.util.Map;
import java.util.Optional;

public class ProxySqlRequest implements ProxyRequest {
    
    private String guid;
    
    private String connectionString;
    
    private String login;
    
    private String password;
    
    private String sql;
    
    private SqlCommandCategory category;
    
    private boolean rollbackTransaction;

    /**
     * Leaves category null and rollbackTransaction false, unlike the map constructor, which
     * defaults the flag to true.
     */
    public ProxySqlRequest() {
    }
    
    ProxySqlRequest(Map<String, Serializable> data) {
        this.guid = (String) data.get("guid");
        this.connectionString = (String) data.get("sqlConnectionString");
        this.login = (String) data.get("login");
        this.password = (String) data.get("password");
        this.sql = (String) data.get("sqlCommand");
        // A missing or unknown category throws NoSuchElementException out of ProxyRequest.read;
        // matching is case-sensitive, so "dql" gives DQL but "DQL" throws.
        this.category = Optional.ofNullable((String) data.get("sqlCategory"))
                .flatMap(SqlCommandCategory::fromId)
                .orElseThrow();
        // An absent value means true; only an explicit false turns rollback off.
        this.rollbackTransaction = Optional.ofNullable((Boolean) data.get("rollbackTransaction"))
                .orElse(true);
    }

    @Override
    public String getGuid() {
        return guid;
    }

    public String getConnectionString() {
        return connectionString;
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }

    public String getSql() {
        return sql;
    }

    public SqlCommandCategory getCategory() {
        return category;
    }

    public boolean isRollbackTransaction() {
        return rollbackTransaction;
    }
        
    @Override
    public String toString() {
        // Returns only the connection string, so the login, password and SQL text do not appear in
        // it.
        return this.connectionString;
    }   
}
