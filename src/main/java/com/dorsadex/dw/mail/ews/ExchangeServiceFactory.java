/*
 * Builds an ExchangeService from the client configuration: the Exchange version, the endpoint URL,
 * the optional credentials and proxy, and optional tracing. Basic credentials are applied first,
 * so access-token credentials, when also present, replace them and add impersonation of the
 * configured username by SMTP address.
 */
package com.dorsadex.dw.mail.ews;

import java.net.URI;
import java.util.EnumSet;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.enumeration.misc.ConnectingIdType;
import microsoft.exchange.webservices.data.core.enumeration.misc.TraceFlags;
import microsoft.exchange.webservices.data.misc.ImpersonatedUserId;

import org.slf4j.Logger;

@Deprecated
public class ExchangeServiceFactory {
    private ExchangeServiceFactory() {
    }

    public static ExchangeService createExchangeService(EwsEmailClientConfiguration configuration, Logger logger) {
        ExchangeService service = new ExchangeService(configuration.getExchangeVersion());
        // URI.create throws IllegalArgumentException for a malformed host string.
        service.setUrl(URI.create(configuration.getHost()));

        configuration.getBasicAuthCredentials().ifPresent(service::setCredentials);
        configuration.getAccessTokenCredential().ifPresent(credential -> {
            service.setCredentials(new AccessTokenCredentials(credential));
            service.setImpersonatedUserId(new ImpersonatedUserId(ConnectingIdType.SmtpAddress, configuration.getUsername()));
        });

        configuration.getWebProxy().ifPresent(service::setWebProxy);

        // Tracing is decided once, at creation: every trace flag is enabled and each trace message
        // is sent to logger.trace as type and message.
        if (logger.isTraceEnabled()) {
            service.setTraceEnabled(true);
            service.setTraceFlags(EnumSet.allOf(TraceFlags.class));
            service.setTraceListener((traceType, traceMessage) -> logger.trace("{}: {}", traceType, traceMessage));
        }

        return service;
    }
}
