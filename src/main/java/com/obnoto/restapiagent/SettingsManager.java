/*
 * Keeps key/value settings in a properties file and stores the API token encrypted in it. init
 * must run first: it loads the file or creates an empty one, and only then sets the flag that
 * getProperty and setProperty check. setProperty rewrites the whole file from memory after each
 * change. getApiToken and setApiToken go through these two methods and use Main's decrypt and
 * encrypt.
 */
package com.obnoto.restapiagent;

import com.obnoto.restapiagent.networking.ParsedApiToken;
import com.obnoto.restapiagent.utils.ExceptionUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SettingsManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(SettingsManager.class);

    private static final String REST_API_TOKEN_SETTING_NAME = "restApiKeyEnc";

    private String fileAddress;

    private final Properties prop = new Properties();

    /**
     * volatile so that a thread other than the one that ran init sees the flag once it is set.
     */
    private volatile boolean inited = false;

    void init(String fileAddress) throws Exception {
        this.fileAddress = fileAddress;
        File settingsFile = new File(fileAddress);

        // An existing file is read with the platform default charset; a missing one is created
        // empty, and prop then starts with no entries.
        if (settingsFile.isFile()) {
            try (InputStreamReader reader = new InputStreamReader(new FileInputStream(fileAddress))) {
                prop.load(reader);
            }
        } else {
            settingsFile.createNewFile();
        }

        inited = true;

        LOGGER.info("Init SettingsManager done");
    }

    /**
     * Returns null when the setting is absent or empty; otherwise returns the value decrypted by
     * Main.decrypt. Any failure is rethrown unchecked through ExceptionUtils.
     */
    public String getApiToken() {
        try {
            String restApiKey = getProperty(REST_API_TOKEN_SETTING_NAME);
            if(restApiKey == null) {
                return null;
            }
            return Main.decrypt(restApiKey, "ENCRYPTION_KEY_PLACEHOLDER");
        } catch (Exception ex) {
            throw ExceptionUtils.asRuntimeException(ex);
        }
    }

    public void setApiToken(String apiToken) {
        try {
            // The parse result is ignored: only its exception matters, so a token that fails to
            // parse is never encrypted or stored.
            ParsedApiToken.parse(apiToken); // just to validate
            apiToken = Main.encrypt(apiToken, "ENCRYPTION_KEY_PLACEHOLDER");
            setProperty(REST_API_TOKEN_SETTING_NAME, apiToken);
        } catch (Exception ex) {
            throw ExceptionUtils.asRuntimeException(ex);
        }
    }

    /**
     * Empty values count as missing, so a key stored as "" returns null, the same as an absent
     * key.
     */
    public String getProperty(String key) throws IllegalStateException {
        if (!inited) {
            throw new IllegalStateException("Not inited yet");
        }
        String val = prop.getProperty(key);
        if (val != null && val.length() > 0) {
            return val;
        }
        return null;
    }

    public void setProperty(String key, String value) throws Exception {
        if (!inited) {
            throw new Exception("Not inited yet");
        }
        prop.setProperty(key, value);
        // Each call replaces the file with every property in memory. The second argument of store
        // is the header comment, so the value just set is also written as the file's comment line.
        try (FileWriter writer = new FileWriter(new File(fileAddress))) {
            prop.store(writer, value);
        }
    }
}
