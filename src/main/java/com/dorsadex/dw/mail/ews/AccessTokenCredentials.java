/*
 * Authenticates Exchange Web Services requests with an OAuth bearer token from an Azure
 * client-secret credential. It puts the token in an Authorization header on each request as that
 * request is prepared.
 */
package com.dorsadex.dw.mail.ews;

import com.azure.core.credential.TokenRequestContext;
import com.azure.identity.ClientSecretCredential;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import microsoft.exchange.webservices.data.core.request.HttpWebRequest;
import microsoft.exchange.webservices.data.credential.ExchangeCredentials;

@Deprecated
public class AccessTokenCredentials extends ExchangeCredentials {
    /**
     * A single scope for the Exchange Online resource; with a .default scope, Azure issues a token
     * carrying the permissions already granted to the app registration.
     */
    static final List<String> DEFAULT_SCOPES = Collections.singletonList("https://outlook.office365.com/.default");

    private final ClientSecretCredential clientCredential;

    public AccessTokenCredentials(ClientSecretCredential clientCredential) {
        this.clientCredential = Objects.requireNonNull(clientCredential);
    }

    @Override
    public void prepareWebRequest(HttpWebRequest request) {
        // A token is requested on every call, so preparing each request blocks until getTokenSync
        // returns, and a token failure is thrown from here.
        request.getHeaders().put("Authorization", String.format("Bearer %s", getAccessToken()));
    }

    private String getAccessToken() {
        TokenRequestContext requestContext = new TokenRequestContext().setScopes(DEFAULT_SCOPES);
        return clientCredential.getTokenSync(requestContext).getToken();
    }
}
