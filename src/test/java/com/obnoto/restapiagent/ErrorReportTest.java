/*
 * Checks that logged warnings and errors reach the report endpoint with the token's parts as
 * identifiers, and that info lines do not.
 */
package com.obnoto.restapiagent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

class ErrorReportTest {

    @BeforeAll
    static void start() throws Exception {
        Agent.start();
    }

    /**
     * Waits for a report whose first additionalParams value contains the text, and returns the
     * first such report.
     */
    static Map<String, List<String>> report(String text) throws InterruptedException {
        Agent.await(() -> Agent.reports.stream().anyMatch(r -> r.get("additionalParams").get(0).contains(text)));
        return Agent.reports.stream().filter(r -> r.get("additionalParams").get(0).contains(text)).findFirst().get();
    }

    @Test
    void warnIsReportedWithTheTokenAndInfoIsNot() throws Exception {
        LoggerFactory.getLogger(ErrorReportTest.class).info("info line");
        LoggerFactory.getLogger(ErrorReportTest.class).warn("warn line");
        Map<String, List<String>> report = report("warn line");
        // The token's part before the dot comes back as tenantId and the part after it as
        // hardwareId.
        assertEquals(List.of("acme"), report.get("tenantId"));
        assertEquals(List.of("secret"), report.get("hardwareId"));
        assertTrue(report.get("additionalParams").get(0).contains("\"lvl\":\"WARN\""));
        // Checked only after the warn report arrived, though the info line was logged first.
        assertTrue(Agent.reports.stream().noneMatch(r -> r.get("additionalParams").get(0).contains("info line")));
    }

    @Test
    void requestWithAnUnknownMethodIsReported() throws Exception {
        // Sent without awaiting a reply; only the ERROR report for the unsupported method is
        // checked.
        Agent.send("{'method':'PATCH','guid':'unknown'}");
        assertTrue(report("Unexpected METHOD: PATCH").get("additionalParams").get(0).contains("\"lvl\":\"ERROR\""));
    }
}
