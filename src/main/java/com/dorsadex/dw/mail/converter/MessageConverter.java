/*
 * Converts in both directions between the application's EmailMessage and a mail-library-specific
 * message type M.
 */
package com.dorsadex.dw.mail.converter;

import com.dorsadex.dw.mail.entity.EmailMessage;

import jakarta.mail.MessagingException;

import java.io.IOException;

public interface MessageConverter<M> {

    M createNativeMessage(EmailMessage emailMessage) throws MessagingException;

    EmailMessage convertToEmailMessage(M nativeMessage) throws MessagingException, IOException;
}
