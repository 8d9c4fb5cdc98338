/*
 * Collects attachment descriptions from an Exchange message and, up to a given depth, from
 * messages nested inside it. The public read binds the message by id and passes it to the private
 * recursive read. That read converts each attachment, then descends into .eml file attachments and
 * non-inline item attachments. An .eml file is saved on the server as a temporary message and
 * hard-deleted afterwards. An item attachment is loaded with body, attachments and MIME content.
 * Each level down lowers depth by one, and failures are wrapped in EwsEmailClientException.
 */
package com.dorsadex.dw.mail.ews;

import com.dorsadex.dw.mail.OdfEmailAttachment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.BasePropertySet;
import microsoft.exchange.webservices.data.core.enumeration.service.DeleteMode;
import microsoft.exchange.webservices.data.core.exception.service.local.ServiceLocalException;
import microsoft.exchange.webservices.data.core.service.item.EmailMessage;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.core.service.schema.ItemSchema;
import microsoft.exchange.webservices.data.property.complex.Attachment;
import microsoft.exchange.webservices.data.property.complex.FileAttachment;
import microsoft.exchange.webservices.data.property.complex.ItemAttachment;
import microsoft.exchange.webservices.data.property.complex.ItemId;
import microsoft.exchange.webservices.data.property.complex.MimeContent;

public class ReadAttachmentsRecursively {

    /**
     * Used for every server call here: binding, saving, loading and deleting.
     */
    private final ExchangeService service;

    public ReadAttachmentsRecursively(ExchangeService service) {
        this.service = service;
    }

    /**
     * Depth 1 returns the top message's attachments plus those of its directly nested messages;
     * depth 0 returns only the top level's own attachments.
     */
    public List<OdfEmailAttachment> read(String messageId, int depth) {
        try {
            EmailMessage email = EmailMessage.bind(service, new ItemId(messageId));
            return read(email, depth);
        } catch (Exception e) {
            throw new EwsEmailClientException("Error while reading attachment recursively", e);
        }
    }

    private List<OdfEmailAttachment> read(Item item, int depth) throws Exception {
        List<OdfEmailAttachment> result = new ArrayList<>();
        // A null item, or one lacking body or attachments, yields an empty list rather than an
        // error.
        if(isValidItem(item)){
            for (Attachment att : item.getAttachments().getItems()) {
                // Each attachment is listed before its nested ones, giving depth-first order.
                result.add(EwsAttachmentConverter.toOdfAttachment(att));
                if (depth <= 0)
                    continue;
                // The instanceof check guards the FileAttachment cast done in
                // createTemporaryEmail.
                if (att.getName().endsWith(".eml") && att instanceof FileAttachment) {
                    result.addAll(readEmlAttachments(att, depth - 1));
                }
                // Inline item attachments are listed but never descended into.
                if (!att.getIsInline() && att instanceof ItemAttachment) {
                    ItemAttachment itemAttachment = loadItemAttachmentData(att);
                    result.addAll(read(itemAttachment.getItem(), depth - 1));
                }
            }
        }
        return result;
    }

    /**
     * A nested item only reaches this check after its body and attachments were loaded in
     * loadItemAttachmentData.
     */
    private boolean isValidItem(Item item) throws ServiceLocalException{
        return item != null && item.getBody() != null && item.getAttachments() != null;
    }

    private List<OdfEmailAttachment> readEmlAttachments(Attachment att, int depth) throws Exception {
        EmailMessage emailMessage = createTemporaryEmail(att);
        try {
            return read(emailMessage, depth);
        } finally {
            // Deleted only after read has finished or failed, because read works on the saved server copy.
            emailMessage.delete(DeleteMode.HardDelete);
        }
    }

    // Saves the .eml content as a message on the server so its attachments can be read, then reloads it
    private EmailMessage createTemporaryEmail(Attachment att) throws Exception {
        EmailMessage emailMessage = new EmailMessage(service);
        // The raw .eml bytes become the new message's MIME content, labelled UTF-8.
        emailMessage.setMimeContent(new MimeContent(StandardCharsets.UTF_8.toString(), ((FileAttachment) att).getContent()));
        emailMessage.save();
        // Reloading fetches the properties the server parsed from that MIME, so read sees its
        // attachments.
        emailMessage.load(new PropertySet(BasePropertySet.FirstClassProperties, ItemSchema.MimeContent));
        return emailMessage;
    }

    private ItemAttachment loadItemAttachmentData(Attachment att) {
        ItemAttachment itemAttachment = (ItemAttachment) att;
        try {
            // All three properties are loaded so the nested item passes isValidItem and its
            // attachments can be walked.
            itemAttachment.load(ItemSchema.Body);
            itemAttachment.load(ItemSchema.Attachments);
            itemAttachment.load(ItemSchema.MimeContent);
        } catch (Exception e) {
            throw new EwsEmailClientException("Error while loading item attachment", e);
        }
        return itemAttachment;
    }
}
