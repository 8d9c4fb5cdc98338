// Stand-in for an Exchange mailbox store, used by tests and the example through EwsStandIn; not part of the library.
package com.dorsadex.dw.mail.stub.ews;

import jakarta.mail.BodyPart;
import jakarta.mail.Message;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/** Mailboxes, folders, items and attachments kept in memory; one mailbox for any address that appears. */
final class EwsStore {
    /**
     * Only the Inbox, Drafts and Sent Items well-known folders, plus msgfolderroot, exist in this
     * stub. An Exchange mailbox also has Deleted Items, Junk Email, Outbox, Calendar and other
     * distinguished folders, but a lookup of any of those in wellKnown gives null here.
     */
    static final String[] WELL_KNOWN = {"inbox", "Inbox", "drafts", "Drafts", "sentitems", "Sent Items"};

    final Map<String, Box> boxes = new LinkedHashMap<>();
    final Map<String, Folder> folders = new LinkedHashMap<>();
    final Map<String, Item> items = new LinkedHashMap<>();
    final Map<String, Attachment> attachments = new LinkedHashMap<>();
    private final AtomicLong ids = new AtomicLong();
    private Instant clock = Instant.now().truncatedTo(ChronoUnit.SECONDS).minusSeconds(1);

    static final class Box {
        String address;
        Folder root;
        final Map<String, Folder> wellKnown = new LinkedHashMap<>();
    }

    static final class Folder {
        String id;
        String name;
        Folder parent;
        Box box;
        final List<Folder> children = new ArrayList<>();
    }

    static final class Address {
        final String name;
        final String address;

        Address(String name, String address) {
            this.name = name;
            this.address = address;
        }
    }

    static final class Item {
        String id;
        int version;
        Folder folder;
        String subject = "";
        String bodyType = "Text";
        String body = "";
        String uniqueBody;
        Address from;
        List<Address> to = new ArrayList<>();
        List<Address> cc = new ArrayList<>();
        List<Address> bcc = new ArrayList<>();
        List<Address> replyTo = new ArrayList<>();
        boolean read;
        boolean draft = true;
        String importance = "Normal";
        List<String> categories = new ArrayList<>();
        String internetMessageId;
        String conversationId;
        Instant created;
        Instant sent;
        Instant received;
        boolean reminderSet;
        Instant reminderDueBy;
        int reminderMinutes = 15;
        /** Key from ExtendedFieldURI attributes to [attributes, value]. */
        Map<String, Object[]> extended = new LinkedHashMap<>();
        List<Attachment> attachments = new ArrayList<>();

        String changeKey() {
            // Change keys here are just "CK" plus the version counter. Exchange change keys are
            // opaque strings that a client must not take apart.
            return "CK" + version;
        }

        String uniqueBody() {
            return uniqueBody != null ? uniqueBody : body;
        }
    }

    static final class Attachment {
        String id;
        String name = "";
        String contentType;
        boolean inline;
        String contentId;
        byte[] content;
        Item item;
        Item owner;
    }

    synchronized Box box(String address) {
        String key = address.toLowerCase(Locale.ROOT);
        Box box = boxes.get(key);
        // Any address, known or not, gets a fresh mailbox here. Exchange answers an error for a
        // mailbox that does not exist.
        if (box == null) {
            box = new Box();
            box.address = address;
            box.root = newFolder(box, null, "Top of Information Store");
            box.wellKnown.put("msgfolderroot", box.root);
            for (int i = 0; i < WELL_KNOWN.length; i += 2) {
                box.wellKnown.put(WELL_KNOWN[i], newFolder(box, box.root, WELL_KNOWN[i + 1]));
            }
            boxes.put(key, box);
        }
        return box;
    }

    Folder newFolder(Box box, Folder parent, String name) {
        Folder folder = new Folder();
        folder.id = newId("F");
        folder.name = name;
        folder.parent = parent;
        folder.box = box;
        if (parent != null) {
            parent.children.add(folder);
        }
        folders.put(folder.id, folder);
        return folder;
    }

    String newId(String kind) {
        return "AAMk" + kind + Long.toString(ids.incrementAndGet(), 36) + UUID.randomUUID().toString().substring(0, 8);
    }

    /** Logical clock: strictly increasing, at least a second apart, never behind the wall clock. */
    synchronized Instant tick() {
        Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        clock = now.isAfter(clock.plusSeconds(1)) ? now : clock.plusSeconds(1);
        return clock;
    }

    /** Puts a new or copied item into a folder and indexes it and its attachments. */
    Item put(Item item, Folder folder) {
        item.id = newId("I");
        item.version++;
        item.folder = folder;
        items.put(item.id, item);
        index(item);
        return item;
    }

    void index(Item item) {
        for (Attachment attachment : item.attachments) {
            if (attachment.id == null) {
                attachment.id = newId("A");
            }
            attachment.owner = item;
            attachments.put(attachment.id, attachment);
            if (attachment.item != null) {
                index(attachment.item);
            }
        }
    }

    void remove(Item item) {
        items.remove(item.id);
        item.attachments.forEach(a -> attachments.remove(a.id));
    }

    Item copy(Item source) {
        Item copy = new Item();
        copy.subject = source.subject;
        copy.bodyType = source.bodyType;
        copy.body = source.body;
        copy.uniqueBody = source.uniqueBody;
        copy.from = source.from;
        copy.to = new ArrayList<>(source.to);
        copy.cc = new ArrayList<>(source.cc);
        copy.bcc = new ArrayList<>(source.bcc);
        copy.replyTo = new ArrayList<>(source.replyTo);
        copy.read = source.read;
        copy.draft = source.draft;
        copy.importance = source.importance;
        copy.categories = new ArrayList<>(source.categories);
        copy.internetMessageId = source.internetMessageId;
        copy.conversationId = source.conversationId;
        copy.created = source.created;
        copy.sent = source.sent;
        copy.received = source.received;
        copy.reminderSet = source.reminderSet;
        copy.reminderDueBy = source.reminderDueBy;
        copy.reminderMinutes = source.reminderMinutes;
        copy.extended = new LinkedHashMap<>(source.extended);
        for (Attachment attachment : source.attachments) {
            Attachment a = new Attachment();
            a.name = attachment.name;
            a.contentType = attachment.contentType;
            a.inline = attachment.inline;
            a.contentId = attachment.contentId;
            a.content = attachment.content;
            a.item = attachment.item == null ? null : copy(attachment.item);
            copy.attachments.add(a);
        }
        return copy;
    }

    /** What the server sets on a new message when it is not given: sender, internet message id, conversation. */
    void stamp(Item message, Box owner) {
        if (message.from == null) {
            message.from = new Address(null, owner.address);
        }
        if (message.internetMessageId == null) {
            message.internetMessageId = "<" + UUID.randomUUID() + "@ews.stand-in>";
        }
        if (message.conversationId == null) {
            message.conversationId = newId("C");
        }
    }

    /**
     * Sends: a copy goes to the Inbox of each to, cc and bcc recipient, one copy to the sender's
     * folder (Sent Items unless given), each received at the next tick of the clock.
     */
    synchronized void send(Item message, Box sender, Folder saveTo) {
        stamp(message, sender);
        message.sent = tick();
        message.draft = false;
        if (message.created == null) {
            message.created = message.sent;
        }
        Map<String, Address> recipients = new LinkedHashMap<>();
        for (List<Address> list : List.of(message.to, message.cc, message.bcc)) {
            list.forEach(a -> recipients.putIfAbsent(a.address.toLowerCase(Locale.ROOT), a));
        }
        if (saveTo != null) {
            Item own = copy(message);
            own.read = true;
            own.received = message.sent;
            put(own, saveTo);
        }
        for (Address recipient : recipients.values()) {
            Item copy = copy(message);
            copy.bcc = new ArrayList<>();
            copy.read = false;
            copy.received = tick();
            put(copy, box(recipient.address).wellKnown.get("inbox"));
        }
    }

    /** Message as MIME (the MimeContent property). */
    byte[] toMime(Item item) throws Exception {
        MimeMessage mime = toMimeMessage(item);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        mime.writeTo(out);
        return out.toByteArray();
    }

    private MimeMessage toMimeMessage(Item item) throws Exception {
        MimeMessage mime = new MimeMessage(Session.getInstance(new Properties()));
        if (item.from != null) {
            mime.setFrom(new InternetAddress(item.from.address, item.from.name));
        }
        setRecipients(mime, Message.RecipientType.TO, item.to);
        setRecipients(mime, Message.RecipientType.CC, item.cc);
        setRecipients(mime, Message.RecipientType.BCC, item.bcc);
        mime.setSubject(item.subject, "UTF-8");
        if (item.sent != null) {
            mime.setSentDate(Date.from(item.sent));
        }
        String subtype = "HTML".equalsIgnoreCase(item.bodyType) ? "html" : "plain";
        if (item.attachments.isEmpty()) {
            mime.setText(item.body, "UTF-8", subtype);
        } else {
            MimeMultipart multipart = new MimeMultipart();
            MimeBodyPart text = new MimeBodyPart();
            text.setText(item.body, "UTF-8", subtype);
            multipart.addBodyPart(text);
            for (Attachment attachment : item.attachments) {
                MimeBodyPart part = new MimeBodyPart();
                if (attachment.item != null) {
                    part.setContent(toMimeMessage(attachment.item), "message/rfc822");
                } else {
                    String type = attachment.contentType != null ? attachment.contentType : "application/octet-stream";
                    part.setDataHandler(new jakarta.activation.DataHandler(new ByteArrayDataSource(attachment.content, type)));
                    part.setFileName(attachment.name);
                    part.setDisposition(attachment.inline ? Part.INLINE : Part.ATTACHMENT);
                    if (attachment.contentId != null) {
                        part.setContentID("<" + attachment.contentId + ">");
                    }
                }
                multipart.addBodyPart(part);
            }
            mime.setContent(multipart);
        }
        mime.saveChanges();
        if (item.internetMessageId != null) {
            mime.setHeader("Message-ID", item.internetMessageId);
        }
        Object[] inReplyTo = item.extended.get(EwsStandIn.IN_REPLY_TO_KEY);
        if (inReplyTo != null) {
            mime.setHeader("In-Reply-To", (String) inReplyTo[1]);
        }
        return mime;
    }

    private static void setRecipients(MimeMessage mime, Message.RecipientType type, List<Address> list) throws Exception {
        for (Address a : list) {
            mime.addRecipient(type, new InternetAddress(a.address, a.name));
        }
    }

    /** A message made from MIME (CreateItem with MimeContent, and message/rfc822 parts). */
    Item fromMime(byte[] bytes) throws Exception {
        return fromMime(new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(bytes)));
    }

    private Item fromMime(MimeMessage mime) throws Exception {
        Item item = new Item();
        item.subject = mime.getSubject() != null ? mime.getSubject() : "";
        if (mime.getFrom() != null && mime.getFrom().length > 0) {
            item.from = toAddress(mime.getFrom()[0]);
        }
        item.to = addresses(mime.getRecipients(Message.RecipientType.TO));
        item.cc = addresses(mime.getRecipients(Message.RecipientType.CC));
        item.bcc = addresses(mime.getRecipients(Message.RecipientType.BCC));
        item.internetMessageId = mime.getMessageID();
        if (mime.getSentDate() != null) {
            item.sent = mime.getSentDate().toInstant();
        }
        String inReplyTo = mime.getHeader("In-Reply-To", null);
        if (inReplyTo != null) {
            item.extended.put(EwsStandIn.IN_REPLY_TO_KEY, new Object[]{EwsStandIn.IN_REPLY_TO_ATTRS, inReplyTo});
            items.values().stream().filter(i -> inReplyTo.equals(i.internetMessageId)).findFirst()
                    .ifPresent(original -> item.conversationId = original.conversationId);
        }
        readPart(mime, item);
        return item;
    }

    private void readPart(Part part, Item item) throws Exception {
        if (part.getFileName() != null) {
            Attachment attachment = new Attachment();
            attachment.name = part.getFileName();
            attachment.contentType = part.getContentType().split(";")[0].trim();
            attachment.inline = Part.INLINE.equalsIgnoreCase(part.getDisposition());
            try (InputStream in = part.getInputStream()) {
                attachment.content = in.readAllBytes();
            }
            item.attachments.add(attachment);
        } else if (part.isMimeType("message/rfc822") && part.getContent() instanceof MimeMessage) {
            Attachment attachment = new Attachment();
            attachment.item = fromMime((MimeMessage) part.getContent());
            attachment.name = attachment.item.subject;
            attachment.contentType = "message/rfc822";
            item.attachments.add(attachment);
        } else if (part.isMimeType("multipart/*")) {
            Multipart multipart = (Multipart) part.getContent();
            for (int i = 0; i < multipart.getCount(); i++) {
                BodyPart bodyPart = multipart.getBodyPart(i);
                readPart(bodyPart, item);
            }
        } else if (part.isMimeType("text/html") || (part.isMimeType("text/plain") && !"HTML".equals(item.bodyType))) {
            item.body = String.valueOf(part.getContent());
            item.bodyType = part.isMimeType("text/html") ? "HTML" : "Text";
        }
    }

    private static List<Address> addresses(jakarta.mail.Address[] list) {
        List<Address> result = new ArrayList<>();
        if (list != null) {
            for (jakarta.mail.Address a : list) {
                result.add(toAddress(a));
            }
        }
        return result;
    }

    private static Address toAddress(jakarta.mail.Address address) {
        InternetAddress a = (InternetAddress) address;
        return new Address(a.getPersonal(), a.getAddress());
    }
}
