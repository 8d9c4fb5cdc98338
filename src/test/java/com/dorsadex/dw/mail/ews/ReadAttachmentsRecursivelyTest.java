package com.dorsadex.dw.mail.ews;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dorsadex.dw.mail.EmailFolder;
import com.dorsadex.dw.mail.FetchOptions;
import com.dorsadex.dw.mail.OdfEmailAttachment;
import com.dorsadex.dw.mail.stub.ews.EwsStandIn;

import jakarta.activation.DataHandler;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.service.item.EmailMessage;
import microsoft.exchange.webservices.data.property.complex.MimeContent;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

class ReadAttachmentsRecursivelyTest {

    @Test
    void readsNestedAttachmentsToTheGivenDepth() throws Exception {
        try (EwsStandIn ews = EwsStandIn.start()) {
            EwsEmailClientConfiguration config = config(ews);
            ExchangeService service = ExchangeServiceFactory.createExchangeService(config, LoggerFactory.getLogger(getClass()));
            // Outer holds a text file, an embedded message holding inner.txt, and an .eml file
            // holding eml-inner.txt; each nested file sits one level below its container.
            String id = saveToInbox(service, message("Outer", file("notes.txt", "top level"),
                    attachedMessage(message("Inner", file("inner.txt", "inside the attached message"))),
                    emlFile("saved.eml", message("Saved", file("eml-inner.txt", "inside the eml")))));

            ReadAttachmentsRecursively reader = new ReadAttachmentsRecursively(service);
            // Depth 0 lists only Outer's own attachments; the embedded message is named by its
            // subject, Inner.
            assertEquals(List.of("notes.txt", "Inner", "saved.eml"), names(reader.read(id, 0)));
            List<OdfEmailAttachment> all = reader.read(id, 1);
            // Depth 1 adds each nested file straight after the attachment that holds it, whether
            // that is an embedded message or an .eml file.
            assertEquals(List.of("notes.txt", "Inner", "inner.txt", "saved.eml", "eml-inner.txt"), names(all));
            // Index 4 is eml-inner.txt, and its content is the decoded text, not the MIME part.
            assertArrayEquals("inside the eml".getBytes(StandardCharsets.UTF_8), all.get(4).getContent());
            assertEquals(0, new EwsEmailClient(config).fetchMessages(EmailFolder.named("Drafts"), new FetchOptions()).count());
        }
    }

    @Test
    void anAttachmentTheServerFailsToLoadFailsTheReadAndLeavesNoTemporaryMessage() throws Exception {
        try (EwsStandIn ews = EwsStandIn.start()) {
            EwsEmailClientConfiguration config = config(ews);
            ExchangeService service = ExchangeServiceFactory.createExchangeService(config, LoggerFactory.getLogger(getClass()));
            String withItem = saveToInbox(service, message("With item", attachedMessage(message("Inner", file("inner.txt", "inside")))));
            String withEml = saveToInbox(service, message("With eml",
                    emlFile("saved.eml", message("Saved", file("eml-inner.txt", "inside the eml")))));
            ews.failAttachment("Inner");
            ews.failAttachment("eml-inner.txt");

            ReadAttachmentsRecursively reader = new ReadAttachmentsRecursively(service);
            // Either failure surfaces as EwsEmailClientException.
            assertThrows(EwsEmailClientException.class, () -> reader.read(withItem, 1));
            assertThrows(EwsEmailClientException.class, () -> reader.read(withEml, 1));
            assertEquals(0, new EwsEmailClient(config).fetchMessages(EmailFolder.named("Drafts"), new FetchOptions()).count());
        }
    }

    private static EwsEmailClientConfiguration config(EwsStandIn ews) {
        return EwsEmailClientConfiguration.builder().withHost(ews.url()).withBasicAuth("alice@example.com", "secret").build();
    }

    /**
     * Saving the MIME bytes as the item's content lets the server build the attachments from them;
     * the unique id returned is what reader.read takes.
     */
    private static String saveToInbox(ExchangeService service, MimeMessage message) throws Exception {
        EmailMessage saved = new EmailMessage(service);
        saved.setMimeContent(new MimeContent("UTF-8", bytes(message)));
        saved.save(WellKnownFolderName.Inbox);
        return saved.getId().getUniqueId();
    }

    private static MimeBodyPart attachedMessage(MimeMessage message) throws Exception {
        MimeBodyPart part = new MimeBodyPart();
        // message/rfc822 content makes the part an embedded message rather than a file.
        part.setContent(message, "message/rfc822");
        return part;
    }

    private static MimeBodyPart emlFile(String name, MimeMessage message) throws Exception {
        MimeBodyPart part = new MimeBodyPart();
        // Octet-stream content with a file name makes a file attachment, even though its bytes are
        // a complete message.
        part.setDataHandler(new DataHandler(new ByteArrayDataSource(bytes(message), "application/octet-stream")));
        part.setFileName(name);
        return part;
    }

    private static List<String> names(List<OdfEmailAttachment> attachments) {
        return attachments.stream().map(OdfEmailAttachment::getFileName).collect(Collectors.toList());
    }

    private static MimeBodyPart file(String name, String text) throws Exception {
        MimeBodyPart part = new MimeBodyPart();
        part.setText(text, "UTF-8");
        part.setFileName(name);
        return part;
    }

    private static MimeMessage message(String subject, MimeBodyPart... attachments) throws Exception {
        // No session is needed just to build and serialize a message.
        MimeMessage message = new MimeMessage((Session) null);
        message.setFrom("bob@example.com");
        message.setSubject(subject);
        MimeMultipart multipart = new MimeMultipart();
        MimeBodyPart body = new MimeBodyPart();
        body.setText("Body of " + subject, "UTF-8");
        multipart.addBodyPart(body);
        for (MimeBodyPart attachment : attachments) {
            multipart.addBodyPart(attachment);
        }
        message.setContent(multipart);
        // saveChanges fills in the headers the content needs before writeTo serializes it.
        message.saveChanges();
        return message;
    }

    private static byte[] bytes(MimeMessage message) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        message.writeTo(out);
        return out.toByteArray();
    }
}
