package com.dorsadex.dw.mail.graph;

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
import com.dorsadex.dw.mail.stub.graph.GraphStandIn;
import com.dorsadex.dw.mail.util.RetryStrategy;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Every job of GraphEmailClient, run against the Graph stand-in in stubs/. */
class GraphEmailClientTest {

    private static final String ALICE = "alice@example.com";
    private static final String BOB = "bob@example.com";
    private static final String CAROL = "carol@example.com";
    /**
     * Folders are addressed by display name; child() extends them into paths such as Inbox/Done
     * and Inbox/Projects/2026 used below.
     */
    private static final EmailFolder INBOX = EmailFolder.named("Inbox");
    private static final EmailFolder SENT = EmailFolder.named("Sent Items");

    /**
     * Replaced in every start(), so no message, folder or calendar event carries over from one
     * test into the next.
     */
    private GraphStandIn standIn;
    private GraphEmailClient alice;
    private GraphEmailClient bob;

    @BeforeEach
    void start() throws IOException {
        standIn = GraphStandIn.start();
        alice = client(ALICE);
        bob = client(BOB);
    }

    @AfterEach
    void stop() {
        standIn.close();
    }

    private GraphEmailClient client(String user) {
        return new GraphEmailClient(new GraphEmailClientConfiguration("https://graph.microsoft.com/.default",
                "client-id", "client-secret", "tenant-id", user, new RetryStrategy(1), false, standIn.serviceRoot()));
    }

    /**
     * Leaves out attachments and the EML file, so messages fetched this way have an empty
     * attachment list and a zero-length EML, as fetchesFromAFolder and sendsToEveryRecipient
     * assert.
     */
    private static FetchOptions light() {
        return new FetchOptions().skipAttachments().skipEmlFile();
    }

    /**
     * Drains the stream into a list; a stream can be consumed only once, so each fetch is listed
     * right away.
     */
    private static List<OdfEmailMessage> list(Stream<OdfEmailMessage> messages) {
        return messages.collect(Collectors.toList());
    }

    private static List<String> subjects(List<OdfEmailMessage> messages) {
        // An absent subject becomes null, so whole lists can still be compared against List.of.
        return messages.stream().map(m -> m.getSubject().orElse(null)).collect(Collectors.toList());
    }

    private static List<String> addresses(List<OdfEmailAddress> addresses) {
        return addresses.stream().map(OdfEmailAddress::getAddress).collect(Collectors.toList());
    }

    /** Alice sends a plain message to Bob; returns Bob's copy. */
    private OdfEmailMessage toBob(String subject) {
        // Alice's client sends and Bob's client looks the message up by subject, so the subjects
        // used within one test must be unique or findFirst may pick another message.
        alice.sendMessage(OdfEmailMessage.builder().subject(subject).text("About " + subject)
                .to(OdfEmailAddress.of(BOB)).build());
        // orElseThrow fails the test when the message did not reach Bob's Inbox.
        return bob.fetchMessagesBySubject(INBOX, subject, light()).findFirst().orElseThrow();
    }

    @Test
    void fetchesFromAFolder() {
        // Eleven notes plus the report below make 12 messages in Bob's Inbox.
        for (int i = 1; i <= 11; i++) {
            toBob("Note " + i);
        }
        // The apostrophes check that the subject lookup copes with quote characters inside the
        // value.
        OdfEmailMessage quoted = toBob("O'Neil's report");
        // 12 messages are more than one page of 10: the client follows the next link
        assertEquals(12, list(bob.fetchMessages(INBOX, light())).size());
        // Plain FetchOptions keep the EML file, so this copy of the same message carries the raw
        // MIME with its Subject header, while the light copy fetched earlier has a zero-length
        // EML.
        OdfEmailMessage full = bob.fetchMessageByInternetMessageId(INBOX, quoted.getInternetMessageId().orElseThrow(),
                new FetchOptions()).orElseThrow();
        assertEquals(quoted.getId(), full.getId());
        assertTrue(new String(full.getEmlFile(), UTF_8).contains("Subject: O'Neil's report"));
        assertEquals(0, quoted.getEmlFile().length);

        // markAsRead marks what the call returns: the first unread lookup of Note 3 finds it and
        // marks it read, the second finds nothing, and 12 - 1 = 11 unread messages remain.
        assertEquals(1, list(bob.fetchUnreadMessagesBySubject(INBOX, "Note 3", light().markAsRead())).size());
        assertEquals(0, list(bob.fetchUnreadMessagesBySubject(INBOX, "Note 3", light())).size());
        assertEquals(11, list(bob.fetchUnreadMessages(INBOX, light())).size());

        // batchSize(2) caps the whole result at two, not just one page; ascending gives the two
        // oldest notes, and descending gives the report (sent last) followed by Note 11.
        assertEquals(List.of("Note 1", "Note 2"),
                subjects(list(bob.fetchMessages(INBOX, light().batchSize(2).orderByReceivedDateAsc()))));
        assertEquals(List.of("O'Neil's report", "Note 11"),
                subjects(list(bob.fetchMessages(INBOX, light().batchSize(2).orderByReceivedDateDesc()))));

        // createPathIfAbsent creates Projects and 2026 under Inbox. The second fetch runs without
        // that option and succeeds only because the path now exists; reportsErrors shows that a
        // missing path throws.
        EmailFolder nested = INBOX.child("Projects").child("2026");
        assertEquals(0, list(bob.fetchMessages(nested, light().createPathIfAbsent())).size());
        assertEquals(0, list(bob.fetchMessages(nested, light())).size());
    }

    @Test
    void sendsToEveryRecipient() {
        OdfEmailAttachment file = new OdfEmailAttachment("plan.txt", "step 1".getBytes(UTF_8), "text/plain",
                false, null, null);
        alice.sendMessage(OdfEmailMessage.builder().subject("Plan").html("<p>The plan</p>")
                .to(OdfEmailAddress.of(BOB)).cc(OdfEmailAddress.of(CAROL)).bcc(OdfEmailAddress.of("dave@example.com"))
                .attachments(file).build());
        // Each To, Cc and Bcc address must get its own copy, read with full FetchOptions so that
        // the attachment content is loaded.
        for (String reader : List.of(BOB, CAROL, "dave@example.com")) {
            OdfEmailMessage got = client(reader).fetchMessages(INBOX, new FetchOptions()).findFirst().orElseThrow();
            assertEquals("<p>The plan</p>", got.getHtml().orElseThrow());
            assertEquals(ALICE, got.getFrom().orElseThrow().getAddress());
            assertEquals("step 1", new String(got.getAttachments().get(0).getContent(), UTF_8));
        }
        // The same Inbox read with light() returns no attachments at all.
        assertTrue(list(bob.fetchMessages(INBOX, light())).get(0).getAttachments().isEmpty());
        // Alice's copy in Sent Items keeps the Bcc address.
        OdfEmailMessage sent = list(alice.fetchMessages(SENT, light())).get(0);
        assertEquals(List.of("dave@example.com"), addresses(sent.getBcc()));
    }

    @Test
    void removesAMessage() {
        // removeMessage takes the fetched message itself and relies on its id; reportsErrors shows
        // a message without an id being refused.
        bob.removeMessage(toBob("Spam"));
        assertEquals(0, list(bob.fetchMessages(INBOX, light())).size());
    }

    @Test
    void marksReadAndUnread() {
        OdfEmailMessage message = toBob("Status");
        // The read state set through the client is what fetchUnreadMessages filters on: 0 unread
        // after marking read, 1 after marking unread.
        bob.markMessageAsRead(message);
        assertEquals(0, list(bob.fetchUnreadMessages(INBOX, light())).size());
        bob.markMessageAsUnread(message);
        assertEquals(1, list(bob.fetchUnreadMessages(INBOX, light())).size());
    }

    @Test
    void movesAMessageToAFolderItCreates() {
        // Inbox/Done does not exist beforehand. The move creates it and returns the message with
        // the id that a fetch of the new folder must match.
        OdfEmailMessage moved = bob.moveMessage(toBob("Invoice"), INBOX.child("Done"));
        assertEquals(List.of(moved.getId()), list(bob.fetchMessages(INBOX.child("Done"), light())).stream()
                .map(OdfEmailMessage::getId).collect(Collectors.toList()));
        assertEquals(0, list(bob.fetchMessages(INBOX, light())).size());
    }

    @Test
    void forwardsAMessage() {
        OdfEmailMessage original = toBob("Agenda");
        // Importance is given in lower case and read back as HIGH; the forward keeps the
        // original's conversation id and puts the comment first in the body.
        bob.forwardMessage(ForwardMessageRequest.builder().withMessage(original).withRecipient(CAROL)
                .withComment("FYI").withImportance("high").build());
        OdfEmailMessage got = list(client(CAROL).fetchMessages(INBOX, light())).get(0);
        assertEquals("FW: Agenda", got.getSubject().orElseThrow());
        assertTrue(got.getText().orElseThrow().startsWith("FYI"));
        assertEquals("HIGH", got.getImportance().orElseThrow());
        assertEquals(original.getConversationId(), got.getConversationId());
    }

    @Test
    void repliesToAMessage() {
        OdfEmailMessage original = toBob("Lunch?");
        // The reply reaches the original sender's Inbox with the RE: prefix, Bob as sender and the
        // same conversation id.
        bob.replyToMessage(ReplyMessageRequest.builder().withMessage(original).withComment("Yes").build());
        OdfEmailMessage reply = alice.fetchMessagesBySubject(INBOX, "RE: Lunch?", light()).findFirst().orElseThrow();
        assertTrue(reply.getText().orElseThrow().startsWith("Yes"));
        assertEquals(BOB, reply.getFrom().orElseThrow().getAddress());
        assertEquals(original.getConversationId(), reply.getConversationId());
    }

    @Test
    void createsDrafts() {
        // The draft is stored, not sent, and it keeps its Bcc list.
        OdfEmailMessage draft = alice.createMessageDraft(OdfEmailMessage.builder().subject("Later").text("Draft")
                .to(OdfEmailAddress.of(BOB)).bcc(OdfEmailAddress.of(CAROL)).build());
        assertTrue(draft.isDraft());
        assertEquals(List.of(CAROL), addresses(draft.getBcc()));
        // The reply draft is addressed to the original sender and prefixed RE:, and it stays in
        // Bob's Drafts folder, which holds nothing else. Alice's Inbox stays empty, so neither
        // draft was delivered.
        OdfEmailMessage replyDraft = bob.createReplyDraft(ReplyMessageRequest.builder()
                .withMessage(toBob("Question")).withComment("Let me check").build());
        assertEquals("RE: Question", replyDraft.getSubject().orElseThrow());
        assertEquals(List.of(ALICE), addresses(replyDraft.getTo()));
        assertEquals(List.of("RE: Question"), subjects(list(bob.fetchMessages(EmailFolder.named("Drafts"), light()))));
        assertEquals(0, list(alice.fetchMessages(INBOX, light())).size());
    }

    @Test
    void countsAConversationAndFindsItsFirstMessage() {
        OdfEmailMessage original = toBob("Thread");
        // This reply has no comment; the next line takes Bob's copy of it from Sent Items.
        bob.replyToMessage(ReplyMessageRequest.builder().withMessage(original).build());
        OdfEmailMessage reply = list(bob.fetchMessages(SENT, light())).get(0);
        // Across all folders the conversation has 2 messages (the original in Inbox and the reply
        // in Sent Items); limited to INBOX it has 1.
        assertEquals(2, bob.conversationCount(ConversationCountRequest.builder().withMessage(original).build()));
        assertEquals(1, bob.conversationCount(ConversationCountRequest.builder().withMessage(original)
                .withEmailFolder(INBOX).build()));
        // The original counts as the first message of the conversation, and the reply does not.
        assertTrue(bob.isFirstEmailInConversation(EmailMessageRequest.builder().withMessage(original).build()));
        assertFalse(bob.isFirstEmailInConversation(EmailMessageRequest.builder().withMessage(reply).build()));
    }

    @Test
    void setsAFollowupFlagWithReminder() {
        OdfEmailMessage message = toBob("Contract");
        // The flag spans 48 hours and has a 30-minute reminder, so the due date must lie exactly
        // 48 hours after the start date.
        bob.setFollowupFlag(FollowupFlagRequest.builder().withMessage(message)
                .withFlaggedStatus(Duration.ofHours(48)).withReminder(30).build());
        OdfFollowupFlag flag = list(bob.fetchMessages(INBOX, light())).get(0).getFlag().orElseThrow();
        assertEquals(OdfFollowupFlag.Status.FLAGGED, flag.getStatus());
        assertEquals(Duration.ofHours(48), Duration.between(flag.getStartDateTime().orElseThrow(),
                flag.getDueDateTime().orElseThrow()));
        JsonObject event = standIn.events(BOB).get(0);
        assertEquals("Contract", event.get("subject").getAsString());
        assertEquals(30, event.get("reminderMinutesBeforeStart").getAsInt());
    }

    @Test
    void categorizesAMessage() {
        OdfEmailMessage message = toBob("Budget");
        // Categories are replaced by default. A,B followed by B,C with keep-original merges to
        // A,B,C, with B kept once and the order preserved; a later D on its own replaces all of
        // them.
        bob.categorizeMessage(CategorizeMessageRequest.builder().withMessage(message).withCategories("A", "B").build());
        bob.categorizeMessage(CategorizeMessageRequest.builder().withMessage(message).withCategories("B", "C")
                .withKeepOriginalCategories().build());
        assertEquals(List.of("A", "B", "C"), list(bob.fetchMessages(INBOX, light())).get(0).getCategories());
        bob.categorizeMessage(CategorizeMessageRequest.builder().withMessage(message).withCategories("D").build());
        assertEquals(List.of("D"), list(bob.fetchMessages(INBOX, light())).get(0).getCategories());
    }

    @Test
    void findsReplyMessages() {
        OdfEmailMessage original = toBob("Offer");
        // This unrelated message to Bob means the lookup must filter rather than return
        // everything.
        toBob("Other");
        bob.replyToMessage(ReplyMessageRequest.builder().withMessage(original).withComment("Accepted").build());
        // Bob finds his reply through the original he received, and Alice finds the same reply in
        // her Inbox through its extended properties.
        List<OdfEmailMessage> byRecipient = bob.findReplyMessages(FindReplyMessagesRequest.builder()
                .withMessage(original).build());
        assertEquals(List.of("RE: Offer"), subjects(byRecipient));
        List<OdfEmailMessage> byHeader = alice.findReplyMessages(FindReplyMessagesByExtendedPropertiesRequest.builder()
                .withMessage(original).withEmailFolder(INBOX).build());
        assertEquals(List.of("RE: Offer"), subjects(byHeader));
    }

    @Test
    void searchesBySubjectAndBody() {
        toBob("Quarterly numbers");
        toBob("Holiday");
        // The subject search ignores case, so quarterly matches Quarterly numbers. The body search
        // runs without a folder and matches part of the About text that toBob writes.
        assertEquals(List.of("Quarterly numbers"), subjects(bob.searchBy(EmailSearchRequest.builder()
                .withSubjectContains("quarterly").withEmailFolder(INBOX).withFetchOptions(light()).build())));
        assertEquals(List.of("Holiday"), subjects(bob.searchBy(EmailSearchRequest.builder()
                .withBodyContains("About Holi").withFetchOptions(light()).build())));
    }

    @Test
    void findsConversationMessages() {
        // A message to self, so Alice's own Inbox receives it.
        alice.sendMessage(OdfEmailMessage.builder().subject("Memo").text("To self").to(OdfEmailAddress.of(ALICE)).build());
        OdfEmailMessage memo = list(alice.fetchMessages(INBOX, light())).get(0);
        alice.replyToMessage(ReplyMessageRequest.builder().withMessage(memo).withComment("Addendum").build());
        // Sent Items and Inbox both hold each message
        FindConversationMessagesRequest.Builder request = FindConversationMessagesRequest.builder().withMessage(memo);
        // Two messages, each found in two folders, give 4 results.
        assertEquals(4, alice.findConversationMessages(request.build()).size());
        // withRemoveDuplicates keeps one copy of each message, newest first, and withLimit(1)
        // keeps only the newest.
        assertEquals(List.of("RE: Memo", "Memo"), subjects(alice.findConversationMessages(
                request.withRemoveDuplicates().build())));
        assertEquals(List.of("RE: Memo"), subjects(alice.findConversationMessages(request.withLimit(1).build())));
    }

    @Test
    void reportsErrors() {
        // This message is built locally and never fetched, so it has no id, and each call below
        // that targets a message by id must throw.
        OdfEmailMessage noId = OdfEmailMessage.builder().subject("No id").build();
        assertThrows(GraphEmailClientException.class, () -> bob.removeMessage(noId));
        assertThrows(GraphEmailClientException.class, () -> bob.markMessageAsRead(noId));
        assertThrows(GraphEmailClientException.class, () -> bob.moveMessage(noId, INBOX));

        // Without createPathIfAbsent a missing folder fails, whether it is nested under Inbox or
        // sits at the top level.
        assertThrows(GraphEmailClientException.class, () -> bob.fetchMessages(INBOX.child("Missing"), light()));
        assertThrows(GraphEmailClientException.class, () -> bob.fetchMessages(EmailFolder.named("Missing"), light()));

        assertThrows(IllegalStateException.class, () -> bob.forwardMessage(
                ForwardMessageRequest.builder().withMessage("AAMkM00000001").build()));

        // 3 * 1024 * 1024 + 1 = 3,145,729 bytes, one byte over 3 MiB; the send must fail and Bob's
        // Inbox must stay empty.
        byte[] tooBig = new byte[3 * 1024 * 1024 + 1];
        OdfEmailMessage big = OdfEmailMessage.builder().subject("Big").to(OdfEmailAddress.of(BOB))
                .attachments(new OdfEmailAttachment("big.bin", tooBig, "application/octet-stream", false, null, null))
                .build();
        assertThrows(GraphEmailClientException.class, () -> alice.sendMessage(big));
        assertEquals(0, list(bob.fetchMessages(INBOX, light())).size());
    }
}
