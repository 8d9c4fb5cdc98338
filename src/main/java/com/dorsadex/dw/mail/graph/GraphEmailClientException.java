/*
 * Carries Graph client failures, and offers a factory that formats a message, appends the mailbox
 * user and keeps the cause.
 */
package com.dorsadex.dw.mail.graph;

import com.dorsadex.dw.mail.EmailClientException;

import java.util.function.Function;

/**
 * Exception thrown by methods of {@link GraphEmailClient} instances.
 */
public class GraphEmailClientException extends EmailClientException {
    /**
     * Formatting is deferred until the function is applied. For example, withMessage("u1", "Error
     * trying to find folder '%s'", "Inbox") applied to e gives "Error trying to find folder
     * 'Inbox' (u1)" with e as cause.
     */
    public static Function<Exception, GraphEmailClientException> withMessage(String userId,
            String message, Object... args) {
        return e -> new GraphEmailClientException(String.format(message, args) + String.format(" (%s)", userId), e);
    }

    public GraphEmailClientException(String message) {
        super(message);
    }

    public GraphEmailClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
