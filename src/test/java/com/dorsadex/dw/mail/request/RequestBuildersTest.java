/*
 * Checks that each request builder's build() refuses a request missing a required field, throwing
 * IllegalStateException with an exact message, and that FindConversationMessagesRequest rejects a
 * zero limit right away.
 */
package com.dorsadex.dw.mail.request;

import java.time.ZonedDateTime;
import java.util.Map;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class RequestBuildersTest {

    @Test
    void buildRefusesRequestsWithoutTheirRequiredFields() {
        // The keys are the exact expected messages. Several builds set the field to an empty
        // string, so a blank value counts as unset; a conversation id of "" fails just like a
        // missing one.
        Map<String, Executable> builds = Map.of(
                "At least 1 category must be specified",
                () -> CategorizeMessageRequest.builder().withMessage("m1").withCategories().build(),
                "Conversation ID must be set",
                () -> ConversationCountRequest.builder().withConversationId("").build(),
                "Internet Message ID must be set",
                () -> EmailMessageRequest.builder().withId("m1").withInternetMessageId("").withConversationId("c1").build(),
                "At least one of the subject or body search criteria must be provided",
                () -> EmailSearchRequest.builder().withSubjectContains("").build(),
                "Internet message ID must be set",
                () -> FindReplyMessagesByExtendedPropertiesRequest.builder().build(),
                "Recipient address must be set",
                () -> FindReplyMessagesRequest.builder().withMessageId("m1").withConversationId("c1")
                        .withReceivedDate(ZonedDateTime.now()).build(),
                "Flag status must be set",
                () -> FollowupFlagRequest.builder().withMessage("m1").withReminder().build(),
                "At least 1 recipient must be specified",
                () -> ForwardMessageRequest.builder().withMessage("m1").withComment("fyi").build(),
                "Message ID must be set",
                () -> ReplyMessageRequest.builder().withComment("thanks").build());

        // Map.of gives no iteration order, so each entry is checked on its own, independent of the
        // others.
        builds.forEach((message, build) ->
                assertEquals(message, assertThrows(IllegalStateException.class, build).getMessage()));
        // A Supplier hands each assertion a fresh builder. A builder with no message fails at
        // build(), while withLimit(0) already fails in the setter with IllegalArgumentException.
        Supplier<FindConversationMessagesRequest.Builder> conversation = FindConversationMessagesRequest::builder;
        assertThrows(IllegalStateException.class, () -> conversation.get().build());
        assertThrows(IllegalArgumentException.class, () -> conversation.get().withLimit(0));
    }
}
