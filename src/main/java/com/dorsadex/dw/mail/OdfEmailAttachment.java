/*
 * Holds one mail attachment as an in-memory byte array together with its file name, MIME type,
 * inline flag, content id and id. The bytes are cloned when stored and again in getContent, so a
 * caller's array and the stored content stay separate; getInputStream reads the stored array
 * directly.
 */
package com.dorsadex.dw.mail;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class OdfEmailAttachment {

    private final String fileName;
    private final String mimeType;
    private final String contentId;
    private final String id;
    private final boolean inline;
    private final byte[] content;

    public OdfEmailAttachment(final String name,
                              final byte[] content,
                              final String mimeType,
                              final boolean inline,
                              final String contentId,
                              final String id) {
        this.fileName = name;
        // A null content becomes an empty array, so content.length in toString and
        // isItemAttachment can always be read.
        this.content = content != null ? content.clone() : new byte[0];
        this.mimeType = mimeType;
        this.inline = inline;
        this.contentId = contentId;
        this.id = id;
    }

    public String getFileName() {
        return fileName;
    }

    public InputStream getInputStream() {
        return new ByteArrayInputStream(content);
    }

    public byte[] getContent() { return content.clone(); }

    public String getMimeType() {
        return mimeType;
    }

    public String getContentId() {
        return contentId;
    }

    public boolean isInline() {
        return inline;
    }

    public String getId() {
        return id;
    }

    /**
     * Returns {@code true} if the attachment is an item attachment:
     * it contains no content, no mime type, but only attachment id ({@link #getId()}).
     */
    public boolean isItemAttachment() {
        // Example: content null or empty, mimeType null and a non-null id gives true; any MIME
        // type or any content bytes give false.
        return content != null && content.length == 0 && mimeType == null && id != null;
    }

    @Override
    public String toString() {
        return "EmailAttachment [name=" + fileName + ", content size=" + content.length + ", mimeType=" + mimeType + ", inline=" + inline + ", id=" + id + ", contentID=" + contentId + ']';
    }
}
