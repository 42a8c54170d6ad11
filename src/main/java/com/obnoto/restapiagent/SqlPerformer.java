/*
 * Runs one SQL query against a JDBC URL and returns the rows as CSV text in a ProxySqlResponse.
 * Loading the class tries to register several database drivers and logs each one that is missing
 * instead of failing. select checks the command category and the connection-string prefix, then
 * passes a UCanAccess connection string to GiriJackessOpener through a thread-local. It opens a
 * connection and statement and writes a header row of column labels, then one line per row. Any
 * exception becomes an unsuccessful response rather than being thrown.
 */
package com.obnoto.restapiagent;

import com.obnoto.restapiagent.pojo.ProxyResponse;
import com.obnoto.restapiagent.pojo.ProxySqlRequest;
import com.obnoto.restapiagent.pojo.ProxySqlResponse;
import com.obnoto.restapiagent.pojo.SqlCommandCategory;
import com.obnoto.restapiagent.sql.GiriJackessOpener;
import com.obnoto.restapiagent.utils.StringUtils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.Objects;

import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqlPerformer {
    private static final Logger LOG = LoggerFactory.getLogger(SqlPerformer.class);

    private static final String ALLOWED_SCHEMES_PREFIX = "jdbc:";

    static {
        try {
            Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
        } catch (Exception ex) {
            LOG.warn("MS SQL driver not loaded", ex);
        }
        try {
            Class.forName("org.postgresql.Driver");
        } catch (Exception ex) {
            LOG.warn("PostgreSQL driver not loaded", ex);
        }
        try {
            Class.forName("com.mysql.cj.jdbc.Driver").newInstance();
        } catch (Exception ex) {
            LOG.warn("MySQL driver not loaded", ex);
        }
        try {
            Class.forName("net.ucanaccess.jdbc.UcanaccessDriver").newInstance();
        } catch (Exception ex) {
            LOG.warn("MDB database driver not loaded", ex);
        }
        try {
            Class.forName("org.sqlite.JDBC").newInstance();
        } catch (Exception ex) {
            LOG.warn("SQLite driver not loaded", ex);
        }
    }

    /**
     * Does not throw exceptions: any Exception, including a null request, becomes success=false
     * with the exception message as the error text.
     */
    public static ProxyResponse select(ProxySqlRequest sqlSelect) {
        ProxySqlResponse response = new ProxySqlResponse();
        try {
            Objects.requireNonNull(sqlSelect);
            // Only the DQL category is accepted; any other category is rejected before a
            // connection is opened.
            if (SqlCommandCategory.DQL != sqlSelect.getCategory()) {
                throw new IllegalArgumentException("Expected DQL command but got " + sqlSelect.getCategory());
            }
            // A null connection string passes this check; DriverManager then throws an
            // SQLException, which ends in the error response.
            if (sqlSelect.getConnectionString() != null) {
                if (!sqlSelect.getConnectionString().startsWith(ALLOWED_SCHEMES_PREFIX)) {
                    throw new IllegalArgumentException("Not allowed connection string: " + sqlSelect.getConnectionString());
                }
            }
            LOG.info("SQL select: " + sqlSelect);
            StringBuilder resultBuilder = new StringBuilder();
            boolean shouldRollbackTransaction = sqlSelect.isRollbackTransaction();
            // For a UCanAccess string that names GiriJackessOpener, the string is put in the
            // thread-local while the connection opens on this thread. The outer finally removes
            // it, so a reused thread never sees an old value.
            if (sqlSelect.getConnectionString() != null && sqlSelect.getConnectionString().startsWith("jdbc:ucanaccess:")) {
                if (sqlSelect.getConnectionString().contains("jackcessOpener=" + GiriJackessOpener.class.getName())) {
                    GiriJackessOpener.CONN_STRING.set(sqlSelect.getConnectionString());
                }
            }
            try (Connection c = DriverManager.getConnection(sqlSelect.getConnectionString(), sqlSelect.getLogin(), sqlSelect.getPassword());
                 Statement statement = c.createStatement()) {

                String sqlCommand = sqlSelect.getSql();
                // An empty command returns success with null data, but only after the connection
                // has opened, so connection errors are still reported.
                if (StringUtils.isNullOrEmpty(sqlCommand)) {
                    response.setSuccess(true);
                    response.setData(null);
                    return response;
                }
                // With rollback requested, auto-commit is switched off so that whatever the
                // statement changed can be undone in the finally below.
                if (shouldRollbackTransaction) {
                    c.setAutoCommit(false);
                }
                try {
                    ResultSet resultSet = statement.executeQuery(sqlCommand);
                    ResultSetMetaData metaData = resultSet.getMetaData();
                    // JDBC columns are 1-based, and commas go only between fields: labels a, b, c
                    // give "a,b,c" with no trailing comma.
                    for (int columnIndex = 1; columnIndex <= metaData.getColumnCount(); columnIndex++) {
                        resultBuilder.append(StringEscapeUtils.escapeCsv(metaData.getColumnLabel(columnIndex)));
                        if (columnIndex < metaData.getColumnCount()) {
                            resultBuilder.append(",");
                        }
                    }
                    while (resultSet.next()) {
                        // The newline comes before each row, so the text never ends with a
                        // newline; a query with no rows yields just the header line.
                        resultBuilder.append("\n");
                        for (int columnIndex = 1; columnIndex <= metaData.getColumnCount(); columnIndex++) {
                            String value = resultSet.getString(columnIndex);
                            // SQL NULL becomes an empty field, the same as an empty string; e.g.
                            // the row (1, NULL, x) gives "1,,x".
                            if (value != null) {
                                resultBuilder.append(StringEscapeUtils.escapeCsv(value));
                            }
                            if (columnIndex < metaData.getColumnCount()) {
                                resultBuilder.append(",");
                            }
                        }
                    }
                } finally {
                    // Runs even when the query fails; if rollback itself throws, that exception
                    // replaces the query's in the reported error.
                    if (shouldRollbackTransaction) {
                        c.rollback();
                    }
                }
            }
            response.setSuccess(true);
            response.setData(resultBuilder.toString());
            return response;
        } catch (Exception ex) {
            LOG.info("SQL select Error: " + sqlSelect, ex);
            response.setSuccess(false);
            response.setErrorText(ex.getMessage());
            return response;
        } finally {
            // Cleared on every exit path, including early returns and errors.
            GiriJackessOpener.CONN_STRING.remove();
        }
    }
}
