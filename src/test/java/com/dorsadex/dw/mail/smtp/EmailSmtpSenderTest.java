/*
 * Sends real SMTP to a GreenMail server on loopback and inspects what arrived. sender() builds an
 * EmailSmtpSender from string settings aimed at the server's port, with or without authentication,
 * and message() gives a base message that each test extends. Delivery is checked per recipient
 * mailbox, down to the parsed MIME parts. A failing send must leave the server with no mail at
 * all.
 */
package com.dorsadex.dw.mail.smtp;

import com.dorsadex.dw.mail.EmailClientException;
import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.MimeMessage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EmailSmtpSenderTest {

    /**
     * The port actually in use is read back from the running server in sender(), not taken from
     * this setup. The configured user sender/secret is the login that sendsWithAuthentication
     * uses.
     */
    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP))
            .withConfiguration(GreenMailConfiguration.aConfig().withUser("sender@example.com", "sender", "secret"));

    private static EmailSmtpSender sender(String auth, String user, String password) {
        String port = String.valueOf(greenMail.getSmtp().getPort());
        // Host and port are passed as strings. Auth is either "true" with the GreenMail user's
        // login, or "false" with a null user and password.
        return new EmailSmtpSender(new EmailSmtpSenderConfig("127.0.0.1", port, "false", auth, false, user, password));
    }

    /**
     * Returns the builder rather than a message, so tests can add Cc, Bcc or attachments before
     * build().
     */
    private static SmtpMessage.SmtpMessageBuilder message() {
        return SmtpMessage.builder()
                .withEmailFrom("sender@example.com")
                .withEmailsTo(List.of("to@to.example.com"))
                .withSubject("Quarterly report")
                .withBody("<p>See the <b>report</b></p>");
    }

    @Test
    void sendsToEveryRecipientWithBodyAndAttachment(@TempDir Path dir) throws Exception {
        Path file = Files.writeString(dir.resolve("report.txt"), "report content");

        // Attachments are given as file paths.
        sender("false", null, null).send(message()
                .withEmailsCc(List.of("cc@cc.example.com"))
                .withEmailsBcc(List.of("bcc@bcc.example.com"))
                .withAttachments(List.of(file.toString()))
                .build());

        // GreenMail keeps a separate inbox per recipient address. Each To, Cc and Bcc inbox must
        // hold exactly one message, with the HTML body as the first part and the file, under its
        // bare name, as the second.
        for (String address : List.of("to@to.example.com", "cc@cc.example.com", "bcc@bcc.example.com")) {
            List<StoredMessage> inbox = greenMail.getManagers().getImapHostManager()
                    .getInbox(greenMail.getUserManager().getUserByEmail(address)).getMessages();
            assertEquals(1, inbox.size(), address);
            MimeMessage received = inbox.get(0).getMimeMessage();
            assertEquals("Quarterly report", received.getSubject());
            Multipart parts = (Multipart) received.getContent();
            assertEquals("<p>See the <b>report</b></p>", parts.getBodyPart(0).getContent());
            assertTrue(parts.getBodyPart(0).isMimeType("text/html"));
            Part attachment = parts.getBodyPart(1);
            assertEquals("report.txt", attachment.getFileName());
            assertEquals("report content", GreenMailUtil.getBody(attachment));
        }
    }

    @Test
    void sendsWithAuthentication() throws Exception {
        sender("true", "sender", "secret").send(message().build());

        assertEquals(1, greenMail.getReceivedMessagesForDomain("to@to.example.com").length);
    }

    @Test
    void missingAttachmentFileIsRefused() {
        SmtpMessage smtpMessage = message().withAttachments(List.of("/no/such/file.pdf")).build();

        // A path that does not exist makes send throw EmailClientException, and the server must
        // have received nothing.
        assertThrows(EmailClientException.class, () -> sender("false", null, null).send(smtpMessage));
        assertEquals(0, greenMail.getReceivedMessages().length);
    }
}
