/*
 * Converts attachments in both directions between the library's OdfEmailAttachment and the EWS
 * attachment types, using two static methods. The class holds no state and cannot be instantiated.
 */
package com.dorsadex.dw.mail.ews;

import com.dorsadex.dw.mail.OdfEmailAttachment;

import microsoft.exchange.webservices.data.core.exception.service.local.ServiceLocalException;
import microsoft.exchange.webservices.data.core.service.item.EmailMessage;
import microsoft.exchange.webservices.data.property.complex.Attachment;
import microsoft.exchange.webservices.data.property.complex.FileAttachment;

@Deprecated
public class EwsAttachmentConverter {
    private EwsAttachmentConverter() {
        // Prevent instantiation
    }

    /**
     * Adds att to the attachment collection of nativeMsg. An inline attachment gets its file name
     * as its content id, and any other attachment gets its MIME type instead, so neither branch
     * sets both.
     */
    public static void addNativeAttachment(EmailMessage nativeMsg, OdfEmailAttachment att) throws ServiceLocalException {
        FileAttachment nativeAttachment = nativeMsg.getAttachments()
                .addFileAttachment(att.getFileName(), att.getContent());
        nativeAttachment.setIsInline(att.isInline());
        if (att.isInline()) {
            nativeAttachment.setContentId(att.getFileName());
        } else {
            nativeAttachment.setContentType(att.getMimeType());
        }
    }

    /**
     * Only file attachments are loaded from the server and carry content. Any other kind comes
     * back with an empty byte array and a null content type, while name, inline flag, content id
     * and id are copied in every case.
     */
    public static OdfEmailAttachment toOdfAttachment(Attachment nativeAttachment) throws Exception {
        byte[] content = new byte[0];
        String contentType = null;

        if (nativeAttachment instanceof FileAttachment) {
            FileAttachment fa = (FileAttachment) nativeAttachment;
            fa.load();
            content = fa.getContent();
            contentType = fa.getContentType();
        }

        return new OdfEmailAttachment(
                nativeAttachment.getName(),
                content,
                contentType,
                nativeAttachment.getIsInline(),
                nativeAttachment.getContentId(),
                nativeAttachment.getId()
        );
    }
}
