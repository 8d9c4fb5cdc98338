package com.dorsadex.dw.mail.request;

import com.dorsadex.dw.mail.EmailFolder;
import com.dorsadex.dw.mail.OdfEmailMessage;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * Find all message replies to the email with specified extended property.
 *
 */
public class FindReplyMessagesByExtendedPropertiesRequest {
    /**
     * The only required value; stored exactly as given.
     */
    private final String internetMessageId;
    private final EmailFolder emailFolder;

    private FindReplyMessagesByExtendedPropertiesRequest(final Builder builder) {
        this.internetMessageId = builder.internetMessageId;
        this.emailFolder = builder.emailFolder;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Returns internet message ID for which to find replies by extended properties.
     *
     * @return internet message ID for which to find replies by extended properties
     */
    public String getInternetMessageId() {
        return internetMessageId;
    }

    /**
     * Returns email folder to find message in.
     *
     * <p>If {@link Optional#empty() empty} then should find in all folders.</p>
     *
     * @return email folder to find message in
     */
    public Optional<EmailFolder> getEmailFolder() {
        return Optional.ofNullable(emailFolder);
    }

    public static final class Builder {
        private String internetMessageId;
        private EmailFolder emailFolder;

        /**
         * Sets internet message ID for which to find replies.
         *
         * @param message message for which to find replies; must not be {@code null}
         * @return this {@code Builder}
         * @throws NullPointerException if message internet message ID is {@code null}
         */
        public Builder withMessage(final OdfEmailMessage message) {
            // An absent internet message ID throws a NullPointerException with no message text.
            return withInternetMessageId(message.getInternetMessageId().orElseThrow(NullPointerException::new));
        }

        /**
         * Sets internet message ID for which to find replies by extended properties.
         *
         * @param internetMessageId internet message ID; must not be {@code null}
         * @return this {@code Builder}
         */
        public Builder withInternetMessageId(final String internetMessageId) {
            // No null check here; a null or empty value is caught by build() as
            // IllegalStateException instead.
            this.internetMessageId = internetMessageId;
            return this;
        }

        /**
         * Sets email folder to search in.
         *
         * <p>If not set then should find in all folders.</p>
         *
         * @param emailFolder email folder to search in; must not be {@code null}
         * @return this {@code Builder}
         */
        public Builder withEmailFolder(final EmailFolder emailFolder) {
            // Null is accepted and leaves the folder unset, so getEmailFolder() returns empty.
            this.emailFolder = emailFolder;
            return this;
        }

        public FindReplyMessagesByExtendedPropertiesRequest build() {
            // Empty strings are rejected as well as null.
            if (StringUtils.isEmpty(internetMessageId)) {
                throw new IllegalStateException("Internet message ID must be set");
            }
            return new FindReplyMessagesByExtendedPropertiesRequest(this);
        }
    }
}
