/*
 * Checks TranslateUtil after initFor(Main.class): a German locale still gets the English text, the
 * one-argument get gives English, and an unknown key comes back unchanged.
 */
package com.obnoto.restapiagent;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obnoto.restapiagent.utils.TranslateUtil;

import java.util.Locale;

import org.junit.jupiter.api.Test;

class TranslateTest {

    @Test
    void givesEnglishTextsAndTheKeyForAnUnknownKey() {
        TranslateUtil.initFor(Main.class);
        assertEquals("Status", TranslateUtil.get("status", Locale.GERMANY));
        assertEquals("Permitted IP addresses", TranslateUtil.get("allow.communication.ip"));
        assertEquals("no.such.key", TranslateUtil.get("no.such.key"));
    }
}
