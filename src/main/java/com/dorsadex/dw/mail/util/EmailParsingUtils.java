/*
 * Parses .eml (MIME) and .msg (MAPI) mail into EmailMessage. A path, stream or byte array is first
 * wrapped as a MimeMessage or MAPIMessage, and every path ends in convert with one of the shared
 * converter constants. Converter failures become IllegalArgumentException. Errors from opening or
 * parsing the raw input keep their checked types, which is why the overloads that take a raw
 * source declare throws.
 */
package com.dorsadex.dw.mail.util;

import com.dorsadex.dw.mail.converter.JavaxMimeMessageConverter;
import com.dorsadex.dw.mail.converter.MAPIMessageConverter;
import com.dorsadex.dw.mail.converter.MessageConverter;
import com.dorsadex.dw.mail.entity.EmailMessage;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.poi.hsmf.MAPIMessage;

public interface EmailParsingUtils {
    /**
     * Created once when the interface is initialised; every MIME parse and the MIME converter
     * share this session.
     */
    Session SESSION = Session.getInstance(System.getProperties());
    MessageConverter<Message> MIME_MESSAGE_CONVERTER = new JavaxMimeMessageConverter(SESSION);
    MessageConverter<MAPIMessage> MAPI_MESSAGE_CONVERTER = new MAPIMessageConverter();

    static EmailMessage parseEmlFile(final MimeMessage mimeMessage) {
        return convert(EmailParsingUtils.MIME_MESSAGE_CONVERTER, mimeMessage);
    }

    static EmailMessage parseEmlFile(final String path) throws IOException, MessagingException {
        // A missing file fails with FileNotFoundException before any parsing. The file is closed
        // once the message is parsed.
        try (InputStream inputStream = new FileInputStream(path)) {
            return parseEmlFile(inputStream);
        }
    }

    /**
     * The stream is read into a MimeMessage here, but this method does not close it; the caller
     * does.
     */
    static EmailMessage parseEmlFile(final InputStream inputStream) throws MessagingException {
        return parseEmlFile(new MimeMessage(EmailParsingUtils.SESSION, inputStream));
    }

    static EmailMessage parseEmlFile(final byte[] content) throws MessagingException {
        return parseEmlFile(new ByteArrayInputStream(content));
    }

    static EmailMessage parseMsgFile(final MAPIMessage mapiMessage) {
        return convert(EmailParsingUtils.MAPI_MESSAGE_CONVERTER, mapiMessage);
    }

    static EmailMessage parseMsgFile(final String path) throws IOException {
        // Try-with-resources closes the MAPIMessage after conversion, which releases the opened
        // file.
        try (MAPIMessage mapiMessage = new MAPIMessage(path)) {
            return parseMsgFile(mapiMessage);
        }
    }

    static EmailMessage parseMsgFile(final InputStream inputStream) throws IOException {
        return parseMsgFile(new MAPIMessage(inputStream));
    }

    static EmailMessage parseMsgFile(final byte[] content) throws IOException {
        return parseMsgFile(new ByteArrayInputStream(content));
    }


    /**
     * Both checked converter exceptions become unchecked IllegalArgumentException, so the
     * overloads that take an already-built message object declare no throws.
     */
    static <T> EmailMessage convert(final MessageConverter<T> converter, final T message) {
        try {
            return converter.convertToEmailMessage(message);
        } catch (IOException | MessagingException e) {
            throw new IllegalArgumentException(e);
        }
    }


}
