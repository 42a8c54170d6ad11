/*
 * Checks the permitted-address list. Exact addresses and CIDR ranges let an address through,
 * others make validateIpAddress throw, and "*" or a blank list allow everything. A refused address
 * turns REST and TCP requests into error answers.
 */
package com.obnoto.restapiagent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PermittedIpTest {

    @BeforeAll
    static void start() throws Exception {
        Agent.start();
    }

    @AfterEach
    void allowAll() throws Exception {
        // A blank list allows every address, so later tests on the shared agent are not
        // restricted.
        Main.settManager.setProperty(Main.PERMITTED_IP_ADDRESSES, "");
    }

    @Test
    void exactAddressesAndRangesLetThroughAndOthersAreRefused() throws Exception {
        Main.settManager.setProperty(Main.PERMITTED_IP_ADDRESSES, "192.0.2.7, 198.51.100.0/24");
        Main.validateIpAddress("192.0.2.7");
        // /24 keeps the first 24 bits, so any last octet in that network passes, while an address
        // in the next network does not.
        Main.validateIpAddress("198.51.100.200");
        assertThrows(Exception.class, () -> Main.validateIpAddress("192.0.2.8"));
        assertThrows(Exception.class, () -> Main.validateIpAddress("198.51.101.1"));

        Main.settManager.setProperty(Main.PERMITTED_IP_ADDRESSES, "*");
        Main.validateIpAddress("192.0.2.8");
        Main.settManager.setProperty(Main.PERMITTED_IP_ADDRESSES, " ");
        Main.validateIpAddress("192.0.2.8");
    }

    @Test
    void addressOutsideTheListIsRefusedForRestAndTcp() throws Exception {
        Main.settManager.setProperty(Main.PERMITTED_IP_ADDRESSES, "192.0.2.7");
        // The request is refused before any connection. REST answers status 500 with the reason in
        // content, and TCP_OPEN answers success false with it in errorText.
        JsonObject rest = Agent.request("{'method':'GET','endpointURL':'http://127.0.0.1:9','endpointName':'/'}");
        assertEquals(500, rest.get("statusCode").getAsInt());
        assertTrue(rest.get("content").getAsString().contains("not allowed"), rest.toString());

        JsonObject tcp = Agent.request("{'method':'TCP_OPEN','tcpSessionGuid':'refused','ip':'127.0.0.1','port':9}");
        assertFalse(tcp.get("success").getAsBoolean());
        assertTrue(tcp.get("errorText").getAsString().contains("not allowed"), tcp.toString());
    }
}
