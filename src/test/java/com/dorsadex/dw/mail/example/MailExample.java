package com.dorsadex.dw.mail.example;

import com.dorsadex.dw.mail.EmailFolder;
import com.dorsadex.dw.mail.FetchOptions;
import com.dorsadex.dw.mail.Odf2EmailClient;
import com.dorsadex.dw.mail.OdfEmailAddress;
import com.dorsadex.dw.mail.OdfEmailMessage;
import com.dorsadex.dw.mail.ews.EwsEmailClient;
import com.dorsadex.dw.mail.ews.EwsEmailClientConfiguration;
import com.dorsadex.dw.mail.graph.GraphEmailClient;
import com.dorsadex.dw.mail.graph.GraphEmailClientConfiguration;
import com.dorsadex.dw.mail.smtp.EmailSmtpSender;
import com.dorsadex.dw.mail.smtp.EmailSmtpSenderConfig;
import com.dorsadex.dw.mail.smtp.SmtpMessage;
import com.dorsadex.dw.mail.stub.ews.EwsStandIn;
import com.dorsadex.dw.mail.stub.graph.GraphStandIn;
import com.dorsadex.dw.mail.stub.signin.SignInStandIn;
import com.dorsadex.dw.mail.util.RetryStrategy;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;

import java.util.List;

/**
 * The library used as a caller would: runs against GreenMail and the stand-ins in stubs/, all on
 * this machine. Run with {@code mvn -q test-compile exec:java}.
 */
public final class MailExample {

    public static void main(String[] args) throws Exception {
        sendOverSmtp();
        useGraph();
        useEws();
    }

    private static void sendOverSmtp() throws Exception {
        // Port 0 lets the system choose a free port, so the real one is read from the server after
        // start.
        GreenMail greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        greenMail.start();
        try {
            String port = String.valueOf(greenMail.getSmtp().getPort());
            // Both switches are "false" and user and password are null, since this local server is
            // used without login.
            EmailSmtpSender sender = new EmailSmtpSender(
                    new EmailSmtpSenderConfig("127.0.0.1", port, "false", "false", false, null, null));
            sender.send(SmtpMessage.builder()
                    .withEmailFrom("sender@example.com")
                    .withEmailsTo(List.of("reader@example.com"))
                    .withSubject("Hello over SMTP")
                    .withBody("<p>Sent by EmailSmtpSender</p>")
                    .build());
            // The received content is read as a multipart, and its first part is printed.
            for (MimeMessage received : greenMail.getReceivedMessages()) {
                System.out.printf("SMTP: %s received '%s': %s%n", GreenMailUtil.getAddressList(received.getAllRecipients()),
                        received.getSubject(), ((Multipart) received.getContent()).getBodyPart(0).getContent());
            }
        } finally {
            // Stopped in finally so the server's port is freed even when sending fails.
            greenMail.stop();
        }
    }

    /** Sends from one mailbox to another on the Graph stand-in, then reads it in the other. */
    private static void useGraph() throws Exception {
        try (GraphStandIn graph = GraphStandIn.start()) {
            send(graphClient(graph, "sender@example.com"), "Hello over Graph");
            print("Graph", graphClient(graph, "reader@example.com"));
        }
    }

    private static Odf2EmailClient graphClient(GraphStandIn graph, String userId) {
        return new GraphEmailClient(new GraphEmailClientConfiguration("https://graph.microsoft.com/.default",
                "client-id", "client-secret", "tenant-id", userId, new RetryStrategy(3), false, graph.serviceRoot()));
    }

    /**
     * Sends from one mailbox to another on the EWS stand-in, signed in with basic auth, then reads
     * it in the other with an app's access token from the sign-in stand-in.
     */
    private static void useEws() throws Exception {
        try (SignInStandIn signIn = SignInStandIn.start("tenant-id", "client-id", "client-secret");
             EwsStandIn ews = EwsStandIn.start(signIn::isIssued)) {
            send(new EwsEmailClient(EwsEmailClientConfiguration.builder()
                    .withHost(ews.url()).withBasicAuth("sender@example.com", "secret").build()), "Hello over EWS");
            // The reader's client takes its token from signIn with the client secret.
            print("EWS", new EwsEmailClient(EwsEmailClientConfiguration.builder()
                    .withHost(ews.url()).withAccessTokenAuth("reader@example.com", signIn.credential("client-secret"))
                    .build()));
        }
    }

    private static void send(Odf2EmailClient sender, String subject) {
        sender.sendMessage(OdfEmailMessage.builder()
                .to(OdfEmailAddress.of("reader@example.com"))
                .subject(subject).html("<p>" + subject + "</p>").build());
    }

    private static void print(String client, Odf2EmailClient reader) {
        // A missing subject or HTML prints as empty text, and a missing sender as null.
        reader.fetchMessages(EmailFolder.named("Inbox"), new FetchOptions())
                .forEach(message -> System.out.printf("%s: %s received '%s' from %s: %s%n", client,
                        message.getTo(), message.getSubject().orElse(""), message.getFrom().orElse(null),
                        message.getHtml().orElse("")));
    }
}
