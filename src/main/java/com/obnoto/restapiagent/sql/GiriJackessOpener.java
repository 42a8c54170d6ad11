package com.obnoto.restapiagent.sql;

import com.healthmarketscience.jackcess.Database;
import com.healthmarketscience.jackcess.DatabaseBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.StringTokenizer;

import net.ucanaccess.jdbc.JackcessOpenerInterface;

/**
 * Opens Access databases with an optional charset taken from the connection string (e.g. "...; charset=Cp1252").
 */
public class GiriJackessOpener implements JackcessOpenerInterface {

    /**
     * Slightly ugly way to smuggle some arguments into the <code>open()</code> method that can't be explicitly passed in
     */
    public static final ThreadLocal<String> CONN_STRING = new ThreadLocal<String>();
    /**
     * Matched case-sensitively and with no trimming, so the parameter must read exactly
     * "charset=<name>" right after a ';'.
     */
    private static final String CHARSET_PREFIX = "charset=";

    @Override
    public Database open(File fl, String pwd) throws IOException {
        DatabaseBuilder db = new DatabaseBuilder(fl);
        // The value is thread-local, so the caller must set it on this same thread just before
        // UCanAccess calls open().
        Charset charsetName = parseCharsetNameFromConnString(CONN_STRING.get());

        // clear value now that we've used it
        CONN_STRING.remove();
        if (charsetName != null) {
            db.setCharset(charsetName);
        }
        try {
            // Writable access is tried first. If that open throws an IOException, the file is
            // reopened read-only, and a second failure propagates.
            db.setReadOnly(false);
            return db.open();
        } catch (IOException e) {
            db.setReadOnly(true);
            return db.open();
        }
    }

    private static Charset parseCharsetNameFromConnString(String connString) throws IOException {
        // Both a ';' and "charset=" must be present; otherwise null is returned and Jackcess keeps
        // its default charset.
        if ((connString == null) || !connString.contains(";") || !connString.contains(CHARSET_PREFIX)) {
            return null;
        }
        // remove everything before the first ; because it most likely is the jdbc:ucanaccess:c:\somefile.mdb part
        connString = connString.substring(connString.indexOf(";"));

        // parse out the params
        StringTokenizer tok = new StringTokenizer(connString, ";");
        while (tok.hasMoreTokens()) {
            String t = tok.nextToken();
            if (t.startsWith(CHARSET_PREFIX)) {
                try {
                    t = t.substring(CHARSET_PREFIX.length());
                    // An unknown or illegal charset name is rethrown as an IOException that names
                    // the charset.
                    return Charset.forName(t);
                } catch (Exception e) {
                    throw new IOException("Unable to load charset encoding '" + t + "'", e);
                }
            }
        }
        return null;
    }
}
