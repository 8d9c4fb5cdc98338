/*
 * Holds the immutable settings for building an EWS client: endpoint, authentication mode and
 * secrets, optional mailbox, Exchange version, retry strategy, proxy and a skip-body flag. The
 * nested Builder collects the values, fills in defaults and refuses to build without an
 * authentication mode. The private enum then decides which of the two credential getters returns a
 * value.
 */
package com.dorsadex.dw.mail.ews;

import com.azure.identity.ClientSecretCredential;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.dorsadex.dw.mail.util.RetryStrategy;

import java.util.Objects;
import java.util.Optional;

import microsoft.exchange.webservices.data.core.WebProxy;
import microsoft.exchange.webservices.data.core.enumeration.misc.ExchangeVersion;
import microsoft.exchange.webservices.data.credential.WebCredentials;
import microsoft.exchange.webservices.data.property.complex.Mailbox;

@Deprecated
public class EwsEmailClientConfiguration {
    /**
     * The Exchange Online EWS endpoint, used as the builder's default host.
     */
    public static final String DEFAULT_EWS_ENDPOINT = "https://outlook.office365.com/EWS/Exchange.asmx";

    private final String host;
    private final AuthType authType;
    private final String username;
    private final String password;
    private final String mailbox;
    private final ClientSecretCredential credential;
    private final ExchangeVersion exchangeVersion;
    private final RetryStrategy retryStrategy;
    private final WebProxy webProxy;
    private final boolean skipBodyOnFailure;

    private EwsEmailClientConfiguration(Builder builder) {
        this.host = builder.host;
        this.authType = builder.authType;
        this.username = builder.username;
        this.password = builder.password;
        this.mailbox = builder.mailbox;
        this.credential = builder.credential;
        this.exchangeVersion = builder.exchangeVersion;
        this.retryStrategy = builder.retryStrategy;
        this.webProxy = builder.webProxy;
        this.skipBodyOnFailure = builder.skipBodyOnFailure;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getHost() {
        return host;
    }

    public String getUsername() {
        return username;
    }

    /**
     * Builds a new WebCredentials on each call, and only in basic mode. If both auth methods were
     * called on the builder, only the last one counts here.
     */
    public Optional<WebCredentials> getBasicAuthCredentials() {
        return authType == AuthType.BASIC ? Optional.of(new WebCredentials(username, password)) : Optional.empty();
    }

    /**
     * Returns the credential only in access-token mode. After a later withBasicAuth it returns
     * empty even though the credential is still stored.
     */
    public Optional<ClientSecretCredential> getAccessTokenCredential() {
        return authType == AuthType.ACCESS_TOKEN ? Optional.of(credential) : Optional.empty();
    }

    /**
     * Wraps the stored name in a new Mailbox on each call. An unset or null mailbox gives empty,
     * which EwsEmailClient turns into null.
     */
    public Optional<Mailbox> getMailbox() {
        return Optional.ofNullable(mailbox).map(Mailbox::new);
    }

    public ExchangeVersion getExchangeVersion() {
        return exchangeVersion;
    }

    public RetryStrategy getRetryStrategy() {
        return retryStrategy;
    }

    public Optional<WebProxy> getWebProxy() {
        return Optional.ofNullable(webProxy);
    }

    public boolean isSkipBodyOnFailure() {
        return skipBodyOnFailure;
    }

    public static final class Builder {
        /**
         * The defaults are the Exchange Online endpoint, Exchange2010_SP2 and RetryStrategy(1).
         * authType has no default, so an auth method must be called before build.
         */
        private String host = DEFAULT_EWS_ENDPOINT;
        private AuthType authType;
        private String username;
        private String password;
        private String mailbox;
        private ClientSecretCredential credential;
        private ExchangeVersion exchangeVersion = ExchangeVersion.Exchange2010_SP2;
        private RetryStrategy retryStrategy = new RetryStrategy(1);
        private WebProxy webProxy;
        private boolean skipBodyOnFailure;

        public Builder withHost(String host) {
            this.host = Objects.requireNonNull(host, "Host must not be null");
            return this;
        }

        /**
         * Overwrites username and authType, so whichever auth method runs last sets the mode.
         */
        public Builder withBasicAuth(String username, String password) {
            this.username = Objects.requireNonNull(username, "Username must not be null");
            this.password = Objects.requireNonNull(password, "Password must not be null");
            this.authType = AuthType.BASIC;
            return this;
        }

        /**
         * The three Azure identifiers go into a ClientSecretCredentialBuilder. The built
         * credential is then null-checked by the overload below.
         */
        public Builder withAccessTokenAuth(String username, String tenantId, String clientId, String clientSecret) {
            return withAccessTokenAuth(username, new ClientSecretCredentialBuilder()
                    .tenantId(tenantId)
                    .clientId(clientId)
                    .clientSecret(clientSecret)
                    .build());
        }

        /**
         * Like withBasicAuth, this replaces username and authType; a password stored earlier is
         * kept but no longer exposed.
         */
        public Builder withAccessTokenAuth(String username, ClientSecretCredential credential) {
            this.username = Objects.requireNonNull(username, "Username must not be null");
            this.credential = Objects.requireNonNull(credential, "Client secret credential must not be null");
            this.authType = AuthType.ACCESS_TOKEN;
            return this;
        }

        /**
         * There is no null check here, so null clears a previously set mailbox.
         */
        public Builder withMailbox(String mailbox) {
            this.mailbox = mailbox;
            return this;
        }

        public Builder withExchangeVersion(ExchangeVersion exchangeVersion) {
            this.exchangeVersion = Objects.requireNonNull(exchangeVersion, "Exchange version must not be null");
            return this;
        }

        public Builder withRetryStrategy(RetryStrategy retryStrategy) {
            this.retryStrategy = Objects.requireNonNull(retryStrategy, "Retry strategy must not be null");
            return this;
        }

        /**
         * Null is accepted, and getWebProxy then returns empty.
         */
        public Builder withWebProxy(WebProxy webProxy) {
            this.webProxy = webProxy;
            return this;
        }

        /**
         * The flag defaults to false and cannot be switched off again through the builder.
         */
        public Builder withSkipBodyOnFailure() {
            this.skipBodyOnFailure = true;
            return this;
        }

        public EwsEmailClientConfiguration build() {
            // Authentication is the only required setting; every other field has a default or may
            // stay null.
            if (authType == null) {
                throw new IllegalStateException("Authentication is not set");
            }

            return new EwsEmailClientConfiguration(this);
        }
    }

    private enum AuthType {
        BASIC,
        ACCESS_TOKEN
    }
}
