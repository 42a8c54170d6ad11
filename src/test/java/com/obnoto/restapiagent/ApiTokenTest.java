/*
 * Checks that SettingsManager refuses a token without a dot and stores nothing, and that it keeps
 * a valid token out of the file as plain text. A second manager on the same file must read the
 * token back, as after a restart.
 */
package com.obnoto.restapiagent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ApiTokenTest {

    @Test
    void tokenIsValidatedStoredEncryptedAndReadBack(@TempDir Path dir) throws Exception {
        String file = dir.resolve("settings.properties").toString();
        SettingsManager settings = new SettingsManager();
        settings.init(file);
        assertThrows(IllegalArgumentException.class, () -> settings.setApiToken("no-separator"));
        assertNull(settings.getApiToken());

        settings.setApiToken("acme.s3cret");
        // Only the part after the dot is searched for in the file text.
        assertFalse(Files.readString(Path.of(file)).contains("s3cret"));
        SettingsManager restarted = new SettingsManager();
        restarted.init(file);
        assertEquals("acme.s3cret", restarted.getApiToken());
    }
}
