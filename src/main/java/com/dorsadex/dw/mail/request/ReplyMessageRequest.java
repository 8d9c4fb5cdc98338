package com.dorsadex.dw.mail.request;

import com.dorsadex.dw.mail.OdfEmailMessage;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * Replies to an email message with specified comment.
 *
 */
public class ReplyMessageRequest {
    private final String messageId;
    /**
     * Never null, because it defaults to "" and withComment rejects null.
     */
    private final String comment;

    private ReplyMessageRequest(final Builder builder) {
        this.messageId = builder.messageId;
        this.comment = builder.comment;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Returns ID of the message to reply to.
     *
     * @return ID of the message to reply to
     */
    public String getMessageId() {
        return messageId;
    }

    /**
     * Returns comment to reply with.
     *
     * @return comment to reply with
     */
    public String getComment() {
        return comment;
    }

    public static final class Builder {
        private String messageId;
        /**
         * Empty by default, so a reply can be built without calling withComment.
         */
        private String comment = "";

        /**
         * Sets ID of the message to reply to.
         *
         * @param messageId ID of the message to reply to; must not be {@code null}
         * @return this {@code Builder}
         */
        public Builder withMessage(final String messageId) {
            this.messageId = Objects.requireNonNull(messageId, "Message ID is null");
            return this;
        }

        /**
         * Sets ID of the message to reply to.
         *
         * @param message message instance to reply to; must not be {@code null}
         * @return this {@code Builder}
         * @throws NullPointerException if message ID is {@code null}
         */
        public Builder withMessage(final OdfEmailMessage message) {
            // A message without an ID fails here with NullPointerException rather than at build().
            return withMessage(message.getId().orElseThrow(
                    () -> new NullPointerException("Message ID is null")
            ));
        }

        /**
         * Sets comment to reply with.
         *
         * @param comment comment (free text to reply with); must not be {@code null}
         * @return this {@code Builder}
         */
        public Builder withComment(final String comment) {
            this.comment = Objects.requireNonNull(comment, "Comment is null");
            return this;
        }

        public ReplyMessageRequest build() {
            // Only the message ID is required; the comment may stay empty.
            if (StringUtils.isEmpty(messageId)) {
                throw new IllegalStateException("Message ID must be set");
            }
            return new ReplyMessageRequest(this);
        }
    }
}
