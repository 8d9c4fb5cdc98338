package com.dorsadex.dw.mail.request;

import com.dorsadex.dw.mail.OdfEmailMessage;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * Request Email message metadata.
 *
 */
public class EmailMessageRequest {
    /**
     * All three IDs are required; build() rejects a null or empty value for each of them.
     */
    private final String id;
    private final String internetMessageId;
    private final String conversationId;

    private EmailMessageRequest(final Builder builder) {
        this.id = builder.id;
        this.internetMessageId = builder.internetMessageId;
        this.conversationId = builder.conversationId;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Returns message ID.
     *
     * @return message ID
     */
    public String getId() {
        return id;
    }

    /**
     * Returns internet message ID.
     *
     * @return internet message ID
     */
    public String getInternetMessageId() {
        return internetMessageId;
    }

    /**
     * Returns ID of message conversation.
     *
     * @return ID of message conversation
     */
    public String getConversationId() {
        return conversationId;
    }

    public static final class Builder {
        private String id;
        private String internetMessageId;
        private String conversationId;

        /**
         * Sets ID of the message for which to request metadata.
         *
         * @param id ID of the message; must not be {@code null}
         * @return this {@code Builder}
         */
        public Builder withId(final String id) {
            this.id = Objects.requireNonNull(id, "Message ID is null");
            return this;
        }

        /**
         * Sets message metadata.
         *
         * @param internetMessageId message's internet message ID; must not be {@code null}
         * @return this {@code Builder}
         */
        public Builder withInternetMessageId(final String internetMessageId) {
            this.internetMessageId = Objects.requireNonNull(internetMessageId, "Internet Message ID is null");
            return this;
        }

        /**
         * Sets message metadata.
         *
         * @param conversationId message's conversation ID; must not be {@code null}
         * @return this {@code Builder}
         */
        public Builder withConversationId(final String conversationId) {
            this.conversationId = Objects.requireNonNull(conversationId, "Conversation ID is null");
            return this;
        }

        /**
         * Sets message metadata.
         *
         * @param message message instance; must not be {@code null}
         * @return this {@code Builder}
         */
        public Builder withMessage(final OdfEmailMessage message) {
            // Absent values become null and hit requireNonNull in the setters. The first missing
            // one, in the order ID, internet message ID, conversation ID, throws
            // NullPointerException and the later setters are not reached.
            return withId(message.getId().orElse(null))
                    .withInternetMessageId(message.getInternetMessageId().orElse(null))
                    .withConversationId(message.getConversationId().orElse(null));
        }

        /**
         * The setters reject only null; empty strings are caught here, in the same order as the
         * fields.
         */
        public EmailMessageRequest build() {
            if (StringUtils.isEmpty(id)) {
                throw new IllegalStateException("Message ID must be set");
            }
            if (StringUtils.isEmpty(internetMessageId)) {
                throw new IllegalStateException("Internet Message ID must be set");
            }
            if (StringUtils.isEmpty(conversationId)) {
                throw new IllegalStateException("Conversation ID must be set");
            }
            return new EmailMessageRequest(this);
        }
    }
}
