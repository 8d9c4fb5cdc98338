/*
 * Immutable holder for the settings an SMTP sender needs: host and port, the STARTTLS and auth
 * switches, a debug flag and the login pair. Each field is final and is set only by the
 * constructor, and each getter returns its field as it was given.
 */
package com.dorsadex.dw.mail.smtp;

/**
 * SMTP sender configuration
 */
public class EmailSmtpSenderConfig {
    private final String smtpHost;
    /**
     * Port, STARTTLS and auth are kept as strings, not as numbers or booleans; MailExample passes
     * a port number turned into text and "false" for both switches.
     */
    private final String smtpPort;
    private final String smtpStartTLS;
    private final String smtpAuth;
    private final boolean smtpSenderDebug;
    private final String user;
    private final String password;

    /**
     * Host, port, STARTTLS and auth go into java.util.Properties, which refuses null.
     */
    public EmailSmtpSenderConfig(String smtpHost, String smtpPort, String smtpStartTLS, String smtpAuth,
            boolean smtpSenderDebug, String user, String password) {
        this.smtpHost = smtpHost;
        this.smtpPort = smtpPort;
        this.smtpStartTLS = smtpStartTLS;
        this.smtpAuth = smtpAuth;
        this.smtpSenderDebug = smtpSenderDebug;
        this.user = user;
        this.password = password;
    }

    public String getSmtpHost() {
        return smtpHost;
    }

    public String getSmtpPort() {
        return smtpPort;
    }

    public String getSmtpStartTLS() {
        return smtpStartTLS;
    }

    public String getSmtpAuth() {
        return smtpAuth;
    }

    public boolean isSmtpSenderDebug() {
        return smtpSenderDebug;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }
}
