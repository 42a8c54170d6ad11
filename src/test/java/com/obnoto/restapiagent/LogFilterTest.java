/*
 * Checks the log filter's decisions. In production it passes WARN on as NEUTRAL, accepts listed
 * loggers at any level and denies the rest. In development it accepts INFO and denies DEBUG, and a
 * set property makes it NEUTRAL for every level.
 */
package com.obnoto.restapiagent;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.LoggingEvent;
import ch.qos.logback.core.spi.FilterReply;

import org.junit.jupiter.api.Test;

/** Runs in production mode: its JVM has no isdevelopment property. */
class LogFilterTest {

    static FilterReply decide(LogFilterInfoInDevelWarinInProduction filter, String logger, Level level) {
        // Only the logger name and level are filled in; apart from the message, the other
        // arguments are null.
        return filter.decide(new LoggingEvent(null, new LoggerContext().getLogger(logger), level, "message", null, null));
    }

    @Test
    void productionPassesWarnAndTheListedLoggersOnly() {
        LogFilterInfoInDevelWarinInProduction filter = new LogFilterInfoInDevelWarinInProduction();
        // The space after the comma is tolerated: b.Listed still matches.
        filter.setLoggerNameFilterLetGoAll("a.Listed, b.Listed");
        assertEquals(FilterReply.NEUTRAL, decide(filter, "x.Other", Level.WARN));
        assertEquals(FilterReply.ACCEPT, decide(filter, "b.Listed", Level.DEBUG));
        assertEquals(FilterReply.DENY, decide(filter, "x.Other", Level.INFO));
    }

    @Test
    void developmentAcceptsInfoAndAboveOnly() {
        // Switched on before the filter is built and restored in finally, so later tests in the
        // JVM stay in production mode.
        Development.setTesting(true);
        try {
            LogFilterInfoInDevelWarinInProduction filter = new LogFilterInfoInDevelWarinInProduction();
            assertEquals(FilterReply.ACCEPT, decide(filter, "x.Other", Level.INFO));
            assertEquals(FilterReply.DENY, decide(filter, "x.Other", Level.DEBUG));
        } finally {
            Development.setTesting(false);
        }
    }

    @Test
    void letGoAllIfSetLeavesEveryEventToTheChain() {
        LogFilterInfoInDevelWarinInProduction filter = new LogFilterInfoInDevelWarinInProduction();
        filter.setLetGoAllIfSet("logfilter.test.unset");
        assertEquals(FilterReply.DENY, decide(filter, "x.Other", Level.DEBUG));
        // Never cleared, so the property stays set for the rest of the JVM.
        System.setProperty("logfilter.test.set", "");
        filter.setLetGoAllIfSet("logfilter.test.set");
        assertEquals(FilterReply.NEUTRAL, decide(filter, "x.Other", Level.DEBUG));
        assertEquals(FilterReply.NEUTRAL, decide(filter, "x.Other", Level.ERROR));
    }
}
