/*
 * Runs the agent's SQL requests end to end against a SQLite file that is created once in a
 * temporary directory, then checks the success flag and either the CSV text in data or the
 * errorText of each JSON reply. The tests share the one table t, so any test that changed its rows
 * would break the exact outputs the others expect. They cover the CSV layout, refusal of non-dql
 * categories and non-JDBC connection strings, that a data-changing dql command leaves no change,
 * and reading Access files with a named charset.
 */
package com.obnoto.restapiagent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.obnoto.restapiagent.sql.GiriJackessOpener;

import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SqlProxyTest {

    @TempDir
    static Path dir;
    static String sqlite;

    @BeforeAll
    static void start() throws Exception {
        Agent.start();
        sqlite = "jdbc:sqlite:" + dir.resolve("test.db");
        try (Connection c = DriverManager.getConnection(sqlite); Statement s = c.createStatement()) {
            s.executeUpdate("create table t(id int, name text)");
            // Each row tests one CSV rule checked below: a comma inside a value, a null and
            // embedded double quotes.
            s.executeUpdate("insert into t values (1, 'a,b'), (2, null), (3, 'say \"hi\"')");
        }
    }

    /**
     * The three arguments go into the single-quoted request text as they are, so none of them may
     * contain a single quote.
     */
    static JsonObject sql(String connectionString, String command, String category) throws InterruptedException {
        return Agent.request("{'method':'SQL','sqlConnectionString':'" + connectionString + "','sqlCommand':'" + command
                + "','sqlCategory':'" + category + "'}");
    }

    @Test
    void queryAnswersCsvWithHeaderEscapingAndNullAsEmpty() throws Exception {
        JsonObject reply = sql(sqlite, "select id, name from t order by id", "dql");
        assertTrue(reply.get("success").getAsBoolean());
        // Worked through: the header comes from the column labels, 'a,b' is quoted because of its
        // comma, null becomes nothing after the comma, each inner quote of say "hi" is doubled and
        // the field is quoted, and rows are joined by \n with no trailing newline.
        assertEquals("id,name\n1,\"a,b\"\n2,\n3,\"say \"\"hi\"\"\"", reply.get("data").getAsString());
    }

    @Test
    void otherCategoriesAndNonJdbcConnectionsAreRefused() throws Exception {
        // If this dml command ran, the table would be empty and the expected outputs of the other
        // tests would no longer match.
        assertFalse(sql(sqlite, "delete from t", "dml").get("success").getAsBoolean());
        JsonObject reply = sql("file:" + dir.resolve("test.db"), "select 1", "dql");
        assertFalse(reply.get("success").getAsBoolean());
        assertTrue(reply.get("errorText").getAsString().startsWith("Not allowed connection string"));
    }

    @Test
    void rollbackTransactionLeavesTheDataUnchanged() throws Exception {
        // The delete succeeds and returns the three ids, yet the count below is still 3, so
        // changes made by a dql command are not kept.
        JsonObject reply = sql(sqlite, "delete from t returning id", "dql");
        assertTrue(reply.get("success").getAsBoolean(), reply.toString());
        assertEquals("id\n1\n2\n3", reply.get("data").getAsString());
        assertEquals("count(*)\n3", sql(sqlite, "select count(*) from t", "dql").get("data").getAsString());
    }

    @Test
    void accessFileIsReadThroughGiriJackessOpenerWithItsCharset() throws Exception {
        // Backslashes are turned into forward slashes so the path also works in a jdbc URL on
        // Windows.
        String connection = "jdbc:ucanaccess://" + dir.resolve("good.accdb").toString().replace(File.separatorChar, '/');
        // Two identical databases are made; the bad copy is read only with the unknown charset
        // below.
        for (String file : new String[] {connection, connection.replace("good", "bad")}) {
            try (Connection c = DriverManager.getConnection(file + ";newDatabaseVersion=V2010;immediatelyReleaseResources=true"); Statement s = c.createStatement()) {
                s.executeUpdate("create table people(name text(50))");
                // The non-ASCII letters only come back intact if the text is decoded with the
                // right charset.
                s.executeUpdate("insert into people values ('Žofia Kováčová')");
            }
        }
        // jackcessOpener makes UCanAccess open the file through the named class, and the charset
        // parameter added after it is expected to reach that opener.
        connection += ";jackcessOpener=" + GiriJackessOpener.class.getName();
        JsonObject reply = sql(connection + ";charset=UTF-16LE", "select name from people", "dql");
        assertTrue(reply.get("success").getAsBoolean(), reply.toString());
        assertEquals("name\nŽofia Kováčová", reply.get("data").getAsString());

        reply = sql(connection.replace("good", "bad") + ";charset=no-such-charset", "select name from people", "dql");
        assertFalse(reply.get("success").getAsBoolean());
        // An unknown charset must fail the request, and its name must appear in the error text.
        assertTrue(reply.get("errorText").getAsString().contains("no-such-charset"), reply.toString());
    }
}
