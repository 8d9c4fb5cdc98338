/*
 * Narrows the generic converter to map between an Exchange EmailMessage and an OdfEmailMessage,
 * with doForward taking the Exchange message.
 */
package com.dorsadex.dw.mail;

import microsoft.exchange.webservices.data.core.service.item.EmailMessage;

public interface EmailConverter extends Converter<OdfEmailMessage, EmailMessage> {

    @Override
    OdfEmailMessage doForward(EmailMessage item);

    @Override
    EmailMessage doBackward(OdfEmailMessage item);
}
