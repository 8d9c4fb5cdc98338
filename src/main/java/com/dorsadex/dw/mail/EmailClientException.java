package com.dorsadex.dw.mail;

/**
 * Unchecked base of the mail clients' exceptions.
 */
public class EmailClientException extends RuntimeException {

    public EmailClientException(String message) {
        super(message);
    }

    public EmailClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
