/*
 * Carries the settings GraphEmailClient reads once in its constructor. These are the app
 * credentials (client id, secret, tenant), the endpoint used as the token scope, the mailbox user,
 * the retry strategy, a debug logging switch and the Graph service root. The seven-argument
 * constructor fills in DEFAULT_SERVICE_ROOT. Only getters are exposed, so values are fixed once
 * built.
 */
package com.dorsadex.dw.mail.graph;

import com.dorsadex.dw.mail.util.RetryStrategy;

/**
 * Email client configuration for Graph
 */
public class GraphEmailClientConfiguration {
    public static final String DEFAULT_SERVICE_ROOT = "https://graph.microsoft.com/v1.0";

    /**
     * Used by GraphEmailClient as the single scope when requesting tokens.
     */
    private final String endpoint;
    private final String clientId;
    private final String clientSecret;
    private final String tenantId;
    /**
     * Not final, yet only the constructor assigns it.
     */
    private String userId;
    private final RetryStrategy retryStrategy;
    private final boolean debugLogging;
    private final String serviceRoot;

    public GraphEmailClientConfiguration(String endpoint, String clientId, String clientSecret, String tenantId,
            String userId, RetryStrategy retryStrategy, boolean debugLogging) {
        // Delegates with the default root, so both constructors leave every field set.
        this(endpoint, clientId, clientSecret, tenantId, userId, retryStrategy, debugLogging, DEFAULT_SERVICE_ROOT);
    }

    /**
     * Same as above, with the Graph service root the client talks to, for example
     * "https://graph.microsoft.com/v1.0".
     */
    public GraphEmailClientConfiguration(String endpoint, String clientId, String clientSecret, String tenantId,
            String userId, RetryStrategy retryStrategy, boolean debugLogging, String serviceRoot) {
        this.endpoint = endpoint;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.tenantId = tenantId;

        this.userId = userId;
        this.retryStrategy = retryStrategy;
        this.debugLogging = debugLogging;
        // Passed unchanged to the Graph client's service root; no validation happens here.
        this.serviceRoot = serviceRoot;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public String getServiceRoot() {
        return serviceRoot;
    }

    public RetryStrategy getRetryStrategy() {
        return retryStrategy;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isDebugLogging() {
        return debugLogging;
    }
}
