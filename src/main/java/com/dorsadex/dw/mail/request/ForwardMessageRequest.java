package com.dorsadex.dw.mail.request;

import com.dorsadex.dw.mail.OdfEmailAddress;
import com.dorsadex.dw.mail.OdfEmailImportance;
import com.dorsadex.dw.mail.OdfEmailMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * Forward a message to specified recipients.
 *
 * <p>Forward an existing email message to one or more recipients.
 * Optionally, add a comment with the email.</p>
 *
 */
public class ForwardMessageRequest {
    private final String messageId;
    /**
     * Holds addresses in the order they were added, duplicates included.
     */
    private final List<String> recipients;
    /**
     * May be null; build() does not require a comment.
     */
    private final String comment;
    private final OdfEmailImportance importance;

    private ForwardMessageRequest(final Builder builder) {
        this.messageId = builder.messageId;
        // Copied and wrapped read-only, so neither callers of getRecipients() nor later builder
        // calls can add or remove entries.
        this.recipients = Collections.unmodifiableList(new ArrayList<>(builder.recipients));
        this.comment = builder.comment;
        this.importance = builder.importance;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Returns ID of the message to forward.
     *
     * @return ID of the message to forward
     */
    public String getMessageId() {
        return messageId;
    }

    /**
     * Returns list of recipient of the forwarded message.
     *
     * @return list of recipient of the forwarded message
     */
    public List<String> getRecipients() {
        return recipients;
    }

    /**
     * Returns comment to include with the forwarded message.
     *
     * @return comment to include with the forwarded message
     */
    public String getComment() {
        return comment;
    }

    /**
     * Returns importance for the forwarded message.
     *
     * @return importance for the forwarded message
     */
    public OdfEmailImportance getImportance() {
        return importance;
    }

    public static final class Builder {
        private String messageId;
        /**
         * Recipients accumulate across withRecipient calls, and none can be removed.
         */
        private final List<String> recipients = new ArrayList<>();
        private String comment;
        /**
         * Used when no importance is given, so getImportance() has a value even without a setter
         * call.
         */
        private OdfEmailImportance importance = OdfEmailImportance.NORMAL;

        /**
         * Sets ID of the message to forward.
         *
         * @param messageId ID of the message to forward; must not be {@code null}
         * @return this {@code Builder}
         */
        public Builder withMessage(final String messageId) {
            this.messageId = Objects.requireNonNull(messageId, "Message ID is null");
            return this;
        }

        /**
         * Sets ID of the message to forward.
         *
         * @param message message instance to forward; must not be {@code null}
         * @return this {@code Builder}
         */
        public Builder withMessage(final OdfEmailMessage message) {
            return withMessage(message.getId().orElseThrow(
                    () -> new NullPointerException("Message ID is null")
            ));
        }

        /**
         * Sets to add the {@code emailAddress} to recipient list of the forwarded message.
         *
         * @param emailAddress email address of the message recipient to add; must not be {@code null}
         * @return this {@code Builder}
         */
        public Builder withRecipient(final OdfEmailAddress emailAddress) {
            // A null argument throws NullPointerException on getAddress(); a null address is
            // rejected by the other overload.
            return withRecipient(emailAddress.getAddress());
        }

        /**
         * Sets to add the {@code emailAddress} to recipient list of the forwarded message.
         *
         * @param emailAddress email address of the message recipient to add; must not be {@code null}
         * @return this {@code Builder}
         */
        public Builder withRecipient(final String emailAddress) {
            this.recipients.add(Objects.requireNonNull(emailAddress, "Email address is null"));
            return this;
        }

        /**
         * Sets comment to include with the forwarded message.
         *
         * @param comment comment to include with the forwarded message
         * @return this {@code Builder}
         */
        public Builder withComment(final String comment) {
            // No null check; null is stored as is.
            this.comment = comment;
            return this;
        }

        /**
         * Sets importance for the forwarded message.
         *
         * @param importance importance for the forwarded message; must not be {@code null}
         * @return this {@code Builder}
         */
        public Builder withImportance(final OdfEmailImportance importance) {
            this.importance = Objects.requireNonNull(importance, "Importance is null");
            return this;
        }

        /**
         * Sets importance for the forwarded message.
         *
         * @param name name of importance level for the forwarded message
         * @return this {@code Builder}
         */
        public Builder withImportance(final String name) {
            // Replaces the NORMAL default with whatever OdfEmailImportance.of returns for the
            // name.
            this.importance = OdfEmailImportance.of(name);
            return this;
        }

        public ForwardMessageRequest build() {
            if (StringUtils.isEmpty(messageId)) {
                throw new IllegalStateException("Message ID must be set");
            }
            // Message ID and at least one recipient are required; importance always has a value.
            if (recipients.isEmpty()) {
                throw new IllegalStateException("At least 1 recipient must be specified");
            }
            return new ForwardMessageRequest(this);
        }
    }
}
