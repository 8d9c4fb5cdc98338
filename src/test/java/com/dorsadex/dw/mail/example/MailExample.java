package com.dorsadex.dw.mail.example;

import com.dorsadex.dw.mail.smtp.EmailSmtpSender;
import com.dorsadex.dw.mail.smtp.EmailSmtpSenderConfig;
import com.dorsadex.dw.mail.smtp.SmtpMessage;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;

import java.util.List;

/**
 * The library used as a caller would: runs against GreenMail and the stand-ins in stubs/, all on
 * this machine. Run with {@code mvn -q test-compile exec:java}.
 */
public final class MailExample {

    public static void main(String[] args) throws Exception {
        sendOverSmtp();
    }

    private static void sendOverSmtp() throws Exception {
        GreenMail greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        greenMail.start();
        try {
            String port = String.valueOf(greenMail.getSmtp().getPort());
            EmailSmtpSender sender = new EmailSmtpSender(
                    new EmailSmtpSenderConfig("127.0.0.1", port, "false", "false", false, null, null));
            sender.send(SmtpMessage.builder()
                    .withEmailFrom("sender@example.com")
                    .withEmailsTo(List.of("reader@example.com"))
                    .withSubject("Hello over SMTP")
                    .withBody("<p>Sent by EmailSmtpSender</p>")
                    .build());
            for (MimeMessage received : greenMail.getReceivedMessages()) {
                System.out.printf("SMTP: %s received '%s': %s%n", GreenMailUtil.getAddressList(received.getAllRecipients()),
                        received.getSubject(), GreenMailUtil.getBody(received).trim());
            }
        } finally {
            greenMail.stop();
        }
    }
}
