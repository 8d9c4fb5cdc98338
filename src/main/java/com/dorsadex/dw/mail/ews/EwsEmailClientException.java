/*
 * Signals EWS client failures, such as a missing message id, as an EmailClientException with an
 * optional cause.
 */
package com.dorsadex.dw.mail.ews;

import com.dorsadex.dw.mail.EmailClientException;

@Deprecated
public class EwsEmailClientException extends EmailClientException {
    public EwsEmailClientException(String message) {
        super(message);
    }

    public EwsEmailClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
