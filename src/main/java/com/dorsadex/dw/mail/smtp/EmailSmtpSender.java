/*
 * Sends an SmtpMessage over SMTP. The constructor builds one JavaMail session from the config's
 * host, port, STARTTLS and auth settings, and the converter is bound to that session. Each send
 * converts the message to MIME, opens a new transport, logs in with the configured user and
 * password, and delivers to the message's recipients.
 */
package com.dorsadex.dw.mail.smtp;

import com.dorsadex.dw.mail.Converter;

import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.MimeMessage;

import java.util.Properties;

public class EmailSmtpSender {

  protected EmailSmtpSenderConfig config;
  protected Properties mailboxProperties;
  protected Session session;
  private final Converter<MimeMessage, SmtpMessage> converter;

  public EmailSmtpSender(EmailSmtpSenderConfig config) {
    this.config = config;
    this.mailboxProperties = new Properties();
    this.mailboxProperties.put("mail.smtp.host", config.getSmtpHost());
    this.mailboxProperties.put("mail.smtp.port", config.getSmtpPort());
    this.mailboxProperties.put("mail.smtp.starttls.enable", config.getSmtpStartTLS());
    this.mailboxProperties.put("mail.smtp.auth", config.getSmtpAuth());
    this.session = Session.getInstance(mailboxProperties, null);
    this.session.setDebug(config.isSmtpSenderDebug());
    this.converter = new SmtpMessageConverter(this.session);
  }
  

  public void send(SmtpMessage smtpMessage) throws MessagingException {
    MimeMessage mimeMessage = converter.doForward(smtpMessage);
    // Try-with-resources closes the transport after each message, so no connection is reused
    // between calls.
    try (Transport transport = session.getTransport("smtp")) {
      transport.connect(config.getSmtpHost(), config.getUser(), config.getPassword());
      // getAllRecipients returns the To, Cc and Bcc addresses together, so one call reaches all of
      // them.
      transport.sendMessage(mimeMessage, mimeMessage.getAllRecipients());
    }
  }
  


}
