/*
 * Static helpers for the agent's network traffic: the user-agent text, this host's own addresses,
 * and form encoding of parameter maps. The private constructor keeps the class from being
 * instantiated.
 */
package com.obnoto.restapiagent.networking;

import com.obnoto.restapiagent.Main;
import com.obnoto.restapiagent.utils.StringUtils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

public class NetworkingUtils {

    private NetworkingUtils() {
    }

    /**
     * Joins application type and version with a slash, e.g. type Agent and version 2.1 give
     * Agent/2.1.
     */
    public static String getUserAgent() {
        return Main.APP_TYPE + "/" + Main.APP_VERSION;
    }

    /**
     * This host's addresses, loopback left out, comma-separated; empty when the interfaces can't
     * be read.
     */
    public static String getLocalIpAddresses() {
        List<String> addresses = new ArrayList<>();
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    // Both IPv4 and IPv6 addresses are kept, in the order the interfaces list
                    // them.
                    if (!address.isLoopbackAddress()) {
                        addresses.add(address.getHostAddress());
                    }
                }
            }
        } catch (SocketException ex) {
            System.err.println(ex.getLocalizedMessage());
        }
        return String.join(StringUtils.COMMA, addresses);
    }

    /**
     * Encodes the map as application/x-www-form-urlencoded in UTF-8.
     */
    public static String encodeUrlParameters(Map<String, String> parameters) {
        StringJoiner out = new StringJoiner("&");
        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
            // Key and value are encoded separately, so a null value gives "key=" and any "&" or
            // "=" inside them become %26 and %3D; e.g. {"a b": "x&y"} gives a+b=x%26y. Pairs
            // follow the map's iteration order, and an empty map gives an empty string.
            out.add(URLEncoder.encode(parameter.getKey(), StandardCharsets.UTF_8) + "="
                    + URLEncoder.encode(StringUtils.emptyIfNull(parameter.getValue()), StandardCharsets.UTF_8));
        }
        return out.toString();
    }
}
