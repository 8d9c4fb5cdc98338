/*
 * Stand-in for the Microsoft Graph mail API, used by tests and the example; not part of the library.
 * An HTTP server on 127.0.0.1 that keeps mailboxes in memory and answers only the Graph calls that
 * GraphEmailClient makes. Point the client at serviceRoot(); the SDK asks no token for plain http.
 */
package com.dorsadex.dw.mail.stub.graph;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import jakarta.activation.DataHandler;
import jakarta.mail.Message.RecipientType;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class GraphStandIn implements AutoCloseable {

    private static final int DEFAULT_PAGE_SIZE = 10;
    private static final String IN_REPLY_TO = "String 0x1042";
    private static final DateTimeFormatter GRAPH_LOCAL = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSS");
    private static final Pattern COMPARISON = Pattern.compile("([\\w/]+)\\s+(eq|ne|gt|ge|lt|le)\\s+(.+)");
    private static final Pattern CONTAINS = Pattern.compile("contains\\(([\\w/]+),\\s*'(.*)'\\)");
    private static final Pattern ANY = Pattern.compile("(\\w+)/any\\((\\w+):\\s*(.+)\\)");

    private final HttpServer server;
    private final Map<String, Mailbox> mailboxes = new HashMap<>();
    private long nextId = 1;
    private Instant clock = Instant.EPOCH;

    private GraphStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v1.0/users/", this::handle);
    }

    /** Starts the stand-in on a free loopback port. */
    public static GraphStandIn start() throws IOException {
        GraphStandIn standIn = new GraphStandIn();
        standIn.server.start();
        return standIn;
    }

    /** The service root to hand to the client, e.g. http://127.0.0.1:41234/v1.0 */
    public String serviceRoot() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1.0";
    }

    /** The calendar events created in a mailbox. */
    public synchronized List<JsonObject> events(String user) {
        return new ArrayList<>(mailbox(user).events);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    // ---- state ----

    private static final class Mailbox {
        final String user;
        final Map<String, JsonObject> folders = new LinkedHashMap<>();
        final Map<String, JsonObject> messages = new LinkedHashMap<>();
        final Map<String, JsonArray> attachments = new HashMap<>();
        final List<JsonObject> events = new ArrayList<>();

        Mailbox(String user) {
            this.user = user;
        }
    }

    private Mailbox mailbox(String user) {
        // Any user name in the path creates a mailbox on first use. Graph answers an error for a
        // user that does not exist.
        return mailboxes.computeIfAbsent(user.toLowerCase(), key -> {
            Mailbox mailbox = new Mailbox(user);
            // A mailbox here holds only these three top-level folders. A real mailbox also has
            // Deleted Items, Junk Email, Outbox, Archive and others, so folderId for any other
            // name throws and the request ends as a 500.
            for (String name : List.of("Inbox", "Drafts", "Sent Items")) {
                addFolder(mailbox, name, "root");
            }
            return mailbox;
        });
    }

    private JsonObject addFolder(Mailbox mailbox, String name, String parentId) {
        // Folders here carry only id, displayName and parentFolderId. Graph's mailFolder also
        // reports childFolderCount, unreadItemCount and totalItemCount.
        JsonObject folder = new JsonObject();
        folder.addProperty("id", newId("AAMkF"));
        folder.addProperty("displayName", name);
        folder.addProperty("parentFolderId", parentId);
        mailbox.folders.put(folder.get("id").getAsString(), folder);
        return folder;
    }

    private String folderId(Mailbox mailbox, String name) {
        return mailbox.folders.values().stream()
                .filter(f -> f.get("displayName").getAsString().equals(name) && "root".equals(str(f, "parentFolderId")))
                .findFirst().orElseThrow().get("id").getAsString();
    }

    private String newId(String prefix) {
        return String.format("%s%08d", prefix, nextId++);
    }

    /** Logical clock: never behind the wall clock and at least one second past the last stamp. */
    private Instant tick() {
        Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        clock = now.isAfter(clock.plusSeconds(1)) ? now : clock.plusSeconds(1);
        return clock;
    }

    /** Files a copy of a message in a folder of a mailbox, with its own id and attachment ids. */
    private JsonObject file(Mailbox mailbox, JsonObject message, JsonArray attachments, String folderName) {
        JsonObject copy = message.deepCopy();
        String id = newId("AAMkM");
        copy.addProperty("id", id);
        copy.addProperty("parentFolderId", folderId(mailbox, folderName));
        mailbox.messages.put(id, copy);
        JsonArray files = new JsonArray();
        for (JsonElement a : attachments) {
            JsonObject file = a.getAsJsonObject().deepCopy();
            file.addProperty("id", newId("AAMkA"));
            files.add(file);
        }
        mailbox.attachments.put(id, files);
        copy.addProperty("hasAttachments", files.size() > 0);
        return copy;
    }

    /** Fills in what the server sets on a new message: ids, times, defaults. */
    private JsonObject compose(Mailbox sender, JsonObject draft, String conversationId) {
        JsonObject message = draft.deepCopy();
        message.remove("attachments");
        String time = tick().toString();
        for (String field : List.of("createdDateTime", "lastModifiedDateTime", "sentDateTime", "receivedDateTime")) {
            message.addProperty(field, time);
        }
        message.addProperty("internetMessageId", "<" + newId("m") + "." + System.nanoTime() + "@graph.stand-in>");
        message.addProperty("conversationId", conversationId != null ? conversationId : newId("AAQkC"));
        if (!message.has("from") || message.get("from").isJsonNull()) {
            message.add("from", recipient(sender.user));
        }
        message.add("sender", message.get("from"));
        for (String list : List.of("toRecipients", "ccRecipients", "bccRecipients", "replyTo", "categories")) {
            if (!message.has(list) || message.get(list).isJsonNull()) {
                message.add(list, new JsonArray());
            }
        }
        if (!message.has("body")) {
            message.add("body", body("text", ""));
        }
        message.add("uniqueBody", message.get("body"));
        message.addProperty("importance", message.has("importance") ? str(message, "importance") : "normal");
        JsonObject flag = new JsonObject();
        flag.addProperty("flagStatus", "notFlagged");
        message.add("flag", flag);
        message.addProperty("isDraft", false);
        return message;
    }

    /** Keeps one copy in the sender's Sent Items and delivers one to each to, cc and bcc recipient. */
    private void send(Mailbox sender, JsonObject message, JsonArray attachments) {
        message.addProperty("isRead", true);
        file(sender, message, attachments, "Sent Items");
        JsonObject delivered = message.deepCopy();
        delivered.add("bccRecipients", new JsonArray());
        delivered.addProperty("isRead", false);
        Set<String> recipients = new LinkedHashSet<>();
        for (String list : List.of("toRecipients", "ccRecipients", "bccRecipients")) {
            message.getAsJsonArray(list).forEach(r -> recipients.add(address(r).toLowerCase()));
        }
        recipients.forEach(r -> file(mailbox(r), delivered, attachments, "Inbox"));
    }

    private JsonObject respondTo(Mailbox mailbox, JsonObject original, String comment) {
        JsonObject reply = new JsonObject();
        reply.addProperty("subject", "RE: " + str(original, "subject"));
        JsonArray to = original.getAsJsonArray("replyTo");
        reply.add("toRecipients", to != null && to.size() > 0 ? to.deepCopy() : array(original.get("from")));
        reply.add("body", quote(original, comment));
        JsonObject inReplyTo = new JsonObject();
        inReplyTo.addProperty("id", IN_REPLY_TO);
        inReplyTo.addProperty("value", str(original, "internetMessageId"));
        reply.add("singleValueExtendedProperties", array(inReplyTo));
        return compose(mailbox, reply, str(original, "conversationId"));
    }

    private static JsonObject quote(JsonObject original, String comment) {
        JsonObject body = original.getAsJsonObject("body");
        String type = str(body, "contentType");
        String separator = "html".equals(type) ? "<hr>" : "\n-----\n";
        return body(type, (comment == null ? "" : comment) + separator + str(body, "content"));
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            Response response;
            try {
                synchronized (this) {
                    response = route(exchange);
                }
            } catch (RuntimeException e) {
                GraphError error = e instanceof GraphError ? (GraphError) e
                        : new GraphError(500, "ErrorInternalServerError", e.toString());
                response = error.toResponse();
            }
            if (response.body == null) {
                exchange.sendResponseHeaders(response.status, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", response.contentType);
            exchange.sendResponseHeaders(response.status, response.body.length);
            exchange.getResponseBody().write(response.body);
        }
    }

    private Response route(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        List<String> path = new ArrayList<>();
        for (String segment : exchange.getRequestURI().getRawPath().substring("/v1.0/users/".length()).split("/")) {
            path.add(URLDecoder.decode(segment, StandardCharsets.UTF_8));
        }
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject json = body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        Mailbox mailbox = mailbox(path.get(0));
        // users/{u}/{collection}[/{id}[/{action}]]; the SDK names actions "microsoft.graph.move" and so on
        List<String> shape = new ArrayList<>();
        for (int i = 1; i < path.size(); i++) {
            shape.add(i == 2 ? "{id}" : path.get(i).replaceFirst("^microsoft\\.graph\\.", ""));
        }
        String route = method + " " + String.join("/", shape);
        String id = path.size() > 2 ? path.get(2) : null;
        switch (route) {
            case "GET mailFolders":
                return page(exchange, query, children(mailbox, "root"));
            case "GET mailFolders/{id}/childFolders":
                return page(exchange, query, children(mailbox, folder(mailbox, id).get("id").getAsString()));
            case "POST mailFolders/{id}/childFolders":
                folder(mailbox, id);
                return new Response(201, addFolder(mailbox, str(json, "displayName"), id));
            case "GET mailFolders/{id}/messages":
                folder(mailbox, id);
                return page(exchange, query, mailbox.messages.values().stream()
                        .filter(m -> id.equals(str(m, "parentFolderId"))).collect(Collectors.toList()));
            case "GET messages":
                return page(exchange, query, new ArrayList<>(mailbox.messages.values()));
            case "POST messages": {
                JsonObject draft = compose(mailbox, json, null);
                draft.addProperty("isDraft", true);
                return new Response(201, select(file(mailbox, draft, attachmentsOf(json), "Drafts"), null));
            }
            case "GET messages/{id}":
                return new Response(200, select(message(mailbox, id), query.get("$select")));
            case "PATCH messages/{id}": {
                JsonObject message = message(mailbox, id);
                // Only isRead, categories and flag are applied, and any other field in the request
                // body is silently ignored. Graph also updates subject, body, recipients and other
                // properties, some of them only while the message is a draft.
                for (String field : List.of("isRead", "categories", "flag")) {
                    if (json.has(field)) {
                        message.add(field, field.equals("flag") ? flag(json.getAsJsonObject(field)) : json.get(field));
                    }
                }
                message.addProperty("lastModifiedDateTime", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
                return new Response(200, select(message, null));
            }
            case "DELETE messages/{id}":
                message(mailbox, id);
                mailbox.messages.remove(id);
                mailbox.attachments.remove(id);
                return new Response(204, null);
            case "POST messages/{id}/move": {
                JsonObject message = message(mailbox, id);
                folder(mailbox, str(json, "destinationId"));
                JsonArray files = mailbox.attachments.remove(id);
                mailbox.messages.remove(id);
                JsonObject moved = message.deepCopy();
                moved.addProperty("id", newId("AAMkM"));
                moved.addProperty("parentFolderId", str(json, "destinationId"));
                mailbox.messages.put(moved.get("id").getAsString(), moved);
                mailbox.attachments.put(moved.get("id").getAsString(), files);
                return new Response(201, select(moved, null));
            }
            case "POST messages/{id}/forward": {
                JsonObject original = message(mailbox, id);
                JsonObject forward = json.has("message") ? json.getAsJsonObject("message") : new JsonObject();
                forward.addProperty("subject", "FW: " + str(original, "subject"));
                forward.add("toRecipients", json.get("toRecipients"));
                forward.add("body", quote(original, str(json, "comment")));
                send(mailbox, compose(mailbox, forward, str(original, "conversationId")), mailbox.attachments.get(id));
                return new Response(202, null);
            }
            case "POST messages/{id}/reply":
                send(mailbox, respondTo(mailbox, message(mailbox, id), str(json, "comment")), new JsonArray());
                return new Response(202, null);
            case "POST messages/{id}/createReply": {
                JsonObject draft = respondTo(mailbox, message(mailbox, id), str(json, "comment"));
                draft.addProperty("isDraft", true);
                return new Response(201, select(file(mailbox, draft, new JsonArray(), "Drafts"), null));
            }
            case "GET messages/{id}/attachments": {
                message(mailbox, id);
                JsonObject result = new JsonObject();
                result.add("value", mailbox.attachments.get(id));
                return new Response(200, result);
            }
            case "GET messages/{id}/$value":
                return new Response(200, mime(message(mailbox, id), mailbox.attachments.get(id)), "message/rfc822");
            case "POST sendMail": {
                JsonObject message = json.getAsJsonObject("message");
                // A copy is always filed in Sent Items, because any saveToSentItems value in the
                // request is ignored. Graph keeps no copy when saveToSentItems is false.
                send(mailbox, compose(mailbox, message, null), attachmentsOf(message));
                return new Response(202, null);
            }
            case "POST events":
                json.addProperty("id", newId("AAMkE"));
                // The event is stored exactly as posted, with only an id added. Graph fills in
                // server-set properties such as creation times and sends invitations to the
                // attendees.
                mailbox.events.add(json);
                return new Response(201, json);
            default:
                throw new GraphError(400, "BadRequest", "Not answered by the stand-in: " + method + " " + path);
        }
    }

    private JsonObject message(Mailbox mailbox, String id) {
        JsonObject message = mailbox.messages.get(id);
        if (message == null) {
            throw new GraphError(404, "ErrorItemNotFound", "The specified object was not found in the store.");
        }
        return message;
    }

    private JsonObject folder(Mailbox mailbox, String id) {
        JsonObject folder = mailbox.folders.get(id);
        if (folder == null) {
            throw new GraphError(404, "ErrorItemNotFound", "The specified folder was not found in the store.");
        }
        return folder;
    }

    private List<JsonObject> children(Mailbox mailbox, String parentId) {
        return mailbox.folders.values().stream()
                .filter(f -> parentId.equals(str(f, "parentFolderId"))).collect(Collectors.toList());
    }

    /** File attachments of a posted message; each must be a file attachment of at most 3 MB. */
    private static JsonArray attachmentsOf(JsonObject message) {
        JsonArray result = new JsonArray();
        if (message.has("attachments") && message.get("attachments").isJsonArray()) {
            for (JsonElement element : message.getAsJsonArray("attachments")) {
                JsonObject attachment = element.getAsJsonObject().deepCopy();
                String type = str(attachment, "@odata.type");
                if (type == null || !type.replace("#", "").equalsIgnoreCase("microsoft.graph.fileAttachment")) {
                    throw new GraphError(400, "ErrorInvalidRequest", "Only file attachments are answered: " + type);
                }
                int size = Base64.getDecoder().decode(str(attachment, "contentBytes")).length;
                if (size > 3 * 1024 * 1024) {
                    throw new GraphError(413, "ErrorRequestEntityTooLarge", "Attachment over 3 MB");
                }
                attachment.addProperty("@odata.type", "#microsoft.graph.fileAttachment");
                attachment.addProperty("size", size);
                result.add(attachment);
            }
        }
        return result;
    }

    /** A flag as Graph answers it: date-times in UTC, without offset, with seven fraction digits. */
    private static JsonObject flag(JsonObject flag) {
        JsonObject result = flag.deepCopy();
        for (String field : List.of("startDateTime", "dueDateTime", "completedDateTime")) {
            if (flag.has(field) && flag.get(field).isJsonObject()) {
                JsonObject value = flag.getAsJsonObject(field);
                String text = str(value, "dateTime");
                String zone = str(value, "timeZone");
                Instant instant = text.endsWith("Z") || text.matches(".*[+-]\\d\\d:\\d\\d$")
                        ? OffsetDateTime.parse(text).toInstant()
                        : LocalDateTime.parse(text).atZone(ZoneId.of(zone == null ? "UTC" : zone)).toInstant();
                JsonObject utc = new JsonObject();
                utc.addProperty("dateTime", GRAPH_LOCAL.format(instant.atOffset(ZoneOffset.UTC)));
                utc.addProperty("timeZone", "UTC");
                result.add(field, utc);
            }
        }
        return result;
    }

    private static byte[] mime(JsonObject message, JsonArray attachments) {
        try {
            MimeMessage mime = new MimeMessage(Session.getInstance(new Properties()));
            mime.setFrom(new InternetAddress(address(message.get("from"))));
            for (String list : List.of("toRecipients", "ccRecipients")) {
                for (JsonElement r : message.getAsJsonArray(list)) {
                    mime.addRecipient(list.startsWith("to") ? RecipientType.TO : RecipientType.CC,
                            new InternetAddress(address(r)));
                }
            }
            mime.setSubject(str(message, "subject"), "UTF-8");
            mime.setSentDate(Date.from(Instant.parse(str(message, "sentDateTime"))));
            JsonObject body = message.getAsJsonObject("body");
            MimeBodyPart text = new MimeBodyPart();
            text.setText(str(body, "content"), "UTF-8", "html".equals(str(body, "contentType")) ? "html" : "plain");
            MimeMultipart multipart = new MimeMultipart();
            multipart.addBodyPart(text);
            for (JsonElement element : attachments) {
                JsonObject attachment = element.getAsJsonObject();
                MimeBodyPart part = new MimeBodyPart();
                part.setDataHandler(new DataHandler(new ByteArrayDataSource(
                        Base64.getDecoder().decode(str(attachment, "contentBytes")), str(attachment, "contentType"))));
                part.setFileName(str(attachment, "name"));
                multipart.addBodyPart(part);
            }
            mime.setContent(multipart);
            mime.saveChanges();
            mime.setHeader("Message-ID", str(message, "internetMessageId"));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            mime.writeTo(out);
            return out.toByteArray();
        } catch (Exception e) {
            throw new GraphError(500, "ErrorInternalServerError", e.toString());
        }
    }

    // ---- OData query: $filter, $orderby, $select, $top, $count and next links ----

    private Response page(HttpExchange exchange, Map<String, String> query, List<JsonObject> items) {
        List<JsonObject> matching = items.stream().filter(filter(query.get("$filter"))).collect(Collectors.toList());
        String orderBy = query.get("$orderby");
        if (orderBy != null) {
            String[] parts = orderBy.trim().split("\\s+");
            Comparator<JsonObject> order = Comparator.comparing(m -> str(m, parts[0]));
            matching.sort(parts.length > 1 && parts[1].equals("desc") ? order.reversed() : order);
        }
        int skip = Integer.parseInt(query.getOrDefault("$skip", "0"));
        int top = Integer.parseInt(query.getOrDefault("$top", String.valueOf(DEFAULT_PAGE_SIZE)));
        JsonArray value = new JsonArray();
        matching.stream().skip(skip).limit(top).forEach(m -> value.add(select(m, query.get("$select"))));
        JsonObject result = new JsonObject();
        if ("true".equals(query.get("$count"))) {
            result.addProperty("@odata.count", matching.size());
        }
        result.add("value", value);
        if (skip + top < matching.size()) {
            String rest = exchange.getRequestURI().getRawQuery().replaceAll("(^|&)(%24|\\$)skip=\\d+", "");
            result.addProperty("@odata.nextLink", "http://127.0.0.1:" + server.getAddress().getPort()
                    + exchange.getRequestURI().getRawPath() + "?" + rest + "&%24skip=" + (skip + top));
        }
        return new Response(200, result);
    }

    private static JsonObject select(JsonObject item, String select) {
        if (select == null) {
            // like Graph, navigation properties come only with $expand, which the client never asks for
            JsonObject all = item.deepCopy();
            all.remove("singleValueExtendedProperties");
            return all;
        }
        JsonObject result = new JsonObject();
        result.add("id", item.get("id"));
        for (String field : select.split(",")) {
            if (item.has(field.trim())) {
                result.add(field.trim(), item.get(field.trim()));
            }
        }
        return result;
    }

    private static Predicate<JsonObject> filter(String filter) {
        return filter == null ? m -> true : m -> matches(filter.trim(), m, null, null);
    }

    /** Evaluates the filter forms the client builds, joined by "and"; "var" names an any() lambda element. */
    private static boolean matches(String filter, JsonObject item, String var, JsonObject element) {
        List<String> clauses = splitAnd(filter);
        if (clauses.size() > 1) {
            return clauses.stream().allMatch(clause -> matches(clause, item, var, element));
        }
        Matcher m;
        if ((m = ANY.matcher(filter)).matches()) {
            JsonElement list = item.get(m.group(1));
            String lambda = m.group(2);
            String inner = m.group(3);
            List<JsonElement> elements = new ArrayList<>();
            if (list != null && list.isJsonArray()) {
                list.getAsJsonArray().forEach(elements::add);
            }
            return elements.stream().anyMatch(e -> matches(inner, item, lambda, e.getAsJsonObject()));
        }
        if ((m = CONTAINS.matcher(filter)).matches()) {
            JsonElement value = resolve(m.group(1), item, var, element);
            return value != null && value.isJsonPrimitive()
                    && value.getAsString().toLowerCase().contains(literal("'" + m.group(2) + "'").toLowerCase());
        }
        if ((m = COMPARISON.matcher(filter)).matches()) {
            return compare(resolve(m.group(1), item, var, element), m.group(2), m.group(3).trim());
        }
        throw new GraphError(400, "BadRequest", "Filter form not answered by the stand-in: " + filter);
    }

    private static boolean compare(JsonElement field, String op, String literal) {
        int order;
        if (literal.startsWith("'")) {
            String left = field == null || field.isJsonNull() ? null : field.getAsString();
            String right = literal(literal);
            if (op.equals("eq") || op.equals("ne")) {
                return right.equalsIgnoreCase(left) == op.equals("eq");
            }
            if (left == null) {
                return false;
            }
            order = left.compareToIgnoreCase(right);
        } else if (literal.equals("true") || literal.equals("false") || literal.equals("null")) {
            JsonElement right = literal.equals("null") ? JsonNull.INSTANCE : new JsonPrimitive(Boolean.valueOf(literal));
            JsonElement left = field == null ? JsonNull.INSTANCE : field;
            return left.equals(right) == op.equals("eq");
        } else {
            if (field == null || field.isJsonNull()) {
                return false;
            }
            order = OffsetDateTime.parse(field.getAsString()).toInstant()
                    .compareTo(OffsetDateTime.parse(literal.toUpperCase()).toInstant());
        }
        switch (op) {
            case "eq": return order == 0;
            case "ne": return order != 0;
            case "gt": return order > 0;
            case "ge": return order >= 0;
            case "lt": return order < 0;
            default: return order <= 0;
        }
    }

    private static JsonElement resolve(String path, JsonObject item, String var, JsonObject element) {
        String[] segments = path.split("/");
        JsonElement current = item;
        int start = 0;
        if (var != null && segments[0].equals(var)) {
            current = element;
            start = 1;
        }
        for (int i = start; i < segments.length && current != null && current.isJsonObject(); i++) {
            current = current.getAsJsonObject().get(segments[i]);
        }
        return current;
    }

    /** Splits at " and " outside quotes and parentheses. */
    private static List<String> splitAnd(String filter) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        int from = 0;
        boolean quoted = false;
        for (int i = 0; i < filter.length(); i++) {
            char c = filter.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            } else if (!quoted && depth == 0 && filter.regionMatches(true, i, " and ", 0, 5)) {
                parts.add(filter.substring(from, i).trim());
                from = i + 5;
            }
        }
        parts.add(filter.substring(from).trim());
        return parts;
    }

    private static String literal(String quoted) {
        return quoted.substring(1, quoted.length() - 1).replace("''", "'");
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    // ---- JSON helpers ----

    private static String str(JsonObject object, String field) {
        JsonElement value = object.get(field);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static String address(JsonElement recipient) {
        return str(recipient.getAsJsonObject().getAsJsonObject("emailAddress"), "address");
    }

    private static JsonObject recipient(String address) {
        JsonObject email = new JsonObject();
        email.addProperty("address", address);
        JsonObject recipient = new JsonObject();
        recipient.add("emailAddress", email);
        return recipient;
    }

    private static JsonObject body(String type, String content) {
        JsonObject body = new JsonObject();
        body.addProperty("contentType", type);
        body.addProperty("content", content);
        return body;
    }

    private static JsonArray array(JsonElement element) {
        JsonArray array = new JsonArray();
        array.add(element.deepCopy());
        return array;
    }

    private static final class Response {
        final int status;
        final byte[] body;
        final String contentType;

        Response(int status, JsonObject body) {
            this(status, body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8),
                    "application/json; charset=utf-8");
        }

        Response(int status, byte[] body, String contentType) {
            this.status = status;
            this.body = body;
            this.contentType = contentType;
        }
    }

    private static final class GraphError extends RuntimeException {
        final int status;
        final String code;

        GraphError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }

        Response toResponse() {
            JsonObject error = new JsonObject();
            error.addProperty("code", code);
            error.addProperty("message", getMessage());
            // The error body holds only code and message. Graph error responses also carry an
            // innerError object with the request id and date.
            JsonObject wrapper = new JsonObject();
            wrapper.add("error", error);
            return new Response(status, wrapper);
        }
    }
}
