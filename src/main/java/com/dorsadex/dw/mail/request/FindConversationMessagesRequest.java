package com.dorsadex.dw.mail.request;

import com.dorsadex.dw.mail.EmailFolder;
import com.dorsadex.dw.mail.OdfEmailMessage;

import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;

import org.apache.commons.lang3.StringUtils;

/**
 * Find all message replies for the conversation ID.
 *
 */
public class FindConversationMessagesRequest {
    private final String conversationId;
    private final EmailFolder emailFolder;
    /**
     * 0 means no limit. withLimit rejects values below 1, so 0 remains only when the limit is
     * never set.
     */
    private final int limit;
    /**
     * Defaults to false; only withRemoveDuplicates() turns it on, and nothing turns it off.
     */
    private final boolean removeDuplicates;

    private FindConversationMessagesRequest(final Builder builder) {
        this.conversationId = builder.conversationId;
        this.emailFolder = builder.emailFolder;
        this.limit = builder.limit;
        this.removeDuplicates = builder.removeDuplicates;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Returns conversation ID for which to find all messages.
     *
     * @return conversation ID
     */
    public String getConversationId() {
        return conversationId;
    }

    /**
     * Returns email folder to fetch messages from.
     *
     * <p>Returns {@link Optional#empty() empty} if should fetch from all folders.</p>
     *
     * @return email folder to fetch messages from
     */
    public Optional<EmailFolder> getEmailFolder() {
        return Optional.ofNullable(emailFolder);
    }

    /**
     * Returns limit of messages to fetch.
     *
     * <p>Returns {@link OptionalInt#empty() empty} if should fetch all available messages.</p>
     *
     * @return limit of messages to fetch
     */
    public OptionalInt getLimit() {
        // Maps the 0 default to empty; a positive value such as 50 is returned as
        // OptionalInt.of(50).
        return limit > 0 ? OptionalInt.of(limit) : OptionalInt.empty();
    }

    /**
     * Determine whether duplicates should be removed from the fetch result.
     *
     * @return {@code true} if duplicates should be removed from the fetch result, or {@code false} otherwise
     */
    public boolean isRemoveDuplicates() {
        return removeDuplicates;
    }

    public static final class Builder {
        private String conversationId;
        private EmailFolder emailFolder;
        private int limit;
        private boolean removeDuplicates;

        /**
         * Sets conversation ID for which to find all messages.
         *
         * @param conversationId conversation ID; must not be {@code null}
         * @return this {@code Builder}
         */
        public Builder withConversationId(final String conversationId) {
            this.conversationId = Objects.requireNonNull(conversationId, "Conversation ID is null");
            return this;
        }

        /**
         * Sets conversation ID extracted from the message's metadata.
         *
         * @param message message instance; must not be {@code null}
         * @return this {@code Builder}
         */
        public Builder withMessage(final OdfEmailMessage message) {
            // A message without a conversation ID fails here with NullPointerException rather than
            // at build().
            return withConversationId(message.getConversationId().orElseThrow(
                    () -> new NullPointerException("Conversation ID is null")
            ));
        }

        /**
         * Sets email folder to fetch messages from.
         *
         * @param emailFolder email folder to fetch messages from; must not be {@code null}
         * @return this {@code Builder}
         */
        public Builder withEmailFolder(final EmailFolder emailFolder) {
            // No null check; null leaves the folder unset, so getEmailFolder() is empty.
            this.emailFolder = emailFolder;
            return this;
        }

        /**
         * Sets limit of messages to fetch.
         *
         * @param limit limit of messages to fetch
         * @return this {@code Builder}
         */
        public Builder withLimit(final int limit) {
            // Rejected before assignment, so a bad value leaves any earlier limit in place.
            if (limit < 1) {
                throw new IllegalArgumentException("Limit must be greater than 0");
            }
            this.limit = limit;
            return this;
        }

        /**
         * Sets to remove duplicates from the fetch result.
         *
         * @return this {@code Builder}
         */
        public Builder withRemoveDuplicates() {
            this.removeDuplicates = true;
            return this;
        }

        public FindConversationMessagesRequest build() {
            // Only the conversation ID is required; folder, limit and duplicate removal are
            // optional.
            if (StringUtils.isEmpty(conversationId)) {
                throw new IllegalStateException("Conversation ID must be set");
            }
            return new FindConversationMessagesRequest(this);
        }
    }
}
