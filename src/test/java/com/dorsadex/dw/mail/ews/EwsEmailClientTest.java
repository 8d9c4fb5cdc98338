package com.dorsadex.dw.mail.ews;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorsadex.dw.mail.EmailFolder;
import com.dorsadex.dw.mail.FetchOptions;
import com.dorsadex.dw.mail.OdfEmailAddress;
import com.dorsadex.dw.mail.OdfEmailAttachment;
import com.dorsadex.dw.mail.OdfEmailMessage;
import com.dorsadex.dw.mail.OdfFollowupFlag;
import com.dorsadex.dw.mail.request.CategorizeMessageRequest;
import com.dorsadex.dw.mail.request.ConversationCountRequest;
import com.dorsadex.dw.mail.request.EmailMessageRequest;
import com.dorsadex.dw.mail.request.EmailSearchRequest;
import com.dorsadex.dw.mail.request.FindConversationMessagesRequest;
import com.dorsadex.dw.mail.request.FindReplyMessagesByExtendedPropertiesRequest;
import com.dorsadex.dw.mail.request.FindReplyMessagesRequest;
import com.dorsadex.dw.mail.request.FollowupFlagRequest;
import com.dorsadex.dw.mail.request.ForwardMessageRequest;
import com.dorsadex.dw.mail.request.ReplyMessageRequest;
import com.dorsadex.dw.mail.stub.ews.EwsStandIn;

import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.stream.Collectors;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.service.folder.Folder;
import microsoft.exchange.webservices.data.core.service.item.EmailMessage;
import microsoft.exchange.webservices.data.property.complex.ItemId;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

class EwsEmailClientTest {
    private static final String ALICE = "alice@example.com";
    private static final String BOB = "bob@example.com";
    private static final String CAROL = "carol@example.com";
    private static final EmailFolder INBOX = EmailFolder.named("Inbox");
    /**
     * Sent Items holds each sender's own copy; the tests look there for alice's sent mail and
     * bob's replies.
     */
    private static final EmailFolder SENT = EmailFolder.named("Sent Items");

    private EwsStandIn ews;
    private EwsEmailClient alice;
    private EwsEmailClient bob;

    @BeforeEach
    void start() throws Exception {
        ews = EwsStandIn.start();
        alice = new EwsEmailClient(config(ALICE));
        bob = new EwsEmailClient(config(BOB));
    }

    @AfterEach
    void stop() {
        ews.close();
    }

    private EwsEmailClientConfiguration config(String user) {
        return EwsEmailClientConfiguration.builder().withHost(ews.url()).withBasicAuth(user, "secret").build();
    }

    /**
     * A raw ExchangeService with the same settings as the clients, used where a test must create
     * folders or bind items outside EwsEmailClient.
     */
    private ExchangeService service(String user) {
        return ExchangeServiceFactory.createExchangeService(config(user), LoggerFactory.getLogger(getClass()));
    }

    /**
     * Always sends as alice; each string becomes one To address, so several arguments make one
     * message with several recipients.
     */
    private void send(String subject, String text, String... to) {
        alice.sendMessage(OdfEmailMessage.builder().subject(subject).text(text)
                .to(java.util.Arrays.stream(to).map(OdfEmailAddress::of).collect(Collectors.toList())).build());
    }

    /**
     * Ascending received date makes list order follow send order, which the get(index) calls in
     * these tests rely on.
     */
    private static List<OdfEmailMessage> fetch(EwsEmailClient client, EmailFolder folder) {
        return client.fetchMessages(folder, new FetchOptions().orderByReceivedDateAsc()).collect(Collectors.toList());
    }

    /**
     * A message without a subject maps to null rather than being dropped, so list sizes still
     * match.
     */
    private static List<String> subjects(List<OdfEmailMessage> messages) {
        return messages.stream().map(m -> m.getSubject().orElse(null)).collect(Collectors.toList());
    }

    @Test
    void fetchesFromAFolder() {
        send("Alpha", "first", BOB);
        send("Beta", "second", BOB);
        assertEquals(List.of("Alpha", "Beta"), subjects(fetch(bob, INBOX)));
        // Descending order reverses the same two messages.
        assertEquals(List.of("Beta", "Alpha"), subjects(bob.fetchMessages(INBOX, new FetchOptions().orderByReceivedDateDesc())
                .collect(Collectors.toList())));
        // Only the message whose subject is Beta comes back.
        assertEquals(List.of("Beta"), subjects(bob.fetchMessagesBySubject(INBOX, "Beta", new FetchOptions()).collect(Collectors.toList())));

        // With a batch of one and markAsRead, the unread fetch is expected to return only Alpha
        // and mark it read. That is why the next unread fetch sees Beta alone and Alpha no longer
        // counts as unread.
        FetchOptions markOne = new FetchOptions().orderByReceivedDateAsc().batchSize(1).markAsRead();
        assertEquals(List.of("Alpha"), subjects(bob.fetchUnreadMessages(INBOX, markOne).collect(Collectors.toList())));
        assertEquals(List.of("Beta"), subjects(bob.fetchUnreadMessages(INBOX, new FetchOptions()).collect(Collectors.toList())));
        assertEquals(0, bob.fetchUnreadMessagesBySubject(INBOX, "Alpha", new FetchOptions()).count());
        assertEquals(1, bob.fetchUnreadMessagesBySubject(INBOX, "Beta", new FetchOptions()).count());

        // Index 1 is Beta because fetch orders by ascending received date.
        OdfEmailMessage beta = fetch(bob, INBOX).get(1);
        // Fetching by internet message id returns an Optional; its EML bytes are the raw MIME,
        // holding the Subject header and the body text.
        String eml = new String(bob.fetchMessageByInternetMessageId(INBOX, beta.getInternetMessageId().orElseThrow(), new FetchOptions())
                .orElseThrow().getEmlFile(), StandardCharsets.UTF_8);
        assertTrue(eml.contains("Subject: Beta") && eml.contains("second"), eml);
        // Skipping the EML file leaves an empty byte array, not null.
        OdfEmailMessage skipped = bob.fetchMessageByInternetMessageId(INBOX, beta.getInternetMessageId().orElseThrow(),
                new FetchOptions().skipEmlFile().skipAttachments()).orElseThrow();
        assertEquals(0, skipped.getEmlFile().length);

        // Alice's credentials with bob as the mailbox read bob's Inbox, seeing the same two
        // messages.
        EwsEmailClient delegate = new EwsEmailClient(EwsEmailClientConfiguration.builder()
                .withHost(ews.url()).withBasicAuth(ALICE, "secret").withMailbox(BOB).build());
        assertEquals(List.of("Alpha", "Beta"), subjects(fetch(delegate, INBOX)));

        // Archive/2024 does not exist yet: createPathIfAbsent creates it. The second fetch,
        // without that option, then finds the empty folder instead of failing as an absent folder
        // does in failsOnMissingIdMissingFolderAndTwinFolders.
        EmailFolder nested = EmailFolder.withPath("Archive").child("2024");
        assertEquals(0, bob.fetchMessages(nested, new FetchOptions().createPathIfAbsent()).count());
        assertEquals(0, bob.fetchMessages(nested, new FetchOptions()).count());
    }

    @Test
    void sendsToEveryRecipientWithTheAttachment() {
        byte[] pdf = "%PDF-1.4 report".getBytes(StandardCharsets.UTF_8);
        // One message goes to bob, with carol as Cc and dave as Bcc; the loop checks that each of
        // the three receives the same HTML, sender and attachment bytes and sees it unread.
        alice.sendMessage(OdfEmailMessage.builder().subject("Report").html("<p>See <b>attached</b></p>")
                .to(OdfEmailAddress.of(BOB)).cc(OdfEmailAddress.of(CAROL)).bcc(OdfEmailAddress.of("dave@example.com"))
                .attachments(new OdfEmailAttachment("report.pdf", pdf, "application/pdf", false, null, null)).build());

        for (String reader : List.of(BOB, CAROL, "dave@example.com")) {
            OdfEmailMessage received = fetch(new EwsEmailClient(config(reader)), INBOX).get(0);
            assertEquals("<p>See <b>attached</b></p>", received.getHtml().orElseThrow());
            assertEquals(ALICE, received.getFrom().orElseThrow().getAddress());
            assertEquals("report.pdf", received.getAttachments().get(0).getFileName());
            assertArrayEquals(pdf, received.getAttachments().get(0).getContent());
            assertTrue(received.isUnread());
        }
        // With skipAttachments the attachment list comes back empty rather than loaded.
        assertTrue(bob.fetchMessages(INBOX, new FetchOptions().skipAttachments()).findFirst().orElseThrow().getAttachments().isEmpty());
        // Alice's sent copy lands in her Sent Items.
        assertEquals(List.of("Report"), subjects(fetch(alice, SENT)));
    }

    @Test
    void removesAMessage() {
        send("Gone", "soon", BOB);
        // The fetched message carries the server id that removeMessage needs; a message without
        // one fails, as failsOnMissingIdMissingFolderAndTwinFolders shows.
        bob.removeMessage(fetch(bob, INBOX).get(0));
        assertEquals(0, fetch(bob, INBOX).size());
    }

    @Test
    void marksAMessageAsReadAndUnread() {
        send("Flip", "flop", BOB);
        OdfEmailMessage message = fetch(bob, INBOX).get(0);
        // Each check fetches again to read the server's read state rather than relying on the
        // local message object.
        bob.markMessageAsRead(message);
        assertFalse(fetch(bob, INBOX).get(0).isUnread());
        bob.markMessageAsUnread(message);
        assertTrue(fetch(bob, INBOX).get(0).isUnread());
    }

    @Test
    void movesAMessageIntoANewFolder() {
        send("Keep", "this", BOB);
        EmailFolder kept = EmailFolder.withPath("Kept", "Mail");
        // Kept/Mail does not exist beforehand; the move is expected to create it, and the returned
        // message has the id found there afterwards.
        OdfEmailMessage moved = bob.moveMessage(fetch(bob, INBOX).get(0), kept);
        assertEquals("Keep", moved.getSubject().orElseThrow());
        assertEquals(0, fetch(bob, INBOX).size());
        assertEquals(moved.getId(), fetch(bob, kept).get(0).getId());
    }

    @Test
    void createsADraft() {
        // A draft is saved in alice's Drafts with the given text and is not delivered, so bob's
        // Inbox stays empty.
        OdfEmailMessage draft = alice.createMessageDraft(OdfEmailMessage.builder().subject("Later")
                .text("not yet").to(OdfEmailAddress.of(BOB)).build());
        assertTrue(draft.isDraft());
        OdfEmailMessage stored = fetch(alice, EmailFolder.named("Drafts")).get(0);
        assertEquals(draft.getId(), stored.getId());
        assertEquals("not yet", stored.getText().orElseThrow());
        assertEquals(0, fetch(bob, INBOX).size());
    }

    @Test
    void countsAConversationAndFindsItsFirstMessage() {
        send("Topic", "opening", BOB);
        OdfEmailMessage first = fetch(bob, INBOX).get(0);
        // Bob's reply goes out from his mailbox, so its copy sits in his Sent Items while the
        // original stays in his Inbox.
        bob.replyToMessage(ReplyMessageRequest.builder().withMessage(first).withComment("answer").build());
        OdfEmailMessage reply = fetch(bob, SENT).get(0);

        // Limited to Inbox, the conversation has just the original; with no folder, both the
        // original and the reply in Sent Items count, giving 2.
        assertEquals(1, bob.conversationCount(ConversationCountRequest.builder().withMessage(first).withEmailFolder(INBOX).build()));
        assertEquals(2, bob.conversationCount(ConversationCountRequest.builder().withMessage(first).build()));
        // The original opens the conversation; the reply, sent later, does not.
        assertTrue(bob.isFirstEmailInConversation(EmailMessageRequest.builder().withMessage(first).build()));
        assertFalse(bob.isFirstEmailInConversation(EmailMessageRequest.builder().withMessage(reply).build()));
    }

    @Test
    void searchesBySubjectAndBody() {
        send("Quarterly numbers", "revenue is up", BOB);
        send("Lunch", "pizza at noon", BOB);
        // Index 1 is Lunch, moved into a Food folder so that folder-limited searches can no longer
        // find it.
        bob.moveMessage(fetch(bob, INBOX).get(1), EmailFolder.named("Food"));

        // The subject match is expected to ignore case: lower-case quarterly finds Quarterly
        // numbers.
        assertEquals(List.of("Quarterly numbers"), subjects(bob.searchBy(EmailSearchRequest.builder()
                .withSubjectContains("quarterly").withEmailFolder(INBOX).build())));
        // Lunch now lives in Food, so a body search limited to Inbox finds nothing, while the
        // unlimited search in the next check finds it.
        assertEquals(0, bob.searchBy(EmailSearchRequest.builder().withBodyContains("pizza").withEmailFolder(INBOX).build()).size());
        assertEquals(List.of("Lunch"), subjects(bob.searchBy(EmailSearchRequest.builder().withBodyContains("pizza").build())));
        assertEquals(List.of("Lunch"), subjects(bob.searchBy(EmailSearchRequest.builder()
                .withSubjectContains("Lun").withBodyContains("noon").build())));
    }

    @Test
    void findsConversationMessages() {
        // Alice sends to herself and to bob, so the plan reaches her own mailbox as well as bob's.
        send("Plan", "draft plan", ALICE, BOB);
        OdfEmailMessage plan = fetch(bob, INBOX).get(0);
        bob.replyToMessage(ReplyMessageRequest.builder().withMessage(plan).withComment("agreed").build());

        FindConversationMessagesRequest.Builder all = FindConversationMessagesRequest.builder().withMessage(plan);
        // Three are expected for alice: her sent and received copies of Plan, plus bob's reply.
        assertEquals(3, alice.findConversationMessages(all.build()).size());
        List<OdfEmailMessage> unique = alice.findConversationMessages(all.withRemoveDuplicates().build());
        // Removing duplicates keeps one Plan; the reply comes first, so the newest message leads.
        assertEquals(List.of("RE: Plan", "Plan"), subjects(unique));
        // A limit of 1 keeps only the first of that order, the reply.
        assertEquals(List.of("RE: Plan"), subjects(alice.findConversationMessages(all.withLimit(1).build())));
    }

    @Test
    void forwardsAndReplies() {
        send("Hello", "how are you", BOB);
        OdfEmailMessage hello = fetch(bob, INBOX).get(0);
        // Bob forwards to carol and replies to alice; both results are checked in the recipients'
        // Inboxes.
        bob.forwardMessage(ForwardMessageRequest.builder().withMessage(hello).withRecipient(CAROL).withComment("fyi").build());
        bob.replyToMessage(ReplyMessageRequest.builder().withMessage(hello).withComment("fine, thanks").build());

        OdfEmailMessage forwarded = fetch(new EwsEmailClient(config(CAROL)), INBOX).get(0);
        assertEquals("FW: Hello", forwarded.getSubject().orElseThrow());
        // The forward's text is expected to start with the comment.
        assertTrue(forwarded.getText().orElseThrow().startsWith("fyi"));
        OdfEmailMessage reply = fetch(alice, INBOX).get(0);
        assertEquals("RE: Hello", reply.getSubject().orElseThrow());
        // getUniqueText is expected to hold the comment alone.
        assertEquals("fine, thanks", reply.getUniqueText().orElseThrow());
        // Reply, original and alice's sent copy share one conversation id.
        assertEquals(hello.getConversationId(), reply.getConversationId());
        assertEquals(hello.getConversationId(), fetch(alice, SENT).get(0).getConversationId());
    }

    @Test
    void createsAReplyDraft() {
        send("Invite", "come along", BOB);
        // A reply draft is stored in bob's Drafts, addressed to alice as the original sender, and
        // not sent, so alice's Inbox stays empty.
        OdfEmailMessage draft = bob.createReplyDraft(ReplyMessageRequest.builder()
                .withMessage(fetch(bob, INBOX).get(0)).withComment("maybe").build());
        OdfEmailMessage stored = fetch(bob, EmailFolder.named("Drafts")).get(0);
        assertEquals(draft.getId(), stored.getId());
        assertTrue(stored.isDraft());
        assertEquals("RE: Invite", stored.getSubject().orElseThrow());
        assertTrue(stored.getText().orElseThrow().startsWith("maybe"));
        assertEquals(ALICE, stored.getTo().get(0).getAddress());
        assertEquals(0, fetch(alice, INBOX).size());
    }

    @Test
    void setsFollowupFlags() throws Exception {
        send("Todo", "do it", BOB);
        OdfEmailMessage todo = fetch(bob, INBOX).get(0);
        // Truncated to whole seconds so that the times read back from the flag compare equal to
        // these.
        ZonedDateTime start = ZonedDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS);
        bob.setFollowupFlag(FollowupFlagRequest.builder().withMessage(todo)
                .withFlag(new OdfFollowupFlag(OdfFollowupFlag.Status.FLAGGED, start, start.plusDays(2), null)).build());
        OdfFollowupFlag flag = fetch(bob, INBOX).get(0).getFlag().orElseThrow();
        assertEquals(OdfFollowupFlag.Status.FLAGGED, flag.getStatus());
        assertEquals(start, flag.getStartDateTime().orElseThrow());
        assertEquals(start.plusDays(2), flag.getDueDateTime().orElseThrow());

        // Marking the flag complete is expected to record a completion time.
        bob.setFollowupFlag(FollowupFlagRequest.builder().withMessage(todo).withCompleteStatus().build());
        flag = fetch(bob, INBOX).get(0).getFlag().orElseThrow();
        assertEquals(OdfFollowupFlag.Status.COMPLETE, flag.getStatus());
        assertTrue(flag.getCompletedDateTime().isPresent());

        bob.setFollowupFlag(FollowupFlagRequest.builder().withMessage(todo).withNotFlaggedStatus().build());
        assertEquals(OdfFollowupFlag.Status.NOT_FLAGGED, fetch(bob, INBOX).get(0).getFlag().orElseThrow().getStatus());

        // The reminder is checked by binding the stored item directly through the raw service. Its
        // due-by time equals the flag's due date, three days after start, and it fires 30 minutes
        // before.
        bob.setFollowupFlag(FollowupFlagRequest.builder().withMessage(todo)
                .withFlag(new OdfFollowupFlag(OdfFollowupFlag.Status.FLAGGED, start, start.plusDays(3), null)).withReminder(30).build());
        EmailMessage stored = EmailMessage.bind(service(BOB), new ItemId(todo.getId().orElseThrow()));
        assertTrue(stored.getIsReminderSet());
        assertEquals(30, stored.getReminderMinutesBeforeStart());
        assertEquals(start.plusDays(3).toInstant(), stored.getReminderDueBy().toInstant());
    }

    @Test
    void categorizesMessages() {
        send("Tagged", "colours", BOB);
        OdfEmailMessage tagged = fetch(bob, INBOX).get(0);
        // Categories replace the existing ones unless withKeepOriginalCategories is given, in
        // which case the new ones are appended after them: Red, then Red and Blue, then only
        // Green.
        bob.categorizeMessage(CategorizeMessageRequest.builder().withMessage(tagged).withCategories("Red").build());
        bob.categorizeMessage(CategorizeMessageRequest.builder().withMessage(tagged).withCategories("Blue").withKeepOriginalCategories().build());
        assertEquals(List.of("Red", "Blue"), fetch(bob, INBOX).get(0).getCategories());
        bob.categorizeMessage(CategorizeMessageRequest.builder().withMessage(tagged).withCategories("Green").build());
        assertEquals(List.of("Green"), fetch(bob, INBOX).get(0).getCategories());
    }

    @Test
    void findsReplyMessages() {
        send("Question", "why?", BOB);
        OdfEmailMessage question = fetch(bob, INBOX).get(0);
        // Bob both forwards and replies; findReplyMessages must return only the reply, not the
        // forward.
        bob.forwardMessage(ForwardMessageRequest.builder().withMessage(question).withRecipient(CAROL).build());
        bob.replyToMessage(ReplyMessageRequest.builder().withMessage(question).withComment("because").build());

        assertEquals(List.of("RE: Question"), subjects(bob.findReplyMessages(FindReplyMessagesRequest.builder().withMessage(question).build())));
        // Alice finds the reply through the message's extended properties; it must be the copy in
        // her own Inbox, matching its id.
        List<OdfEmailMessage> byInReplyTo = alice.findReplyMessages(
                FindReplyMessagesByExtendedPropertiesRequest.builder().withMessage(question).build());
        assertEquals(List.of("RE: Question"), subjects(byInReplyTo));
        assertEquals(fetch(alice, INBOX).get(0).getId(), byInReplyTo.get(0).getId());
    }

    @Test
    void failsOnMissingIdMissingFolderAndTwinFolders() throws Exception {
        // Built locally and never saved, this message has no id, so removing, marking and moving
        // it each throw.
        OdfEmailMessage noId = OdfEmailMessage.builder().subject("no id").build();
        assertThrows(EwsEmailClientException.class, () -> alice.removeMessage(noId));
        assertThrows(EwsEmailClientException.class, () -> alice.markMessageAsRead(noId));
        assertThrows(EwsEmailClientException.class, () -> alice.moveMessage(noId, INBOX));

        // A folder name that resolves to nothing fails rather than returning an empty stream.
        assertThrows(EwsEmailClientException.class, () -> alice.fetchMessages(EmailFolder.named("Nowhere"), new FetchOptions()));

        ExchangeService service = service(ALICE);
        // Two folders with the same display name under the mailbox root make the name ambiguous,
        // and the client refuses to pick one.
        for (int i = 0; i < 2; i++) {
            Folder twin = new Folder(service);
            twin.setDisplayName("Twin");
            twin.save(WellKnownFolderName.MsgFolderRoot);
        }
        EwsEmailClientException e = assertThrows(EwsEmailClientException.class,
                () -> alice.fetchMessages(EmailFolder.named("Twin"), new FetchOptions()));
        assertTrue(e.getMessage().contains("found 2 folders"), e.getMessage());
    }
}
