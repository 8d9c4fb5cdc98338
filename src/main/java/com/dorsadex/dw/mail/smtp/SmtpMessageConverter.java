/*
 * Turns an SmtpMessage into a multipart MIME message bound to the given session. The sender and
 * the To, Cc and Bcc recipients go on first, then a UTF-8 subject. An HTML body becomes the first
 * part and each attachment file a further part. Only the forward direction works. JavaMail and
 * file errors are rethrown as EmailClientException.
 */
package com.dorsadex.dw.mail.smtp;

import com.dorsadex.dw.mail.Converter;
import com.dorsadex.dw.mail.EmailClientException;

import jakarta.mail.BodyPart;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.util.List;

import org.apache.commons.lang3.NotImplementedException;

public final class SmtpMessageConverter implements Converter<MimeMessage, SmtpMessage> {

    private final Session session;

    public SmtpMessageConverter(Session session) {
        this.session = session;
    }

    @Override
    public MimeMessage doForward(SmtpMessage smtpMessage) {
        MimeMessage msg = new MimeMessage(this.session);
        try {
            // The address is also passed as the personal name, so the sender's display name equals
            // the address.
            msg.setFrom(new InternetAddress(smtpMessage.emailFrom, smtpMessage.emailFrom));
            msg.addRecipients(Message.RecipientType.TO, String.join(",", smtpMessage.emailsTo));
            if (smtpMessage.emailsCc != null) {
              msg.addRecipients(Message.RecipientType.CC, String.join(",", smtpMessage.emailsCc));
            }
            if (smtpMessage.emailsBcc != null) {
              msg.addRecipients(Message.RecipientType.BCC, String.join(",", smtpMessage.emailsBcc));
            }
            // The charset lets a subject with non-ASCII characters be encoded in the header.
            msg.setSubject(smtpMessage.subject, StandardCharsets.UTF_8.toString());
            Multipart multipart = new MimeMultipart();
            BodyPart messageText = new MimeBodyPart();
            // The body is always sent as UTF-8 HTML, whatever its text holds.
            messageText.setContent(smtpMessage.body, "text/html; charset=UTF-8");
            multipart.addBodyPart(messageText);
            addAttachments(multipart, smtpMessage.attachments);
            msg.setContent(multipart);
            return msg;
        } catch (MessagingException | IOException e) {
            throw new EmailClientException("Error creating MimeMessage", e);
        }
    }

    @Override
    public SmtpMessage doBackward(MimeMessage toReverse) {
        throw new NotImplementedException("Not implemented yet");
    }

    private void addAttachments(Multipart multipart, List<String> attachments) throws IOException, MessagingException {
        if (attachments != null) {
            for (String attachmentPath : attachments) {
                MimeBodyPart attachment = new MimeBodyPart();
                // toRealPath throws IOException when the file is missing; a relative path is
                // resolved against the working directory. NOFOLLOW_LINKS leaves symbolic links
                // unresolved.
                attachment.attachFile(Paths.get(attachmentPath).toRealPath(LinkOption.NOFOLLOW_LINKS).toFile());
                multipart.addBodyPart(attachment);
            }
        }
    }

}
