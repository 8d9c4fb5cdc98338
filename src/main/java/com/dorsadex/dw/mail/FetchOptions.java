package com.dorsadex.dw.mail;

import java.util.Optional;
import java.util.OptionalInt;

/**
 * Options for fetching the messages from the inbox. <br>
 * Usage: {@code new FetchOptions().markAsRead().batchSize(20)}
 */
public class FetchOptions {

    private boolean createPathIfAbsent;
    private boolean markAsRead;
    /**
     * 0 means "not set". batchSize() never stores a value below 1, so a set size can't be mistaken
     * for the unset 0.
     */
    private int batchSize;
    private String orderBy;
    /**
     * Attachments and the EML file are read unless skipped. createPathIfAbsent and markAsRead
     * start off.
     */
    private boolean readAttachments = true;
    private boolean readEmlFile = true;

    /**
     * Creates the path/folder if it is not exist
     *
     * @return link to this object
     */
    public FetchOptions createPathIfAbsent() {
        this.createPathIfAbsent = true;
        return this;
    }

    /**
     * Marks the emails as read when it has been fetched.
     *
     * @return link to this object
     */
    public FetchOptions markAsRead() {
        this.markAsRead = true;
        return this;
    }

    /**
     * Sets the maximum emails to return during a batch. Must be greater than 0
     *
     * @param maxEmails maximum fetched emails during 1 request to mailbox
     * @return link to this object
     */
    public FetchOptions batchSize(final int maxEmails) {
        // Rejects 0 and negatives, because 0 is the unset marker that getBatchSize() turns into
        // empty.
        if (maxEmails < 1) {
            throw new IllegalArgumentException("The minimum value of batch size is 1");
        }
        this.batchSize = maxEmails;
        return this;
    }

    /**
     * Order the emails by their receive date, newest messages first
     *
     * @return link to this object
     */
    public FetchOptions orderByReceivedDateDesc() {
        // Both order methods write the same field, so only the last one called takes effect.
        this.orderBy = "receivedDateTime desc";
        return this;
    }

    /**
     * Order the emails by their receive date, oldest messages first
     *
     * @return link to this object
     */
    public FetchOptions orderByReceivedDateAsc() {
        this.orderBy = "receivedDateTime asc";
        return this;
    }

    /**
     * Do not read emails attachments.
     *
     * @return link to this object
     */
    public FetchOptions skipAttachments() {
        this.readAttachments = false;
        return this;
    }

    /**
     * Do not read emls file (raw message in MIME format).
     *
     * @return link to this object
     */
    public FetchOptions skipEmlFile() {
        // Only clears the flag. Once skipped, the EML file cannot be turned back on through this
        // object.
        this.readEmlFile = false;
        return this;
    }

    /**
     * @return true when {@link FetchOptions#createPathIfAbsent()} has been called to the options
     */
    public boolean isCreatePathIfAbsent() {
        return createPathIfAbsent;
    }

    /**
     * @return true when {@link FetchOptions#markAsRead()} has been called to the options
     */
    public boolean isMarkAsRead() {
        return markAsRead;
    }

    /**
     * @return Max email per batch or empty
     */
    public OptionalInt getBatchSize() {
        // Any value below 1 means no batch size was given, and it is reported as empty.
        return batchSize < 1 ? OptionalInt.empty() : OptionalInt.of(batchSize);
    }

    /**
     * @return provided order of emails
     */
    public Optional<String> getOrderBy() {
        // Empty when neither order method has been called.
        return Optional.ofNullable(orderBy);
    }

    /**
     * @return true when attachments should be downloaded
     */
    public boolean isReadAttachments() {
        return readAttachments;
    }

    /**
     * @return true then emls file should be downloaded
     */
    public boolean isReadEmlFile() {
        return readEmlFile;
    }
}
