/*
 * Models an email message assembled through the nested EmailMessageBuilder: callers chain calls on
 * builder() and finish with build(), and the constructor takes the builder's values. Optional
 * fields stand for absent values, while lists hold recipients, attachments and categories. Inline
 * and regular attachments share one list and are split on demand by each attachment's inline flag.
 * A second builder constructor seeds a builder from an existing message, keeping content and
 * metadata but clearing the three timestamps.
 */
package com.dorsadex.dw.mail;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public class OdfEmailMessage {

    private final Optional<String> id;
    private final Optional<String> internetMessageId;
    private final Optional<String> conversationId;
    private final Optional<OdfEmailAddress> from;
    private final List<OdfEmailAddress> to;
    private final List<OdfEmailAddress> cc;
    private final List<OdfEmailAddress> bcc;
    private final List<OdfEmailAddress> replyTo;
    private final Optional<String> subject;
    private final Optional<String> text;
    private final Optional<String> html;
    private final Optional<String> uniqueText;
    private final Optional<String> uniqueHtml;
    /**
     * Holds inline and regular attachments together; getInlineFiles and getAttachments split it by
     * isInline.
     */
    private final List<OdfEmailAttachment> attachments;
    private final Optional<ZonedDateTime> createdAt;
    private final Optional<ZonedDateTime> sentAt;
    private final Optional<ZonedDateTime> receivedAt;
    private final Optional<String> parentFolder;
    private final Optional<String> importance;
    private final Optional<OdfFollowupFlag> flag;
    /**
     * Kept as the builder's list reference rather than copied, unlike the recipient and attachment
     * lists.
     */
    private final List<String> categories;
    private final boolean unread;
    /**
     * Raw message bytes as handed over by the builder; an empty array unless the builder was given
     * another one.
     */
    private final byte[] emlFile;
    private final boolean draft;

    /**
     * Copies the four recipient lists and the attachment list, so later builder calls do not
     * change this message; categories and emlFile keep the builder's references.
     */
    protected OdfEmailMessage(final EmailMessageBuilder builder) {
        this.id = builder.id;
        this.internetMessageId = builder.internetMessageId;
        this.conversationId = builder.conversationId;
        this.from = builder.from;
        this.to = new ArrayList<>(builder.to);
        this.cc = new ArrayList<>(builder.cc);
        this.bcc = new ArrayList<>(builder.bcc);
        this.replyTo = new ArrayList<>(builder.replyTo);
        this.subject = builder.subject;
        this.text = builder.text;
        this.html = builder.html;
        this.uniqueText = builder.uniqueText;
        this.uniqueHtml = builder.uniqueHtml;
        this.attachments = new ArrayList<>(builder.attachments);
        this.createdAt = builder.createdAt;
        this.sentAt = builder.sentAt;
        this.receivedAt = builder.receivedAt;
        this.parentFolder = builder.parentFolder;
        this.unread = builder.unread;
        this.importance = builder.importance;
        this.flag = builder.flag;
        this.categories = builder.categories;
        this.emlFile = builder.emlFile;
        this.draft = builder.draft;

        // With no explicit reply-to, the sender becomes the only reply-to entry. Example: from a@x
        // and no replyTo gives replyTo [a@x], while a message with no sender keeps an empty list.
        if (this.replyTo.isEmpty()) {
            from.ifPresent(replyTo::add);
        }
    }

    /**
     * The new builder starts with empty optionals and lists, unread and draft false, and an empty
     * eml byte array.
     */
    public static EmailMessageBuilder builder() {
        return new EmailMessageBuilder();
    }

    public Optional<String> getId() {
        return id;
    }

    public Optional<String> getInternetMessageId() {
        return internetMessageId;
    }

    public Optional<String> getConversationId() {
        return conversationId;
    }

    public Optional<OdfEmailAddress> getFrom() {
        return from;
    }

    /**
     * Returns the message's own list, so a caller adding to it changes this message; the same
     * holds for cc, bcc and replyTo.
     */
    public List<OdfEmailAddress> getTo() {
        return to;
    }

    public List<OdfEmailAddress> getCc() {
        return cc;
    }

    public List<OdfEmailAddress> getBcc() {
        return bcc;
    }

    public List<OdfEmailAddress> getReplyTo() {
        return replyTo;
    }

    public Optional<String> getSubject() {
        return subject;
    }

    public Optional<String> getText() {
        return text;
    }

    public Optional<String> getHtml() {
        return html;
    }

    public Optional<String> getUniqueText() {
        return uniqueText;
    }

    public Optional<String> getUniqueHtml() {
        return uniqueHtml;
    }

    /**
     * Builds a new list on each call; together with getAttachments it covers every entry of
     * getAllAttachments exactly once.
     */
    public List<OdfEmailAttachment> getInlineFiles() {
        return getAllAttachments().stream()
                .filter(OdfEmailAttachment::isInline)
                .collect(Collectors.toList());
    }

    public List<OdfEmailAttachment> getAttachments() {
        return getAllAttachments().stream()
                .filter(a -> !a.isInline())
                .collect(Collectors.toList());
    }

    /**
     * Returns the internal list itself, not a copy.
     */
    public List<OdfEmailAttachment> getAllAttachments() {
        return attachments;
    }

    public Optional<ZonedDateTime> getCreatedAt() {
        return createdAt;
    }

    public Optional<ZonedDateTime> getSentAt() {
        return sentAt;
    }

    public Optional<ZonedDateTime> getReceivedAt() {
        return receivedAt;
    }

    /**
     * True as soon as one inline attachment is found; an empty attachment list gives false.
     */
    public boolean hasInlineAttachments() {
        return Optional.ofNullable(attachments).orElse(Collections.emptyList())
                .stream()
                .anyMatch(OdfEmailAttachment::isInline);
    }

    /**
     * Counts only non-inline attachments, so a message carrying just inline images returns false.
     */
    public boolean hasAttachments() {
        return Optional.ofNullable(attachments).orElse(Collections.emptyList())
                .stream()
                .anyMatch(a -> !a.isInline());
    }

    public Optional<String> getParentFolder() {
        return parentFolder;
    }

    public boolean isUnread() {
        return unread;
    }

    public Optional<String> getImportance() {
        return importance;
    }

    public Optional<OdfFollowupFlag> getFlag() {
        return flag;
    }

    public List<String> getCategories() {
        return categories;
    }

    /**
     * Returns the stored array itself, so writes to it change this message.
     */
    public byte[] getEmlFile() {
        return emlFile;
    }

    public boolean isDraft() {
        return draft;
    }

    /**
     * Shows only the id, which prints as Optional[...] or Optional.empty because the field is an
     * Optional.
     */
    @Override
    public String toString() {
        return "EmailMessage{" +
                "id='" + id + '\'' +
                '}';
    }

    /**
     * Collects message values through chained calls: recipient and attachment calls append to what
     * is already there, while the single-value calls replace the previous value.
     */
    public static class EmailMessageBuilder {

        private Optional<String> id;
        private Optional<String> internetMessageId;
        private Optional<String> conversationId;
        private Optional<OdfEmailAddress> from;
        private final List<OdfEmailAddress> to;
        private final List<OdfEmailAddress> cc;
        private final List<OdfEmailAddress> bcc;
        private final List<OdfEmailAddress> replyTo;
        private Optional<String> subject;
        private Optional<String> text;
        private Optional<String> html;
        private Optional<String> uniqueText;
        private Optional<String> uniqueHtml;
        private final List<OdfEmailAttachment> attachments;
        private Optional<ZonedDateTime> createdAt;
        private Optional<ZonedDateTime> sentAt;
        private Optional<ZonedDateTime> receivedAt;
        private Optional<String> parentFolder;
        private Optional<String> importance;
        private Optional<OdfFollowupFlag> flag;
        /**
         * Not final, because categories(...) replaces the whole list instead of appending to it.
         */
        private List<String> categories;
        private boolean unread;
        private byte[] emlFile;
        private boolean draft;

        protected EmailMessageBuilder() {
            this.id = Optional.empty();
            this.internetMessageId = Optional.empty();
            this.conversationId = Optional.empty();
            this.from = Optional.empty();
            this.to = new ArrayList<>();
            this.cc = new ArrayList<>();
            this.bcc = new ArrayList<>();
            this.replyTo = new ArrayList<>();
            this.subject = Optional.empty();
            this.text = Optional.empty();
            this.html = Optional.empty();
            this.uniqueText = Optional.empty();
            this.uniqueHtml = Optional.empty();
            this.attachments = new ArrayList<>();
            this.createdAt = Optional.empty();
            this.sentAt = Optional.empty();
            this.receivedAt = Optional.empty();
            this.parentFolder = Optional.empty();
            this.importance = Optional.empty();
            this.flag = Optional.empty();
            this.categories = new ArrayList<>();
            this.unread = false;
            this.emlFile = new byte[0];
            this.draft = false;
        }

        /**
         * to, cc, bcc, replyTo and attachments are copied, so calling to(...) on this builder
         * leaves other's recipients as they are.
         */
        protected EmailMessageBuilder(OdfEmailMessage other) {
            this.id = other.getId();
            this.internetMessageId = other.getInternetMessageId();
            this.conversationId = other.getConversationId();
            // Reads the field directly, so an absent sender stays Optional.empty.
            this.from = other.from;
            this.to = new ArrayList<>(other.getTo());
            this.cc = new ArrayList<>(other.getCc());
            this.bcc = new ArrayList<>(other.getBcc());
            // The other message's replyTo may already hold its sender, added when it had no
            // explicit reply-to, so the copy keeps that address even if from(...) is changed
            // later.
            this.replyTo = new ArrayList<>(other.getReplyTo());
            this.subject = other.getSubject();
            this.text = other.getText();
            this.html = other.getHtml();
            this.uniqueText = other.getUniqueText();
            this.uniqueHtml = other.getUniqueHtml();
            this.attachments = new ArrayList<>(other.getAllAttachments());
            // Timestamps are cleared rather than copied, so a message built from this builder has
            // no created, sent or received time unless they are set again.
            this.createdAt = Optional.empty();
            this.sentAt = Optional.empty();
            this.receivedAt = Optional.empty();
            this.parentFolder = other.getParentFolder();
            this.importance = other.getImportance();
            this.flag = other.getFlag();
            // Shares the other message's category list, so adding a category through either
            // message changes both.
            this.categories = other.getCategories();
            this.unread = other.unread;
            // The eml byte array is shared with the other message, not cloned.
            this.emlFile = other.emlFile;
            this.draft = other.draft;
        }

        /**
         * A null id clears the field to Optional.empty instead of failing; the other string and
         * date setters behave the same way.
         */
        public EmailMessageBuilder id(final String id) {
            this.id = Optional.ofNullable(id);
            return this;
        }

        public EmailMessageBuilder internetMessageId(final String internetMessageId) {
            this.internetMessageId = Optional.ofNullable(internetMessageId);
            return this;
        }

        public EmailMessageBuilder conversationId(final String conversationId) {
            this.conversationId = Optional.ofNullable(conversationId);
            return this;
        }

        /**
         * Uses Optional.of, so unlike the other setters a null address throws
         * NullPointerException.
         */
        public EmailMessageBuilder from(final OdfEmailAddress from) {
            this.from = Optional.of(from);
            return this;
        }

        /**
         * Appends to the recipients collected so far; calling to twice keeps both sets, and
         * duplicate addresses are kept as well.
         */
        public EmailMessageBuilder to(final List<OdfEmailAddress> addresses) {
            to.addAll(addresses);
            return this;
        }

        /**
         * The varargs form wraps the array with Arrays.asList and delegates to the list form.
         */
        public EmailMessageBuilder to(final OdfEmailAddress... addresses) {
            return to(Arrays.asList(addresses));
        }

        public EmailMessageBuilder cc(final List<OdfEmailAddress> addresses) {
            cc.addAll(addresses);
            return this;
        }

        public EmailMessageBuilder cc(final OdfEmailAddress... addresses) {
            return cc(Arrays.asList(addresses));
        }

        public EmailMessageBuilder bcc(final List<OdfEmailAddress> addresses) {
            bcc.addAll(addresses);
            return this;
        }

        public EmailMessageBuilder bcc(final OdfEmailAddress... addresses) {
            return bcc(Arrays.asList(addresses));
        }

        public EmailMessageBuilder replyTo(final List<OdfEmailAddress> addresses) {
            replyTo.addAll(addresses);
            return this;
        }

        public EmailMessageBuilder replyTo(final OdfEmailAddress... addresses) {
            return replyTo(Arrays.asList(addresses));
        }

        public EmailMessageBuilder subject(final String subject) {
            this.subject = Optional.ofNullable(subject);
            return this;
        }

        public EmailMessageBuilder text(final String body) {
            this.text = Optional.ofNullable(body);
            return this;
        }

        public EmailMessageBuilder html(final String html) {
            this.html = Optional.ofNullable(html);
            return this;
        }

        public EmailMessageBuilder uniqueText(final String uniqueText) {
            this.uniqueText = Optional.ofNullable(uniqueText);
            return this;
        }

        public EmailMessageBuilder uniqueHtml(final String uniqueHtml) {
            this.uniqueHtml = Optional.ofNullable(uniqueHtml);
            return this;
        }

        /**
         * Appends, and accepts a list of any OdfEmailAttachment subtype.
         */
        public EmailMessageBuilder attachments(final List<? extends OdfEmailAttachment> attachments) {
            this.attachments.addAll(attachments);
            return this;
        }

        public EmailMessageBuilder attachments(final OdfEmailAttachment... attachments) {
            return attachments(Arrays.asList(attachments));
        }

        public EmailMessageBuilder createdAt(final ZonedDateTime date) {
            this.createdAt = Optional.ofNullable(date);
            return this;
        }

        public EmailMessageBuilder sentAt(final ZonedDateTime date) {
            this.sentAt = Optional.ofNullable(date);
            return this;
        }

        public EmailMessageBuilder receivedAt(final ZonedDateTime date) {
            this.receivedAt = Optional.ofNullable(date);
            return this;
        }

        public EmailMessageBuilder parentFolder(final String parentFolder) {
            this.parentFolder = Optional.ofNullable(parentFolder);
            return this;
        }

        public EmailMessageBuilder importance(String importance) {
            this.importance = Optional.ofNullable(importance);
            return this;
        }

        public EmailMessageBuilder flag(OdfFollowupFlag flag) {
            this.flag = Optional.ofNullable(flag);
            return this;
        }

        /**
         * Replaces the list and keeps the caller's reference, so later changes to that list show
         * up in messages built from this builder.
         */
        public EmailMessageBuilder categories(List<String> categories) {
            this.categories = categories;
            return this;
        }

        public EmailMessageBuilder unread(boolean unread) {
            this.unread = unread;
            return this;
        }

        /**
         * Stores the given array without cloning it; passing null leaves the built message with a
         * null eml file.
         */
        public EmailMessageBuilder emlFile(byte[] emlFile) {
            this.emlFile = emlFile;
            return this;
        }

        public EmailMessageBuilder draft(boolean draft) {
            this.draft = draft;
            return this;
        }

        /**
         * Can be called more than once; each message copies recipients and attachments at that
         * moment but shares categories and the eml array with the builder.
         */
        public OdfEmailMessage build() {
            return new OdfEmailMessage(this);
        }
    }
}
