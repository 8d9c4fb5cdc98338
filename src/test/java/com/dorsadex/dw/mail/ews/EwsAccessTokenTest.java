package com.dorsadex.dw.mail.ews;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dorsadex.dw.mail.EmailFolder;
import com.dorsadex.dw.mail.FetchOptions;
import com.dorsadex.dw.mail.OdfEmailAddress;
import com.dorsadex.dw.mail.OdfEmailMessage;
import com.dorsadex.dw.mail.stub.ews.EwsStandIn;
import com.dorsadex.dw.mail.stub.signin.SignInStandIn;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class EwsAccessTokenTest {

    @Test
    void fetchesWithAnAppTokenForTheImpersonatedUserAndRefusesOtherTokens() throws Exception {
        try (SignInStandIn signIn = SignInStandIn.start("tenant-id", "client-id", "client-secret");
             SignInStandIn otherSignIn = SignInStandIn.start("tenant-id", "client-id", "client-secret");
             EwsStandIn ews = EwsStandIn.start(signIn::isIssued)) {
            new EwsEmailClient(EwsEmailClientConfiguration.builder().withHost(ews.url())
                    .withBasicAuth("alice@example.com", "secret").build())
                    .sendMessage(OdfEmailMessage.builder().subject("Token").text("Hi")
                            .to(OdfEmailAddress.of("bob@example.com")).build());

            // Bob's client impersonates his mailbox with a token from signIn and the client
            // secret; the joined subjects show exactly the one message.
            EwsEmailClient bob = new EwsEmailClient(EwsEmailClientConfiguration.builder().withHost(ews.url())
                    .withAccessTokenAuth("bob@example.com", signIn.credential("client-secret")).build());
            assertEquals("Token", bob.fetchMessages(EmailFolder.named("Inbox"), new FetchOptions())
                    .map(message -> message.getSubject().orElse(null)).collect(Collectors.joining()));

            // Same settings, but the token comes from otherSignIn, which signIn::isIssued does not
            // recognise, so the fetch fails.
            EwsEmailClient stranger = new EwsEmailClient(EwsEmailClientConfiguration.builder().withHost(ews.url())
                    .withAccessTokenAuth("bob@example.com", otherSignIn.credential("client-secret")).build());
            assertThrows(EwsEmailClientException.class,
                    () -> stranger.fetchMessages(EmailFolder.named("Inbox"), new FetchOptions()));
        }
    }
}
