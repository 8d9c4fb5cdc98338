package com.dorsadex.dw.mail.request;

import com.dorsadex.dw.mail.EmailFolder;
import com.dorsadex.dw.mail.OdfEmailAddress;
import com.dorsadex.dw.mail.OdfEmailMessage;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * Find all message replies with same conversation ID, message ID, received date and recipient address.
 *
 */
public class FindReplyMessagesRequest {
    /**
     * Message ID, conversation ID, received date and recipient address are all required; only the
     * folder is optional.
     */
    private final String messageId;
    private final String conversationId;
    /**
     * Always held in UTC, because withReceivedDate converts on the way in.
     */
    private final ZonedDateTime receivedDate;
    private final String recipientAddress;
    private final EmailFolder emailFolder;

    private FindReplyMessagesRequest(final Builder builder) {
        this.messageId = builder.messageId;
        this.conversationId = builder.conversationId;
        this.receivedDate = builder.receivedDate;
        this.recipientAddress = builder.recipientAddress;
        this.emailFolder = builder.emailFolder;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Returns ID of the message for which to fetch replies.
     *
     * @return ID of the message for which to fetch replies
     */
    public String getMessageId() {
        return messageId;
    }

    /**
     * Returns conversation ID to search replies Email.
     *
     * @return conversation ID
     */
    public String getConversationId() {
        return conversationId;
    }

    /**
     * Returns UTC-adjusted message received date for which to search replies.
     *
     * @return UTC-adjusted message received date for which to search replies
     */
    public ZonedDateTime getReceivedDate() {
        return receivedDate;
    }

    /**
     * Returns email address of replies Email.
     *
     * @return email address of replies Email
     */
    public String getRecipientAddress() {
        return recipientAddress;
    }

    /**
     * Returns email folder where to find message in.
     *
     * <p>Returns {@link Optional#empty() empty} if should find in all folders.</p>
     *
     * @return email folder where to find the message
     */
    public Optional<EmailFolder> getEmailFolder() {
        return Optional.ofNullable(emailFolder);
    }

    public static final class Builder {
        private String messageId;
        private String conversationId;
        private ZonedDateTime receivedDate;
        private String recipientAddress;
        private EmailFolder emailFolder;

        /**
         * Sets message to fetch replies for.
         *
         * @param message message instance to fetch replies for; must not be {@code null}
         * @return this {@code Builder}
         * @throws NullPointerException if either of message ID, conversation ID, received date or sender address is {@code null}
         */
        public Builder withMessage(final OdfEmailMessage message) {
            // Values are read and set in the order ID, conversation ID, received date, address.
            // The first absent one throws NullPointerException and the later ones stay unset. The
            // recipient address is taken from the message's From address.
            return withMessageId(message.getId().orElseThrow(NullPointerException::new))
                    .withConversationId(message.getConversationId().orElseThrow(NullPointerException::new))
                    .withReceivedDate(message.getReceivedAt().orElseThrow(NullPointerException::new))
                    .withRecipientAddress(message.getFrom().map(OdfEmailAddress::getAddress)
                            .orElseThrow(NullPointerException::new));
        }

        /**
         * Sets ID of the message for which to fetch replies.
         *
         * @param messageId ID of the message for which to fetch replies; must not be {@code null}
         * @return this {@code Builder}
         */
        public Builder withMessageId(final String messageId) {
            // Stored without checks; null and "" are caught by build().
            this.messageId = messageId;
            return this;
        }

        /**
         * Sets conversation ID for which to fetch replies.
         *
         * @param conversationId conversation ID; must not be {@code null}
         * @return this {@code Builder}
         */
        public Builder withConversationId(final String conversationId) {
            // Stored without checks; null and "" are caught by build().
            this.conversationId = conversationId;
            return this;
        }

        /**
         * Sets message receive date for which to fetch replies.
         *
         * @param receivedDate message receive date; must not be {@code null}
         * @return this {@code Builder}
         */
        public Builder withReceivedDate(final ZonedDateTime receivedDate) {
            // Keeps the instant and changes only the zone, e.g. 10:00 at +02:00 becomes 08:00 at
            // UTC. A null argument throws NullPointerException here.
            this.receivedDate = receivedDate.withZoneSameInstant(ZoneOffset.UTC);
            return this;
        }

        /**
         * Sets message sender address for which to fetch replies.
         *
         * @param recipientAddress message sender address; must not be {@code null}
         * @return this {@code Builder}
         */
        public Builder withRecipientAddress(final String recipientAddress) {
            // Stored without checks; null and "" are caught by build().
            this.recipientAddress = recipientAddress;
            return this;
        }

        /**
         * Sets email folder where to find message in.
         *
         * @param emailFolder email folder where to find message in
         * @return this {@code Builder}
         */
        public Builder withEmailFolder(final EmailFolder emailFolder) {
            this.emailFolder = emailFolder;
            return this;
        }

        public FindReplyMessagesRequest build() {
            if (StringUtils.isEmpty(messageId)) {
                throw new IllegalStateException("Message ID must be set");
            }
            if (StringUtils.isEmpty(conversationId)) {
                throw new IllegalStateException("Conversation ID must be set");
            }
            // A date has no empty form, so only null is checked.
            if (receivedDate == null) {
                throw new IllegalStateException("Received date must be set");
            }
            if (StringUtils.isEmpty(recipientAddress)) {
                throw new IllegalStateException("Recipient address must be set");
            }
            return new FindReplyMessagesRequest(this);
        }
    }
}
