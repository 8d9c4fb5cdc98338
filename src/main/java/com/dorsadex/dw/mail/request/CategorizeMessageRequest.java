package com.dorsadex.dw.mail.request;

import com.dorsadex.dw.mail.OdfEmailMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Assign specified categories to a message.
 *
 */
public class CategorizeMessageRequest {
    /**
     * Instances come only from Builder.build(), which guarantees a non-empty message ID and at
     * least one category.
     */
    private final String messageId;
    private final List<String> categories;
    private final boolean keepOriginal;

    private CategorizeMessageRequest(final Builder builder) {
        this.messageId = builder.messageId;
        this.categories = builder.categories;
        this.keepOriginal = builder.keepOriginal;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Returns ID of the message.
     *
     * @return ID of the message
     */
    public String getMessageId() {
        return messageId;
    }

    /**
     * Returns new categories for the message.
     *
     * @return new categories for the message
     */
    public List<String> getCategories() {
        return categories;
    }

    /**
     * Determine whether original categories for the message should be kept.
     *
     * <p>If returns {@code true} then specified categories will be added to the message's existing categories.
     * If returns {@code false} then existing message's categories will be removed if they are not matching
     * specified categories.</p>
     *
     * @return {@code true} if original categories should be kept, or {@code false} otherwise
     */
    public boolean shouldKeepOriginal() {
        return keepOriginal;
    }

    public static final class Builder {
        private String messageId;
        private List<String> categories;
        /**
         * Defaults to false, so unless withKeepOriginalCategories() is called the given categories
         * replace the existing ones.
         */
        private boolean keepOriginal;

        /**
         * Sets ID of the message.
         *
         * @param messageId ID of the message; must not be {@code null}
         * @return this {@code Builder}
         */
        public Builder withMessage(final String messageId) {
            this.messageId = Objects.requireNonNull(messageId, "Message ID is null");
            return this;
        }

        /**
         * Sets message using metadata.
         *
         * @param message message instance; must not be {@code null}
         * @return this {@code Builder}
         * @throws NullPointerException if message ID is null
         */
        public Builder withMessage(final OdfEmailMessage message) {
            // A message without an ID fails here with NullPointerException, before build() runs.
            return withMessage(message.getId().orElseThrow(
                    () -> new NullPointerException("Message ID is null")
            ));
        }

        /**
         * Sets categories for the message.
         *
         * @param categories new category names; must not be {@code null}
         * @return this {@code Builder}
         */
        public Builder withCategories(final Collection<String> categories) {
            // Copies the collection, so later changes to the caller's collection do not reach the
            // request; a null collection throws NullPointerException.
            this.categories = new ArrayList<>(categories);
            return this;
        }

        /**
         * Sets categories for the message.
         *
         * @param categories new category names; must not be {@code null}
         * @return this {@code Builder}
         */
        public Builder withCategories(final String... categories) {
            // Arrays.asList gives a fixed-size list over the passed array; calling with no
            // arguments yields an empty list, which build() rejects.
            this.categories = Arrays.asList(categories);
            return this;
        }

        /**
         * Sets to keep original message's categories.
         *
         * @return this {@code Builder}
         */
        public Builder withKeepOriginalCategories() {
            this.keepOriginal = true;
            return this;
        }

        public CategorizeMessageRequest build() {
            // isEmpty treats both null and "" as unset.
            if (StringUtils.isEmpty(messageId)) {
                throw new IllegalStateException("Message ID must be set");
            }
            // Rejects both a never-set and an empty category list.
            if (CollectionUtils.isEmpty(categories)) {
                throw new IllegalStateException("At least 1 category must be specified");
            }
            return new CategorizeMessageRequest(this);
        }
    }
}
