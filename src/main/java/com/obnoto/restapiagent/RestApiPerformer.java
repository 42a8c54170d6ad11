/*
 * Sends one HTTP request per call to the host in the request's endpoint URL and turns the reply
 * into a ProxyRestResponse; the verbs are GET, POST, PUT and a DELETE that may carry a body. Each
 * public method runs the same steps in order. It checks the host with Main.validateIpAddress,
 * builds a fresh client with the fixed user agent and optional relaxed TLS checks, and registers
 * credentials with a preset digest scheme when a login is given. It then applies the timeout and
 * headers, executes, and copies status, headers and the body read by readContent. Calls share only
 * the constant user agent and the logger, and each call builds and closes its own client.
 */
package com.obnoto.restapiagent;

import com.obnoto.restapiagent.pojo.ProxyRestRequest;
import com.obnoto.restapiagent.pojo.ProxyRestResponse;
import com.obnoto.restapiagent.utils.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.TrustAllStrategy;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.DigestScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContextBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestApiPerformer {

    /**
     * Sent as the User-Agent value by every client the four request methods build.
     */
    private static final String UserAgent = "OBNOTO-RestApiAgent";

    /**
     * DELETE request that can carry a body.
     */
    private static class HttpDeleteWithBody extends HttpEntityEnclosingRequestBase {
        /**
         * URI.create parses the string here, so a malformed path throws IllegalArgumentException
         * before any client is built.
         */
        public HttpDeleteWithBody(String uri) {
            setURI(URI.create(uri));
        }

        public HttpDeleteWithBody(URI uri) {
            setURI(uri);
        }

        /**
         * Leaves the URI unset, for callers that assign it afterwards with setURI.
         */
        public HttpDeleteWithBody() {
        }

        /**
         * Extending the entity-enclosing base is what lets setEntity attach a body; this override
         * makes the request line read DELETE instead of a method taken from the base.
         */
        @Override
        public String getMethod() {
            return "DELETE";
        }
    }

    private static final Logger LOG = LoggerFactory.getLogger(RestApiPerformer.class);

    /**
     * Sends a GET with no body. The path from getEndpointName goes to the host, port and scheme
     * taken from getEndpointURL, so the two must describe the same server.
     */
    public static ProxyRestResponse get(ProxyRestRequest params) throws Exception {
        // Runs before any client or context exists, so if the host is rejected by an exception
        // nothing has been opened yet.
        Main.validateIpAddress(params.getEndpointURL().getHost());
        LOG.info("REST GET");
        // URL.getPort gives -1 when the URL names no port, and HttpHost then uses the scheme's
        // default, e.g. 443 for https.
        HttpHost targetHost = new HttpHost(
                params.getEndpointURL().getHost(),
                params.getEndpointURL().getPort(),
                params.getEndpointURL().getProtocol());

        HttpClientBuilder bldr = HttpClients.custom().setUserAgent(UserAgent);
        // When set, any certificate chain is accepted and the host name is not matched against it,
        // so a self-signed or mismatched certificate does not fail the handshake.
        if (params.isSkipVerification()) {
            bldr.setSSLContext(new SSLContextBuilder().loadTrustMaterial(null, TrustAllStrategy.INSTANCE).build());
            bldr.setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE);
        }

        CloseableHttpClient httpClient = bldr.build();
        HttpClientContext context = HttpClientContext.create();

        // Credentials apply to any host, realm and scheme. A DigestScheme is put into the
        // AuthCache in advance for this target, so the client can send a Digest Authorization
        // header on the first request without waiting for a challenge. The realm and nonce set
        // below are the values that header is computed from.
        if (params.getLogin() != null) {
            CredentialsProvider credsProvider = new BasicCredentialsProvider();
            credsProvider.setCredentials(
                    AuthScope.ANY,
                    new UsernamePasswordCredentials(params.getLogin(), params.getPassword()));
            // Create AuthCache instance
            AuthCache authCache = new BasicAuthCache();
            // Generate DIGEST scheme object, initialize it and add it to the local auth cache
            DigestScheme digestAuth = new DigestScheme();
            // Suppose we already know the realm name
            digestAuth.overrideParamter("realm", "some-realm");
            // Suppose we already know the expected nonce value
            digestAuth.overrideParamter("nonce", "whatever");
            // Keyed by the same HttpHost later passed to execute, which is how the cached scheme
            // is found for this target.
            authCache.put(targetHost, digestAuth);

            // Add AuthCache to the execution context
            context.setCredentialsProvider(credsProvider);
            context.setAuthCache(authCache);
        }

        // getEndpointName is parsed as a URI, so characters that are illegal in a URI throw
        // IllegalArgumentException here.
        HttpGet getRequest = new HttpGet(params.getEndpointName());
        // The one timeout value, in milliseconds, limits both opening the connection and waiting
        // for one from the pool; the read timeout is not set here and keeps the library default.
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(params.getTimeout())
                .setConnectionRequestTimeout(params.getTimeout())
                .build();
        getRequest.setConfig(config);
        // A null map adds no headers; otherwise each entry is appended in the map's iteration
        // order.
        if (params.getHeaders() != null) {
            for (Map.Entry<String, String> requestHeader : params.getHeaders().entrySet()) {
                getRequest.addHeader(requestHeader.getKey(), requestHeader.getValue());
            }
        }

        // The context passed here carries the auth cache, so with a login the request already
        // includes the digest credentials.
        CloseableHttpResponse response = httpClient.execute(targetHost, getRequest, context);
        ProxyRestResponse out = new ProxyRestResponse();
        // The finally closes the response and then the client whether copying succeeds or throws,
        // so the body must be fully read inside this block.
        try {
            out.setStatusCode(response.getStatusLine().getStatusCode());
            out.setStatusMessage(response.getStatusLine().getReasonPhrase());
            // Every received header is passed on in arrival order; when a name such as Set-Cookie
            // repeats, what is kept depends on setHeader.
            for (Header header : response.getAllHeaders()) {
                out.setHeader(header.getName(), header.getValue());
            }

            // Read before the finally runs, because closing the response ends the content stream.
            out.setContent(readContent(response.getEntity()));
            return out;
        } finally {
            response.close();
            httpClient.close();
        }
    }

    /**
     * Same flow as get, plus an optional body built from params.getBody.
     */
    public static ProxyRestResponse post(ProxyRestRequest params) throws Exception {
        Main.validateIpAddress(params.getEndpointURL().getHost());
        LOG.info("REST POST");
        HttpHost targetHost = new HttpHost(
                params.getEndpointURL().getHost(),
                params.getEndpointURL().getPort(),
                params.getEndpointURL().getProtocol());

        // A new client per call means no connection is reused between calls, and TLS settings
        // apply only to this request.
        HttpClientBuilder bldr = HttpClients.custom().setUserAgent(UserAgent);
        if (params.isSkipVerification()) {
            bldr.setSSLContext(new SSLContextBuilder().loadTrustMaterial(null, TrustAllStrategy.INSTANCE).build());
            bldr.setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE);
        }

        CloseableHttpClient httpClient = bldr.build();
        HttpClientContext context = HttpClientContext.create();

        if (params.getLogin() != null) {
            CredentialsProvider credsProvider = new BasicCredentialsProvider();
            credsProvider.setCredentials(
                    AuthScope.ANY,
                    new UsernamePasswordCredentials(params.getLogin(), params.getPassword()));
            // Create AuthCache instance
            AuthCache authCache = new BasicAuthCache();
            // Generate DIGEST scheme object, initialize it and add it to the local auth cache
            DigestScheme digestAuth = new DigestScheme();
            // Suppose we already know the realm name
            digestAuth.overrideParamter("realm", "some-realm");
            // Suppose we already know the expected nonce value
            digestAuth.overrideParamter("nonce", "whatever");
            authCache.put(targetHost, digestAuth);

            // Add AuthCache to the execution context
            context.setCredentialsProvider(credsProvider);
            context.setAuthCache(authCache);
        }

        HttpPost postRequest = new HttpPost(params.getEndpointName());
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(params.getTimeout())
                .setConnectionRequestTimeout(params.getTimeout())
                .build();
        postRequest.setConfig(config);
        String body = params.getBody();
        // A null or empty body sends no entity at all. A non-empty body is encoded as UTF-8, and
        // StringEntity labels it text/plain; a Content-Type passed in the headers takes precedence
        // over that label.
        if (!StringUtils.isNullOrEmpty(body)) {
            postRequest.setEntity(new StringEntity(body, StandardCharsets.UTF_8));
        }
        if (params.getHeaders() != null) {
            for (Map.Entry<String, String> requestHeader : params.getHeaders().entrySet()) {
                postRequest.addHeader(requestHeader.getKey(), requestHeader.getValue());
            }
        }

        // Headers were added after the entity, and the entity's own Content-Type is only used when
        // no such header was given.
        CloseableHttpResponse response = httpClient.execute(targetHost, postRequest, context);
        ProxyRestResponse out = new ProxyRestResponse();
        try {
            out.setStatusCode(response.getStatusLine().getStatusCode());
            out.setStatusMessage(response.getStatusLine().getReasonPhrase());
            for (Header header : response.getAllHeaders()) {
                out.setHeader(header.getName(), header.getValue());
            }

            // Content is decoded as UTF-8 by readContent whatever charset the response declares.
            out.setContent(readContent(response.getEntity()));
            return out;
        } finally {
            response.close();
            httpClient.close();
        }
    }

    /**
     * Same flow as post, sent with the PUT method.
     */
    public static ProxyRestResponse put(ProxyRestRequest params) throws Exception {
        Main.validateIpAddress(params.getEndpointURL().getHost());
        LOG.info("REST PUT");
        HttpHost targetHost = new HttpHost(
                params.getEndpointURL().getHost(),
                params.getEndpointURL().getPort(),
                params.getEndpointURL().getProtocol());

        HttpClientBuilder bldr = HttpClients.custom().setUserAgent(UserAgent);
        if (params.isSkipVerification()) {
            bldr.setSSLContext(new SSLContextBuilder().loadTrustMaterial(null, TrustAllStrategy.INSTANCE).build());
            bldr.setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE);
        }

        CloseableHttpClient httpClient = bldr.build();
        HttpClientContext context = HttpClientContext.create();

        if (params.getLogin() != null) {
            CredentialsProvider credsProvider = new BasicCredentialsProvider();
            credsProvider.setCredentials(
                    AuthScope.ANY,
                    new UsernamePasswordCredentials(params.getLogin(), params.getPassword()));
            // Create AuthCache instance
            AuthCache authCache = new BasicAuthCache();
            // Generate DIGEST scheme object, initialize it and add it to the local auth cache
            DigestScheme digestAuth = new DigestScheme();
            // Suppose we already know the realm name
            digestAuth.overrideParamter("realm", "some-realm");
            // Suppose we already know the expected nonce value
            digestAuth.overrideParamter("nonce", "whatever");
            authCache.put(targetHost, digestAuth);

            // Add AuthCache to the execution context
            context.setCredentialsProvider(credsProvider);
            context.setAuthCache(authCache);
        }

        HttpPut putRequest = new HttpPut(params.getEndpointName());
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(params.getTimeout())
                .setConnectionRequestTimeout(params.getTimeout())
                .build();
        putRequest.setConfig(config);
        String body = params.getBody();
        // The same empty-body rule as post: "" and null both mean no entity.
        if (!StringUtils.isNullOrEmpty(body)) {
            putRequest.setEntity(new StringEntity(body, StandardCharsets.UTF_8));
        }
        if (params.getHeaders() != null) {
            for (Map.Entry<String, String> requestHeader : params.getHeaders().entrySet()) {
                putRequest.addHeader(requestHeader.getKey(), requestHeader.getValue());
            }
        }

        // Execution and cleanup match get: the response and the client are closed in the finally
        // after the body is copied.
        CloseableHttpResponse response = httpClient.execute(targetHost, putRequest, context);
        ProxyRestResponse out = new ProxyRestResponse();
        try {
            out.setStatusCode(response.getStatusLine().getStatusCode());
            out.setStatusMessage(response.getStatusLine().getReasonPhrase());
            for (Header header : response.getAllHeaders()) {
                out.setHeader(header.getName(), header.getValue());
            }

            out.setContent(readContent(response.getEntity()));
            return out;
        } finally {
            response.close();
            httpClient.close();
        }
    }

    /**
     * Same flow as post, but it uses HttpDeleteWithBody so a DELETE can carry a body.
     */
    public static ProxyRestResponse delete(ProxyRestRequest params) throws Exception {
        Main.validateIpAddress(params.getEndpointURL().getHost());
        LOG.info("REST DELETE");
        HttpHost targetHost = new HttpHost(
                params.getEndpointURL().getHost(),
                params.getEndpointURL().getPort(),
                params.getEndpointURL().getProtocol());

        HttpClientBuilder bldr = HttpClients.custom().setUserAgent(UserAgent);
        if (params.isSkipVerification()) {
            bldr.setSSLContext(new SSLContextBuilder().loadTrustMaterial(null, TrustAllStrategy.INSTANCE).build());
            bldr.setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE);
        }

        CloseableHttpClient httpClient = bldr.build();
        HttpClientContext context = HttpClientContext.create();

        if (params.getLogin() != null) {
            CredentialsProvider credsProvider = new BasicCredentialsProvider();
            credsProvider.setCredentials(
                    AuthScope.ANY,
                    new UsernamePasswordCredentials(params.getLogin(), params.getPassword()));
            // Create AuthCache instance
            AuthCache authCache = new BasicAuthCache();
            // Generate DIGEST scheme object, initialize it and add it to the local auth cache
            DigestScheme digestAuth = new DigestScheme();
            // Suppose we already know the realm name
            digestAuth.overrideParamter("realm", "some-realm");
            // Suppose we already know the expected nonce value
            digestAuth.overrideParamter("nonce", "whatever");
            authCache.put(targetHost, digestAuth);

            // Add AuthCache to the execution context
            context.setCredentialsProvider(credsProvider);
            context.setAuthCache(authCache);
        }

        // The library's own delete request type cannot take an entity, which is why the nested
        // class is used here.
        HttpDeleteWithBody deleteRequest = new HttpDeleteWithBody(params.getEndpointName());
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(params.getTimeout())
                .setConnectionRequestTimeout(params.getTimeout())
                .build();
        deleteRequest.setConfig(config);
        String body = params.getBody();
        if (!StringUtils.isNullOrEmpty(body)) {
            // Only a non-empty body is attached, so a DELETE without a body goes out exactly like
            // a plain DELETE.
            deleteRequest.setEntity(new StringEntity(body, StandardCharsets.UTF_8));
        }
        if (params.getHeaders() != null) {
            for (Map.Entry<String, String> requestHeader : params.getHeaders().entrySet()) {
                deleteRequest.addHeader(requestHeader.getKey(), requestHeader.getValue());
            }
        }

        CloseableHttpResponse response = httpClient.execute(targetHost, deleteRequest, context);
        ProxyRestResponse out = new ProxyRestResponse();
        try {
            out.setStatusCode(response.getStatusLine().getStatusCode());
            out.setStatusMessage(response.getStatusLine().getReasonPhrase());
            for (Header header : response.getAllHeaders()) {
                out.setHeader(header.getName(), header.getValue());
            }

            // The result has the same shape as for the other verbs, so callers handle all four
            // responses alike.
            out.setContent(readContent(response.getEntity()));
            return out;
        } finally {
            response.close();
            httpClient.close();
        }
    }

    /**
     * Reads the whole entity as UTF-8, line breaks kept; no entity gives an empty text.
     */
    private static String readContent(HttpEntity responseEntity) throws IOException {
        // Stays empty when the response has no entity, e.g. a 204 reply gives "".
        StringBuilder content = new StringBuilder();
        if (responseEntity != null) {
            // Try-with-resources closes the content stream, which consumes the entity before the
            // caller closes the response.
            try (BufferedReader br = new BufferedReader(new InputStreamReader((responseEntity.getContent()), StandardCharsets.UTF_8))) {
                int c;
                // Reads one char at a time until -1; the BufferedReader keeps this from turning
                // into one stream read per character.
                while ((c = br.read()) != -1) {
                    content.append((char) c);
                }
            }
        }
        return content.toString();
    }
}
