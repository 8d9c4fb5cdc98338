package com.dorsadex.dw.mail.request;

import com.dorsadex.dw.mail.EmailFolder;
import com.dorsadex.dw.mail.OdfEmailMessage;

import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * Count number of conversation messages in the email folder.
 *
 */
public class ConversationCountRequest {
    private final String conversationId;
    /**
     * May stay null; getEmailFolder() then returns empty.
     */
    private final EmailFolder emailFolder;

    private ConversationCountRequest(final Builder builder) {
        this.conversationId = builder.conversationId;
        this.emailFolder = builder.emailFolder;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Returns conversation ID.
     *
     * @return conversation ID
     */
    public String getConversationId() {
        return conversationId;
    }

    /**
     * Returns email folder to search in.
     *
     * <p>Returns {@link Optional#empty() empty} if no folder was set.</p>
     *
     * @return email folder to search in
     */
    public Optional<EmailFolder> getEmailFolder() {
        return Optional.ofNullable(emailFolder);
    }

    public static final class Builder {
        private String conversationId;
        private EmailFolder emailFolder;

        /**
         * Sets conversation ID.
         *
         * @param conversationId conversation ID
         * @return this {@code Builder}
         */
        public Builder withConversationId(final String conversationId) {
            // Null fails immediately; an empty string passes here but is rejected by build().
            this.conversationId = Objects.requireNonNull(conversationId, "Conversation ID is null");
            return this;
        }

        /**
         * Sets conversation ID extracted from the message's metadata.
         *
         * @param message message instance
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
         * Sets email folder where to look for the conversation messages in.
         *
         * @param emailFolder email folder to search in
         * @return this {@code Builder}
         */
        public Builder withEmailFolder(final EmailFolder emailFolder) {
            // No null check, so passing null clears a folder set earlier.
            this.emailFolder = emailFolder;
            return this;
        }

        public ConversationCountRequest build() {
            // Only the conversation ID is required; the folder is optional.
            if (StringUtils.isEmpty(conversationId)) {
                throw new IllegalStateException("Conversation ID must be set");
            }
            return new ConversationCountRequest(this);
        }
    }
}
