/*
 * Three SQL command categories, each with a lowercase id used in request maps; fromId maps an id
 * back to its constant.
 */
package com.obnoto.restapiagent.pojo;

import com.obnoto.restapiagent.utils.StringUtils;

import java.util.Arrays;
import java.util.Optional;

public enum SqlCommandCategory {
    
    DDL("ddl"),
    
    DQL("dql"),
    
    DML("dml");
    
    private final String id;

    private SqlCommandCategory(String id) {
        // Each id must be non-null and non-empty, checked once when the enum is initialized.
        this.id = StringUtils.requireNonNullNeitherEmpty(id);
    }

    public String getId() {
        return id;
    }
    
    public static Optional<SqlCommandCategory> fromId(String id) {
        // Case-sensitive linear search; a null or unknown id matches nothing and gives an empty
        // Optional.
        return Arrays.stream(values()).filter(item -> item.getId().equals(id)).findFirst();
    } 
}
