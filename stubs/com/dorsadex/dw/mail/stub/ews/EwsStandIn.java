// Stand-in for an Exchange Web Services (EWS) server, used by tests and the example; not part of the library.
package com.dorsadex.dw.mail.stub.ews;

import com.dorsadex.dw.mail.stub.ews.EwsStore.Address;
import com.dorsadex.dw.mail.stub.ews.EwsStore.Attachment;
import com.dorsadex.dw.mail.stub.ews.EwsStore.Box;
import com.dorsadex.dw.mail.stub.ews.EwsStore.Folder;
import com.dorsadex.dw.mail.stub.ews.EwsStore.Item;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * A small EWS server on loopback: answers the SOAP that ews-java-api 2.0 sends for the EWS client
 * (FindFolder, CreateFolder, FindItem, GetItem, UpdateItem, DeleteItem, MoveItem, CreateItem with
 * messages, replies and forwards, CreateAttachment, SendItem, GetAttachment) from mailboxes kept in
 * memory. Anything else is answered with HTTP 500.
 */
public final class EwsStandIn implements AutoCloseable {
    static final String S = "http://schemas.xmlsoap.org/soap/envelope/";
    static final String M = "http://schemas.microsoft.com/exchange/services/2006/messages";
    static final String T = "http://schemas.microsoft.com/exchange/services/2006/types";
    static final String IN_REPLY_TO_KEY = "tag:" + 0x1042;
    static final Map<String, String> IN_REPLY_TO_ATTRS = Map.of("PropertyTag", "0x1042", "PropertyType", "String");

    private final EwsStore store = new EwsStore();
    private final HttpServer server;
    private final Predicate<String> issuedToken;
    private final Set<String> unreadableAttachments = new HashSet<>();

    private EwsStandIn(Predicate<String> issuedToken) throws Exception {
        this.issuedToken = issuedToken;
        // Answers go out at once instead of waiting for the client's delayed acknowledgement.
        System.setProperty("sun.net.httpserver.nodelay", "true");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/EWS/Exchange.asmx", this::handle);
        server.start();
    }

    /** Accepts basic auth only. */
    public static EwsStandIn start() throws Exception {
        return new EwsStandIn(token -> false);
    }

    /** Accepts basic auth, and bearer tokens that issuedToken accepts (the sign-in stand-in's isIssued). */
    public static EwsStandIn start(Predicate<String> issuedToken) throws Exception {
        return new EwsStandIn(issuedToken);
    }

    /** The URL to give to withHost. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/EWS/Exchange.asmx";
    }

    /** From now on GetAttachment fails with a server error for attachments of this name. */
    public void failAttachment(String name) {
        unreadableAttachments.add(name);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** One request: who is calling, and what it asks. */
    private final class Call {
        final String authorization;
        final Element soapHeader;
        final Document out;
        Box caller;

        Call(String authorization, Element soapHeader, Document out) {
            this.authorization = authorization;
            this.soapHeader = soapHeader;
            this.out = out;
        }
    }

    /**
     * The one place that decides who a request acts for. Returns the mailbox address, or null when
     * the request is to be refused with 401. Any Basic credentials are accepted, and a Bearer token
     * only when the sign-in stand-in issued it. The mailbox is the one named inside a FolderId or
     * DistinguishedFolderId when given, else the ExchangeImpersonation SmtpAddress, else the Basic
     * user; a token names no user, so it needs the impersonation header.
     */
    String mailboxFor(String authorization, Element soapHeader, String folderMailbox) {
        String user = null;
        if (authorization != null && authorization.regionMatches(true, 0, "Bearer ", 0, 7)) {
            if (!issuedToken.test(authorization.substring(7).trim())) {
                return null;
            }
        } else if (authorization != null && authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
            user = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
            user = user.substring(0, user.contains(":") ? user.indexOf(':') : user.length());
            user = user.substring(user.lastIndexOf('\\') + 1);
        } else {
            return null;
        }
        // A mailbox named in a folder id wins here without any permission check; Exchange refuses
        // access to another user's mailbox unless the caller has rights to it.
        if (folderMailbox != null) {
            return folderMailbox;
        }
        Element impersonation = soapHeader == null ? null : kid(soapHeader, "ExchangeImpersonation");
        String smtp = impersonation == null ? null : deepText(impersonation, "SmtpAddress");
        return smtp != null ? smtp : user;
    }

    private void handle(HttpExchange exchange) {
        try (exchange) {
            byte[] request = exchange.getRequestBody().readAllBytes();
            int status = 200;
            byte[] response;
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                Element envelope = factory.newDocumentBuilder()
                        .parse(new java.io.ByteArrayInputStream(request)).getDocumentElement();
                Document out = factory.newDocumentBuilder().newDocument();
                Call call = new Call(exchange.getRequestHeaders().getFirst("Authorization"), kid(envelope, "Header"), out);
                String address = mailboxFor(call.authorization, call.soapHeader, null);
                if (address == null) {
                    exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"EWS stand-in\"");
                    exchange.sendResponseHeaders(401, -1);
                    return;
                }
                Element operation = kids(kid(envelope, "Body")).get(0);
                synchronized (store) {
                    call.caller = store.box(address);
                    response = serialize(answer(call, operation));
                }
            } catch (Exception e) {
                // Any failure outside a single item's processing becomes HTTP 500 with the
                // exception text as plain text; Exchange answers such failures with a SOAP Fault
                // in XML.
                status = 500;
                response = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().add("Content-Type", status == 200 ? "text/xml; charset=utf-8" : "text/plain");
            exchange.sendResponseHeaders(status, response.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(response);
            }
        } catch (Exception ignored) {
            // the client sees a broken connection
        }
    }

    private Document answer(Call call, Element operation) throws Exception {
        Document out = call.out;
        String op = operation.getLocalName();
        Element envelope = out.createElementNS(S, "s:Envelope");
        envelope.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:m", M);
        envelope.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:t", T);
        out.appendChild(envelope);
        Element version = add(add(envelope, "s:Header"), "t:ServerVersionInfo");
        version.setAttribute("MajorVersion", "14");
        version.setAttribute("MinorVersion", "2");
        version.setAttribute("MajorBuildNumber", "0");
        version.setAttribute("MinorBuildNumber", "0");
        // The version is fixed whatever RequestServerVersion the client sends; a real server
        // reports its own version and build numbers.
        version.setAttribute("Version", "Exchange2010_SP2");
        Element messages = add(add(add(envelope, "s:Body"), "m:" + op + "Response"), "m:ResponseMessages");
        List<Element> targets = switch (op) {
            case "FindFolder", "FindItem" -> kids(kid(operation, "ParentFolderIds"));
            case "GetItem", "UpdateItem", "DeleteItem", "MoveItem", "SendItem" ->
                    kids(kid(operation, op.equals("UpdateItem") ? "ItemChanges" : "ItemIds"));
            case "CreateFolder" -> kids(kid(operation, "Folders"));
            case "CreateItem" -> kids(kid(operation, "Items"));
            case "CreateAttachment" -> kids(kid(operation, "Attachments"));
            case "GetAttachment" -> kids(kid(operation, "AttachmentIds"));
            default -> throw new IllegalArgumentException("Operation not answered by the stand-in: " + op);
        };
        for (Element target : targets) {
            Element message = add(messages, "m:" + op + "ResponseMessage");
            message.setAttribute("ResponseClass", "Success");
            add(message, "m:ResponseCode", "NoError");
            try {
                answerOne(call, op, operation, target, message);
            } catch (EwsError e) {
                while (message.getFirstChild() != null) {
                    message.removeChild(message.getFirstChild());
                }
                message.setAttribute("ResponseClass", "Error");
                add(message, "m:MessageText", e.getMessage());
                add(message, "m:ResponseCode", e.code);
                add(message, "m:DescriptiveLinkKey", "0");
            }
        }
        return out;
    }

    private void answerOne(Call call, String op, Element operation, Element target, Element message) throws Exception {
        switch (op) {
            case "FindFolder" -> findFolder(call, operation, folder(call, target), message);
            case "CreateFolder" -> {
                // Unlike Exchange, a second folder of the same name is allowed, so that case can be tested.
                Folder parent = folder(call, kids(kid(operation, "ParentFolderId")).get(0));
                Folder created = store.newFolder(parent.box, parent, deepText(target, "DisplayName"));
                add(add(message, "m:Folders"), "t:Folder").appendChild(folderId(call.out, "t:FolderId", created));
            }
            case "FindItem" -> findItem(operation, folder(call, target), message);
            case "GetItem" -> writeItem(add(message, "m:Items"), item(target), Shape.of(kid(operation, "ItemShape")), false);
            case "UpdateItem" -> {
                Item item = item(kid(target, "ItemId"));
                for (Element update : kids(kid(target, "Updates"))) {
                    if (update.getLocalName().equals("DeleteItemField")) {
                        clear(item, kids(update).get(0));
                    } else {
                        apply(item, kids(update).get(1));
                    }
                }
                item.version++;
                writeItemId(add(message, "m:Items"), item);
                add(add(message, "m:ConflictResults"), "t:Count", "0");
            }
            // The item is simply dropped whatever DeleteType asks; Exchange moves it to Deleted
            // Items for MoveToDeletedItems and keeps it recoverable for SoftDelete.
            case "DeleteItem" -> store.remove(item(target));
            case "MoveItem" -> {
                Item item = item(target);
                store.remove(item);
                writeItemId(add(message, "m:Items"), store.put(item, folder(call, kids(kid(operation, "ToFolderId")).get(0))));
            }
            case "CreateItem" -> createItem(call, operation, target, message);
            case "CreateAttachment" -> {
                Item item = item(kid(operation, "ParentItemId"));
                Attachment attachment = readAttachment(target);
                item.attachments.add(attachment);
                store.index(item);
                item.version++;
                Element id = add(add(add(message, "m:Attachments"), "t:" + target.getLocalName()), "t:AttachmentId");
                id.setAttribute("Id", attachment.id);
                id.setAttribute("RootItemId", item.id);
                id.setAttribute("RootItemChangeKey", item.changeKey());
            }
            case "SendItem" -> {
                Item item = item(target);
                Element saveTo = kid(operation, "SavedItemFolderId");
                Folder folder = saveTo == null ? null : folder(call, kids(saveTo).get(0));
                store.remove(item);
                store.send(item, folder != null ? folder.box : item.folder.box, folder);
            }
            case "GetAttachment" -> {
                Attachment attachment = store.attachments.get(target.getAttribute("Id"));
                if (attachment == null) {
                    throw new EwsError("ErrorItemNotFound", "The attachment was not found.");
                }
                if (unreadableAttachments.contains(attachment.name)) {
                    throw new EwsError("ErrorInternalServerError", "The attachment could not be read.");
                }
                writeAttachment(add(message, "m:Attachments"), attachment, true);
            }
            default -> throw new IllegalStateException(op);
        }
    }

    // ---- folders

    private Folder folder(Call call, Element id) {
        Folder folder;
        if (id.getLocalName().equals("DistinguishedFolderId")) {
            String named = kid(id, "Mailbox") == null ? null : deepText(kid(id, "Mailbox"), "EmailAddress");
            folder = store.box(mailboxFor(call.authorization, call.soapHeader, named)).wellKnown.get(id.getAttribute("Id"));
        } else {
            folder = store.folders.get(id.getAttribute("Id"));
        }
        if (folder == null) {
            throw new EwsError("ErrorFolderNotFound", "The specified folder could not be found in the store.");
        }
        return folder;
    }

    private void findFolder(Call call, Element operation, Folder parent, Element message) {
        boolean deep = "Deep".equals(operation.getAttribute("Traversal"));
        Element restriction = kid(operation, "Restriction");
        List<Folder> found = new ArrayList<>();
        collect(parent, deep, found);
        found.removeIf(f -> restriction != null && !matches(kids(restriction).get(0), f.name, null));
        Element root = add(message, "m:RootFolder");
        root.setAttribute("TotalItemsInView", String.valueOf(found.size()));
        // All matching folders come back at once and any paging in the request view is ignored,
        // whereas Exchange applies the view's offset and maximum.
        root.setAttribute("IncludesLastItemInRange", "true");
        Element folders = add(root, "t:Folders");
        for (Folder f : found) {
            Element folder = add(folders, "t:Folder");
            folder.appendChild(folderId(call.out, "t:FolderId", f));
            folder.appendChild(folderId(call.out, "t:ParentFolderId", f.parent));
            add(folder, "t:FolderClass", "IPF.Note");
            add(folder, "t:DisplayName", f.name);
            add(folder, "t:TotalCount", String.valueOf(store.items.values().stream().filter(i -> i.folder == f).count()));
            add(folder, "t:ChildFolderCount", String.valueOf(f.children.size()));
            add(folder, "t:UnreadCount", String.valueOf(store.items.values().stream().filter(i -> i.folder == f && !i.read).count()));
        }
    }

    private static void collect(Folder parent, boolean deep, List<Folder> found) {
        for (Folder child : parent.children) {
            found.add(child);
            if (deep) {
                collect(child, true, found);
            }
        }
    }

    private static Element folderId(Document out, String name, Folder folder) {
        Element id = out.createElementNS(T, name);
        id.setAttribute("Id", folder.id);
        // Every folder reports the same ChangeKey, whereas Exchange issues a new change key
        // whenever the folder changes.
        id.setAttribute("ChangeKey", "CKF");
        return id;
    }

    // ---- items

    private Item item(Element id) {
        // Items are found by id across every mailbox, with no check that the caller may open them;
        // Exchange enforces mailbox permissions.
        Item item = store.items.get(id.getAttribute("Id"));
        if (item == null) {
            throw new EwsError("ErrorItemNotFound", "The specified object was not found in the store.");
        }
        return item;
    }

    private void findItem(Element operation, Folder folder, Element message) throws Exception {
        Element restriction = kid(operation, "Restriction");
        Element page = kid(operation, "IndexedPageItemView");
        Element order = kid(operation, "SortOrder");
        Stream<Item> stream = store.items.values().stream().filter(i -> i.folder == folder)
                .filter(i -> restriction == null || matches(kids(restriction).get(0), null, i));
        if (order != null) {
            Element fieldOrder = kids(order).get(0);
            Comparator<Item> byField = Comparator.comparing(i -> (Comparable) value(kids(fieldOrder).get(0), null, i),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            stream = stream.sorted("Descending".equals(fieldOrder.getAttribute("Order")) ? byField.reversed() : byField);
        }
        List<Item> found = stream.collect(Collectors.toList());
        // The offset always counts from the start of the list because BasePoint is not read,
        // unlike Exchange, which counts from the end when BasePoint is End.
        int offset = page == null ? 0 : Integer.parseInt(page.getAttribute("Offset").isEmpty() ? "0" : page.getAttribute("Offset"));
        long max = page == null ? Long.MAX_VALUE : Long.parseLong(page.getAttribute("MaxEntriesReturned"));
        List<Item> shown = found.stream().skip(offset).limit(max).collect(Collectors.toList());
        Element root = add(message, "m:RootFolder");
        root.setAttribute("IndexedPagingOffset", String.valueOf(offset + shown.size()));
        root.setAttribute("TotalItemsInView", String.valueOf(found.size()));
        root.setAttribute("IncludesLastItemInRange", String.valueOf(offset + shown.size() >= found.size()));
        Element items = add(root, "t:Items");
        Shape shape = Shape.of(kid(operation, "ItemShape"));
        for (Item item : shown) {
            writeItem(items, item, shape, true);
        }
    }

    private void createItem(Call call, Element operation, Element target, Element message) throws Exception {
        String disposition = operation.getAttribute("MessageDisposition");
        Element saved = kid(operation, "SavedItemFolderId");
        Folder folder = saved == null ? null : folder(call, kids(saved).get(0));
        Item item = switch (target.getLocalName()) {
            case "Message" -> {
                Element mime = kid(target, "MimeContent");
                Item created = mime == null ? new Item() : store.fromMime(Base64.getMimeDecoder().decode(mime.getTextContent()));
                apply(created, target);
                yield created;
            }
            case "ReplyToItem", "ReplyAllToItem", "ForwardItem" -> respond(target, item(kid(target, "ReferenceItemId")));
            default -> throw new EwsError("ErrorInvalidRequest", "Not answered by the stand-in: " + target.getLocalName());
        };
        Element items = add(message, "m:Items");
        if ("SaveOnly".equals(disposition) || disposition.isEmpty()) {
            Folder into = folder != null ? folder : call.caller.wellKnown.get("drafts");
            Instant now = store.tick();
            item.created = now;
            item.received = now;
            item.sent = item.sent != null ? item.sent : now;
            store.stamp(item, into.box);
            writeItemId(items, store.put(item, into));
        } else {
            Box sender = folder != null ? folder.box : call.caller;
            store.send(item, sender, "SendOnly".equals(disposition) ? null
                    : folder != null ? folder : sender.wellKnown.get("sentitems"));
        }
    }

    /** A reply or forward: same conversation, the comment on top of the quoted original. */
    private Item respond(Element request, Item original) {
        boolean forward = request.getLocalName().equals("ForwardItem");
        Item response = new Item();
        if (forward) {
            response = store.copy(original);
            response.to = mailboxes(kid(request, "ToRecipients"));
            response.cc = mailboxes(kid(request, "CcRecipients"));
            response.bcc = mailboxes(kid(request, "BccRecipients"));
            response.categories = new ArrayList<>();
            response.extended = new LinkedHashMap<>();
            response.read = false;
            response.sent = null;
        } else {
            response.to = new ArrayList<>(original.replyTo.isEmpty() ? List.of(original.from) : original.replyTo);
            if (request.getLocalName().equals("ReplyAllToItem")) {
                response.cc = Stream.concat(original.to.stream(), original.cc.stream())
                        .filter(a -> !a.address.equalsIgnoreCase(original.folder.box.address)).collect(Collectors.toList());
            }
            response.extended.put(IN_REPLY_TO_KEY, new Object[]{IN_REPLY_TO_ATTRS, original.internetMessageId});
        }
        response.from = new Address(null, original.folder.box.address);
        response.subject = (forward ? "FW: " : "RE: ") + original.subject;
        response.conversationId = original.conversationId;
        response.internetMessageId = null;
        Element comment = kid(request, "NewBodyContent");
        String text = comment == null ? "" : comment.getTextContent();
        boolean html = "HTML".equalsIgnoreCase(original.bodyType);
        if (html && comment != null && !"HTML".equalsIgnoreCase(comment.getAttribute("BodyType"))) {
            text = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        }
        // The quoted header holds only From and Subject; Exchange also writes Sent and To lines,
        // and Cc when present, above the quoted body.
        String header = "From: " + original.from.address + (html ? "<br>" : "\n") + "Subject: " + original.subject;
        response.bodyType = original.bodyType;
        response.uniqueBody = text;
        response.body = html ? text + "<hr>" + header + "<br><br>" + original.body
                : text + "\n\n-----Original Message-----\n" + header + "\n\n" + original.body;
        return response;
    }

    /** Sets the properties given in an item element (CreateItem, SetItemField, AppendToItemField). */
    private static void apply(Item item, Element message) {
        for (Element p : kids(message)) {
            String text = p.getTextContent();
            switch (p.getLocalName()) {
                case "Subject" -> item.subject = text;
                case "Body" -> {
                    item.body = text;
                    item.bodyType = p.getAttribute("BodyType");
                    item.uniqueBody = null;
                }
                case "ToRecipients" -> item.to = mailboxes(p);
                case "CcRecipients" -> item.cc = mailboxes(p);
                case "BccRecipients" -> item.bcc = mailboxes(p);
                case "ReplyTo" -> item.replyTo = mailboxes(p);
                case "From" -> item.from = mailboxes(p).get(0);
                case "IsRead" -> item.read = Boolean.parseBoolean(text);
                case "Importance" -> item.importance = text;
                case "Categories" -> item.categories = kids(p).stream().map(Node::getTextContent).collect(Collectors.toList());
                case "ReminderIsSet" -> item.reminderSet = Boolean.parseBoolean(text);
                case "ReminderDueBy" -> item.reminderDueBy = instant(text);
                case "ReminderMinutesBeforeStart" -> item.reminderMinutes = Integer.parseInt(text);
                case "ExtendedProperty" -> {
                    Element uri = kid(p, "ExtendedFieldURI");
                    item.extended.put(extendedKey(uri), new Object[]{attributes(uri), kid(p, "Value").getTextContent()});
                }
                default -> {
                    // MimeContent is read before; other properties are not kept by the stand-in
                }
            }
        }
    }

    private static void clear(Item item, Element path) {
        if (path.getLocalName().equals("ExtendedFieldURI")) {
            item.extended.remove(extendedKey(path));
            return;
        }
        switch (path.getAttribute("FieldURI")) {
            case "item:Categories" -> item.categories = new ArrayList<>();
            case "item:ReminderDueBy" -> item.reminderDueBy = null;
            case "message:ReplyTo" -> item.replyTo = new ArrayList<>();
            default -> throw new EwsError("ErrorInvalidPropertyDelete", "Not deletable in the stand-in: " + path.getAttribute("FieldURI"));
        }
    }

    private static List<Address> mailboxes(Element list) {
        List<Address> result = new ArrayList<>();
        if (list != null) {
            for (Element mailbox : kids(list)) {
                result.add(new Address(deepText(mailbox, "Name"), deepText(mailbox, "EmailAddress")));
            }
        }
        return result;
    }

    private static Attachment readAttachment(Element element) {
        Attachment attachment = new Attachment();
        attachment.name = deepText(element, "Name");
        attachment.contentType = deepText(element, "ContentType");
        attachment.contentId = deepText(element, "ContentId");
        attachment.inline = Boolean.parseBoolean(deepText(element, "IsInline"));
        Element content = kid(element, "Content");
        attachment.content = content == null ? new byte[0] : Base64.getMimeDecoder().decode(content.getTextContent());
        Element message = kid(element, "Message");
        if (message != null) {
            attachment.item = new Item();
            apply(attachment.item, message);
            attachment.contentType = "message/rfc822";
        }
        return attachment;
    }

    // ---- restrictions

    private static boolean matches(Element restriction, String folderName, Item item) {
        switch (restriction.getLocalName()) {
            case "And":
                return kids(restriction).stream().allMatch(r -> matches(r, folderName, item));
            case "IsEqualTo":
            case "IsGreaterThan": {
                Object value = value(kids(restriction).get(0), folderName, item);
                Element constant = kid(kid(restriction, "FieldURIOrConstant"), "Constant");
                if (value == null || constant == null) {
                    return false;
                }
                int c = compare(value, constant.getAttribute("Value"));
                return restriction.getLocalName().equals("IsEqualTo") ? c == 0 : c > 0;
            }
            case "Contains": {
                Object value = value(kids(restriction).get(0), folderName, item);
                String constant = kid(restriction, "Constant").getAttribute("Value");
                boolean ignoreCase = restriction.getAttribute("ContainmentComparison").contains("IgnoreCase");
                String v = ignoreCase ? String.valueOf(value).toLowerCase(Locale.ROOT) : String.valueOf(value);
                String x = ignoreCase ? constant.toLowerCase(Locale.ROOT) : constant;
                return value != null && switch (restriction.getAttribute("ContainmentMode")) {
                    case "FullString" -> v.equals(x);
                    case "Prefixed" -> v.startsWith(x);
                    default -> v.contains(x);
                };
            }
            default:
                throw new EwsError("ErrorUnsupportedQueryFilter", "Restriction not answered by the stand-in: " + restriction.getLocalName());
        }
    }

    private static Object value(Element path, String folderName, Item item) {
        if (path.getLocalName().equals("ExtendedFieldURI")) {
            Object[] value = item.extended.get(extendedKey(path));
            return value == null ? null : value[1];
        }
        return switch (path.getAttribute("FieldURI")) {
            case "folder:DisplayName" -> folderName;
            case "item:Subject" -> item.subject;
            case "item:Body" -> item.body;
            case "message:IsRead" -> item.read;
            case "message:InternetMessageId" -> item.internetMessageId;
            case "item:ConversationId" -> item.conversationId;
            case "item:DateTimeReceived" -> item.received;
            default -> throw new EwsError("ErrorUnsupportedPathForQuery", "Not searchable in the stand-in: " + path.getAttribute("FieldURI"));
        };
    }

    private static int compare(Object value, String constant) {
        if (value instanceof Instant) {
            return ((Instant) value).compareTo(instant(constant));
        }
        if (value instanceof Boolean) {
            return Boolean.compare((Boolean) value, Boolean.parseBoolean(constant));
        }
        return String.valueOf(value).compareToIgnoreCase(constant);
    }

    private static Instant instant(String text) {
        try {
            return ZonedDateTime.parse(text).toInstant();
        } catch (Exception e) {
            return LocalDateTime.parse(text).toInstant(ZoneOffset.UTC);
        }
    }

    private static String extendedKey(Element uri) {
        String tag = uri.getAttribute("PropertyTag");
        if (!tag.isEmpty()) {
            return "tag:" + Integer.decode(tag);
        }
        String set = uri.getAttribute("DistinguishedPropertySetId") + uri.getAttribute("PropertySetId").toLowerCase(Locale.ROOT);
        return "set:" + set + ":" + uri.getAttribute("PropertyId") + uri.getAttribute("PropertyName");
    }

    private static Map<String, String> attributes(Element element) {
        Map<String, String> result = new LinkedHashMap<>();
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            result.put(attributes.item(i).getLocalName(), attributes.item(i).getNodeValue());
        }
        return result;
    }

    // ---- writing items

    /** What GetItem and FindItem are asked to return. */
    private record Shape(boolean all, Set<String> fields, List<String> extended) {
        static Shape of(Element itemShape) {
            Set<String> fields = new HashSet<>();
            List<String> extended = new ArrayList<>();
            Element additional = itemShape == null ? null : kid(itemShape, "AdditionalProperties");
            for (Element p : additional == null ? List.<Element>of() : kids(additional)) {
                if (p.getLocalName().equals("ExtendedFieldURI")) {
                    extended.add(extendedKey(p));
                } else {
                    fields.add(p.getAttribute("FieldURI"));
                }
            }
            String base = itemShape == null ? "AllProperties" : deepText(itemShape, "BaseShape");
            // Any base shape other than IdOnly, Default included, returns all first-class
            // properties; Exchange returns a smaller set for Default.
            return new Shape(!"IdOnly".equals(base), fields, extended);
        }

        boolean wants(String field, boolean firstClass) {
            return (all && firstClass) || fields.contains(field);
        }
    }

    private static void writeItemId(Element parent, Item item) {
        addItemId(add(parent, "t:Message"), item);
    }

    private static void addItemId(Element message, Item item) {
        Element id = add(message, "t:ItemId");
        id.setAttribute("Id", item.id);
        id.setAttribute("ChangeKey", item.changeKey());
    }

    private void writeItem(Element parent, Item item, Shape shape, boolean summary) throws Exception {
        Element m = add(parent, "t:Message");
        if (item.id != null) {
            addItemId(m, item);
        }
        if (item.folder != null && shape.wants("item:ParentFolderId", true)) {
            m.appendChild(folderId(parent.getOwnerDocument(), "t:ParentFolderId", item.folder));
        }
        field(m, shape, "item:ItemClass", true, "IPM.Note");
        if (!summary && shape.wants("item:MimeContent", false)) {
            add(m, "t:MimeContent", Base64.getEncoder().encodeToString(store.toMime(item))).setAttribute("CharacterSet", "UTF-8");
        }
        field(m, shape, "item:Subject", true, item.subject);
        // Sensitivity, IsSubmitted, IsFromMe, IsResend and the receipt-request flags below are
        // fixed values. Exchange reports each item's own state instead, for example IsFromMe true
        // for mail the mailbox owner sent.
        field(m, shape, "item:Sensitivity", true, "Normal");
        if (!summary && shape.wants("item:Body", true)) {
            add(m, "t:Body", item.body).setAttribute("BodyType", item.bodyType);
        }
        if (!summary && shape.wants("item:Attachments", true) && !item.attachments.isEmpty()) {
            Element attachments = add(m, "t:Attachments");
            for (Attachment attachment : item.attachments) {
                writeAttachment(attachments, attachment, false);
            }
        }
        field(m, shape, "item:DateTimeReceived", true, item.received);
        // Size is the body's character count; Exchange reports the whole item's size in bytes,
        // headers and attachments included.
        field(m, shape, "item:Size", true, item.body.length());
        if (shape.wants("item:Categories", true)) {
            Element categories = add(m, "t:Categories");
            item.categories.forEach(c -> add(categories, "t:String", c));
        }
        field(m, shape, "item:Importance", true, item.importance);
        field(m, shape, "item:IsSubmitted", true, false);
        field(m, shape, "item:IsDraft", true, item.draft);
        field(m, shape, "item:IsFromMe", true, false);
        field(m, shape, "item:IsResend", true, false);
        field(m, shape, "item:IsUnmodified", true, !item.draft);
        field(m, shape, "item:DateTimeSent", true, item.sent);
        field(m, shape, "item:DateTimeCreated", true, item.created);
        field(m, shape, "item:ReminderDueBy", true, item.reminderDueBy);
        field(m, shape, "item:ReminderIsSet", true, item.reminderSet);
        field(m, shape, "item:ReminderMinutesBeforeStart", true, item.reminderMinutes);
        field(m, shape, "item:DisplayCc", true, display(item.cc));
        field(m, shape, "item:DisplayTo", true, display(item.to));
        field(m, shape, "item:HasAttachments", true, !item.attachments.isEmpty());
        for (String key : shape.extended) {
            Object[] value = item.extended.get(key);
            if (value != null) {
                Element property = add(m, "t:ExtendedProperty");
                Element uri = add(property, "t:ExtendedFieldURI");
                ((Map<String, String>) value[0]).forEach(uri::setAttribute);
                add(property, "t:Value", (String) value[1]);
            }
        }
        if (item.conversationId != null && shape.wants("item:ConversationId", true)) {
            add(m, "t:ConversationId").setAttribute("Id", item.conversationId);
        }
        if (!summary && shape.wants("item:UniqueBody", false)) {
            add(m, "t:UniqueBody", item.uniqueBody()).setAttribute("BodyType", item.bodyType);
        }
        if (item.from != null && shape.wants("message:Sender", true)) {
            writeMailbox(add(m, "t:Sender"), item.from);
        }
        writeMailboxes(m, shape, "message:ToRecipients", item.to);
        writeMailboxes(m, shape, "message:CcRecipients", item.cc);
        writeMailboxes(m, shape, "message:BccRecipients", item.bcc);
        field(m, shape, "message:IsReadReceiptRequested", true, false);
        field(m, shape, "message:IsDeliveryReceiptRequested", true, false);
        field(m, shape, "message:ConversationTopic", true, item.subject.replaceFirst("^(?i)((RE|FW): )+", ""));
        if (item.from != null && shape.wants("message:From", true)) {
            writeMailbox(add(m, "t:From"), item.from);
        }
        field(m, shape, "message:InternetMessageId", true, item.internetMessageId);
        field(m, shape, "message:IsRead", true, item.read);
        writeMailboxes(m, shape, "message:ReplyTo", item.replyTo);
    }

    private static void field(Element m, Shape shape, String field, boolean firstClass, Object value) {
        if (value != null && shape.wants(field, firstClass)) {
            add(m, "t:" + field.substring(field.indexOf(':') + 1), value instanceof Instant ? value.toString() : String.valueOf(value));
        }
    }

    private static String display(List<Address> list) {
        return list.stream().map(a -> a.name != null ? a.name : a.address).collect(Collectors.joining("; "));
    }

    private static void writeMailboxes(Element m, Shape shape, String field, List<Address> list) {
        if (!list.isEmpty() && shape.wants(field, true)) {
            Element parent = add(m, "t:" + field.substring(field.indexOf(':') + 1));
            list.forEach(a -> writeMailbox(parent, a));
        }
    }

    private static void writeMailbox(Element parent, Address address) {
        Element mailbox = add(parent, "t:Mailbox");
        add(mailbox, "t:Name", address.name != null ? address.name : address.address);
        add(mailbox, "t:EmailAddress", address.address);
        add(mailbox, "t:RoutingType", "SMTP");
        // Every address comes back as a one-off SMTP mailbox; Exchange reports Mailbox and the
        // stored display name for users it knows.
        add(mailbox, "t:MailboxType", "OneOff");
    }

    private void writeAttachment(Element parent, Attachment attachment, boolean content) throws Exception {
        Element a = add(parent, attachment.item != null ? "t:ItemAttachment" : "t:FileAttachment");
        add(a, "t:AttachmentId").setAttribute("Id", attachment.id);
        add(a, "t:Name", attachment.name);
        if (attachment.contentType != null) {
            add(a, "t:ContentType", attachment.contentType);
        }
        if (attachment.contentId != null) {
            add(a, "t:ContentId", attachment.contentId);
        }
        add(a, "t:Size", String.valueOf(attachment.content == null ? 0 : attachment.content.length));
        add(a, "t:IsInline", String.valueOf(attachment.inline));
        if (content && attachment.item != null) {
            Shape all = new Shape(true, Set.of("item:MimeContent"), List.of());
            writeItem(a, attachment.item, all, false);
        } else if (content) {
            add(a, "t:Content", Base64.getEncoder().encodeToString(attachment.content));
        }
    }

    // ---- XML

    private static final class EwsError extends RuntimeException {
        final String code;

        EwsError(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    static List<Element> kids(Element parent) {
        List<Element> result = new ArrayList<>();
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                result.add((Element) n);
            }
        }
        return result;
    }

    static Element kid(Element parent, String localName) {
        return kids(parent).stream().filter(e -> localName.equals(e.getLocalName())).findFirst().orElse(null);
    }

    /** Text of the first descendant with this local name, or null. */
    static String deepText(Element parent, String localName) {
        Node n = parent.getElementsByTagNameNS("*", localName).item(0);
        return n == null ? null : n.getTextContent();
    }

    private static Element add(Node parent, String name) {
        Document doc = parent instanceof Document ? (Document) parent : parent.getOwnerDocument();
        String ns = name.startsWith("m:") ? M : name.startsWith("t:") ? T : S;
        Element element = doc.createElementNS(ns, name);
        parent.appendChild(element);
        return element;
    }

    private static Element add(Node parent, String name, String text) {
        Element element = add(parent, name);
        element.setTextContent(text);
        return element;
    }

    private static byte[] serialize(Document doc) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
        return out.toByteArray();
    }
}
