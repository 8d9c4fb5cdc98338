/*
 * Wraps Microsoft Graph SDK calls on one user's mailbox to list, count, update, move, delete,
 * send, forward, reply to and draft messages. Each remote call runs through the injected
 * RetryStrategy, paired with a GraphEmailClientException factory that carries the user id and a
 * message naming the operation. Listing builds one request in createMessageCollectionRequest and
 * then follows next-page links in getMessages. In the categorize and reminder paths, the read that
 * feeds a write sits inside the retried lambda, so a retry repeats both.
 */
package com.dorsadex.dw.mail.graph;

import com.microsoft.graph.http.BaseCollectionPage;
import com.microsoft.graph.models.DateTimeTimeZone;
import com.microsoft.graph.models.Event;
import com.microsoft.graph.models.FollowupFlag;
import com.microsoft.graph.models.Importance;
import com.microsoft.graph.models.MailFolder;
import com.microsoft.graph.models.Message;
import com.microsoft.graph.models.MessageCreateReplyParameterSet;
import com.microsoft.graph.models.MessageForwardParameterSet;
import com.microsoft.graph.models.MessageMoveParameterSet;
import com.microsoft.graph.models.MessageReplyParameterSet;
import com.microsoft.graph.models.Recipient;
import com.microsoft.graph.models.UserSendMailParameterSet;
import com.microsoft.graph.requests.GraphServiceClient;
import com.microsoft.graph.requests.MessageCollectionPage;
import com.microsoft.graph.requests.MessageCollectionRequest;
import com.microsoft.graph.requests.MessageCollectionRequestBuilder;
import com.microsoft.graph.requests.MessageCreateReplyRequest;
import com.dorsadex.dw.mail.FetchOptions;
import com.dorsadex.dw.mail.util.DateTimeUtils;
import com.dorsadex.dw.mail.util.RetryStrategy;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import okhttp3.Request;

import org.apache.commons.lang3.StringUtils;

public class GraphMessages {

    private final GraphServiceClient<Request> client;
    private final String userId;
    private final RetryStrategy retryStrategy;
    /**
     * Supplies the $select list applied by createMessageCollectionRequest(builder, filter,
     * options); the count and conversation queries do not use it.
     */
    private final GraphMessageProperties messageProperties = new GraphMessageProperties();

    public GraphMessages(GraphServiceClient<Request> client, String userId, RetryStrategy retryStrategy) {
        this.client = client;
        this.userId = userId;
        this.retryStrategy = retryStrategy;
    }

    public List<Message> fetchMessages(MailFolder folder, String searchFilter, FetchOptions fetchOptions) {
        // Fails before any request is built; the folder's displayName is used only in the error
        // text.
        if (folder.id == null) {
            throw new GraphEmailClientException("Folder id can't be null");
        }
        MessageCollectionRequestBuilder requestBuilder = client.users(userId).mailFolders(folder.id).messages();
        MessageCollectionRequest request = createMessageCollectionRequest(requestBuilder, searchFilter, fetchOptions);
        // The request object is built once outside the lambda, so each retry reissues the same
        // first-page request and getMessages restarts paging from scratch.
        return retryStrategy.applyTo(
                () -> getMessages(fetchOptions, request),
                GraphEmailClientException.withMessage(userId, "Error trying to read emails from folder '%s'", folder.displayName));
    }

    public List<Message> fetchMessages(String searchFilter, FetchOptions fetchOptions) {
        MessageCollectionRequestBuilder requestBuilder = client.users(userId).messages();
        MessageCollectionRequest request = createMessageCollectionRequest(requestBuilder, searchFilter, fetchOptions);
        return retryStrategy.applyTo(
                () -> getMessages(fetchOptions, request),
                GraphEmailClientException.withMessage(userId, "Error trying to read emails"));
    }

    private MessageCollectionRequest createMessageCollectionRequest(MessageCollectionRequestBuilder requestBuilder,
                                                                    String searchFilter,
                                                                    FetchOptions fetchOptions) {
        // Every list request is narrowed to the selected properties, whatever the filter and
        // options.
        MessageCollectionRequest request = requestBuilder.buildRequest()
                .select(messageProperties.getSelectProperties());
        // A null or blank filter is dropped so no empty $filter is sent.
        Optional.ofNullable(searchFilter).filter(StringUtils::isNotBlank).ifPresent(request::filter);
        // The batch size becomes $top, the page size, and getMessages also uses it as the overall
        // stop limit.
        fetchOptions.getBatchSize().ifPresent(request::top);
        fetchOptions.getOrderBy().ifPresent(request::orderBy);
        return request;
    }

    /**
     * Pages are appended whole and the limit is checked afterwards, so the list is not trimmed to
     * it. Example: batch size 50 and a first page of 50 with a next link gives 50 >= 50, so paging
     * stops after one page. Without a batch size the limit is Integer.MAX_VALUE and links are
     * followed until none is returned.
     */
    private static List<Message> getMessages(FetchOptions fetchOptions, MessageCollectionRequest request) {
        List<Message> result = new ArrayList<>();
        MessageCollectionPage collectionPage = request.get();
        while (collectionPage != null) {
            result.addAll(collectionPage.getCurrentPage());
            MessageCollectionRequestBuilder builder = collectionPage.getNextPage();
            int limit = fetchOptions.getBatchSize().orElse(Integer.MAX_VALUE);
            if (builder == null || result.size() >= limit) {
                collectionPage = null;
            } else {
                // No extra options are passed; the builder from getNextPage already points at the
                // next-page URL.
                collectionPage = builder.buildRequest(Collections.emptyList()).get();
            }
        }
        return result;
    }

    /**
     * The PATCH body has only isRead set. The method returns true whenever applyTo returns without
     * throwing.
     */
    public boolean markEmailAsRead(String id) {
        Message requestBody = new Message();
        requestBody.isRead = true;
        retryStrategy.applyTo(
                () -> client.users(userId).messages(id).buildRequest().patch(requestBody),
                GraphEmailClientException.withMessage(userId, "Error trying to mark email '%s' as read", id));
        return true;
    }

    public void markEmailAsUnread(String id) {
        Message requestBody = new Message();
        requestBody.isRead = false;
        retryStrategy.applyTo(
                () -> client.users(userId).messages(id).buildRequest().patch(requestBody),
                GraphEmailClientException.withMessage(userId, "Error trying to mark email '%s' as unread", id));
    }

    public void deleteMessage(String id) {
        retryStrategy.applyTo(
                () -> client.users(userId).messages(id).buildRequest().delete(),
                GraphEmailClientException.withMessage(userId, "Error trying to delete email '%s'", id));
    }

    /**
     * The destination is addressed by its id. The result is the message object returned by the
     * move call.
     */
    public Message moveMessage(String id, MailFolder destination) {
        return retryStrategy.applyTo(
                () -> client.users(userId).messages(id)
                        .move(MessageMoveParameterSet.newBuilder().withDestinationId(destination.id).build())
                        .buildRequest().post(),
                GraphEmailClientException.withMessage(userId, "Error trying to move email '%s' to destination '%s'", id, destination.displayName));
    }

    public void sendMessage(Message message) {
        retryStrategy.applyTo(
                () -> {
                    client.users(userId)
                            .sendMail(UserSendMailParameterSet.newBuilder().withMessage(message).build())
                            .buildRequest().post();
                },
                GraphEmailClientException.withMessage(userId, "Error trying to send email"));
    }

    public void forwardMessage(String id, List<Recipient> recipients, String comment, Importance importance) {
        // Rejected before any request, so a forward never goes out without recipients.
        if (recipients.isEmpty()) {
            throw new IllegalArgumentException("At least 1 recipient must be specified");
        }
        Message requestBody = new Message();
        // The message part of the forward carries only the importance setting; the comment and
        // recipients travel as separate parameters.
        requestBody.importance = importance;
        MessageForwardParameterSet parameters = MessageForwardParameterSet.newBuilder()
                .withToRecipients(recipients)
                .withComment(comment)
                .withMessage(requestBody)
                .build();
        // The parameter set is built once, and each retry posts the same one.
        retryStrategy.applyTo(
                () -> {
                    client.users(userId).messages(id).forward(parameters).buildRequest().post();
                },
                GraphEmailClientException.withMessage(userId, "Error trying to forward email '%s'", id));
    }

    /**
     * Posts the reply straight away, whereas createReplyDraft only creates a draft.
     */
    public void replyToMessage(String id, String replyComment) {
        MessageReplyParameterSet replyParameters = MessageReplyParameterSet.newBuilder()
                .withComment(replyComment)
                .build();
        retryStrategy.applyTo(
                () -> {
                    client.users(userId).messages(id).reply(replyParameters).buildRequest().post();
                },
                GraphEmailClientException.withMessage(userId, "Error trying to reply to email '%s'", id));
    }

    public long countMessages(String searchFilter, @Nullable MailFolder folder) {
        // Unlike the list path, searchFilter is passed to filter as is, without the blank check.
        // The count option asks for the total, and top(1) keeps the returned page to at most one
        // message.
        MessageCollectionRequest messageCollectionRequest = createMessageCollectionRequest(folder)
                .filter(searchFilter)
                .count()
                .top(1);
        return retryStrategy.applyTo(
                () -> Optional.ofNullable(messageCollectionRequest.get())
                        .map(BaseCollectionPage::getCount)
                        .orElse(0L),
                GraphEmailClientException.withMessage(userId, "Error trying to count emails"));
    }

    /**
     * Loads every message whose conversationId matches, following all pages, and sorts them by
     * receivedDateTime ascending. It returns true only when the list is non-empty and the earliest
     * message has the given internetMessageId. Example: messages received at 09:00 (id A) and
     * 10:00 (id B) give true for A and false for B.
     */
    public boolean isFirstEmailInConversation(String internetMessageId, String conversationId) {
        // single quotes are doubled so the id stays inside the OData string literal
        MessageCollectionRequest messageCollectionRequest = client.users(userId).messages().buildRequest()
                .filter(String.format("conversationId eq '%s'", StringUtils.replace(conversationId, "'", "''")));
        return retryStrategy.applyTo(
                () -> {
                    List<Message> messages = getMessages(new FetchOptions(), messageCollectionRequest);
                    messages.sort(Comparator.comparing(message -> message.receivedDateTime));
                    return !messages.isEmpty() && internetMessageId.equals(messages.get(0).internetMessageId);
                },
                GraphEmailClientException.withMessage(userId, "Error trying to check if email is first in conversation"));
    }

    /**
     * A null folder or an empty folder id falls back to the whole mailbox rather than one folder.
     */
    private MessageCollectionRequest createMessageCollectionRequest(MailFolder folder) {
        return folder == null || StringUtils.isEmpty(folder.id) ?
                client.users(userId).messages().buildRequest() :
                client.users(userId).mailFolders(folder.id).messages().buildRequest();
    }

    public void setFollowupFlag(String id, FollowupFlag flag, boolean setReminder, int reminderMinutesBeforeStart) {
        Message requestBody = new Message();
        // A null flag fails here, before any request is sent.
        requestBody.flag = Objects.requireNonNull(flag, "Flag must not be null");
        // The flag PATCH is retried on its own. A later failure while creating the reminder does
        // not undo the flag.
        retryStrategy.applyTo(
                () -> client.users(userId).messages(id).buildRequest().patch(requestBody),
                GraphEmailClientException.withMessage(userId, "Error trying to set follow-up flag for email '%s'", id));
        if (setReminder) {
            retryStrategy.applyTo(
                    () -> {
                        // The message is fetched only for its subject, and "Reminder" is used if
                        // the result is null.
                        Message message = client.users(userId).messages(id).buildRequest().get();
                        String subject = Optional.ofNullable(message).map(msg -> msg.subject).orElse("Reminder");
                        // Uses the flag's due time if set, otherwise the current instant. Start
                        // and end are equal, so the event has zero length. Example: due 17:00 with
                        // 15 minutes gives a reminder at 16:45.
                        DateTimeTimeZone eventTime = Optional.ofNullable(flag.dueDateTime)
                                .orElseGet(() -> DateTimeUtils.toDateTimeTimeZone(Instant.now()));
                        Event reminderEvent = new Event();
                        reminderEvent.subject = subject;
                        reminderEvent.isReminderOn = true;
                        reminderEvent.start = eventTime;
                        reminderEvent.end = eventTime;
                        reminderEvent.reminderMinutesBeforeStart = reminderMinutesBeforeStart;
                        client.users(userId).events().buildRequest().post(reminderEvent);
                    },
                    GraphEmailClientException.withMessage(userId, "Error trying to create reminder event for email '%s'", id));
        }
    }

    public void categorizeMessage(String id, List<String> categories, boolean keepOriginal) {
        retryStrategy.applyTo(
                () -> {
                    // The LinkedHashSet drops duplicates and keeps the first-seen order, with
                    // existing categories ahead of new ones. Example: original [Red, Blue] plus
                    // [Blue, Green] with keepOriginal gives [Red, Blue, Green]; without
                    // keepOriginal it gives [Blue, Green].
                    Set<String> requestCategories = new LinkedHashSet<>();
                    if (keepOriginal) {
                        Message message = client.users(userId).messages(id).buildRequest().get();
                        // A null message or a null categories list counts as no existing
                        // categories.
                        List<String> originalCategories = Optional.ofNullable(message)
                                .map(msg -> msg.categories)
                                .orElse(Collections.emptyList());
                        requestCategories.addAll(originalCategories);
                    }
                    requestCategories.addAll(categories);
                    Message requestBody = new Message();
                    requestBody.categories = new ArrayList<>();
                    requestBody.categories.addAll(requestCategories);
                    // The PATCH sends the full merged list, replacing the message's categories.
                    client.users(userId).messages(id).buildRequest().patch(requestBody);
                },
                GraphEmailClientException.withMessage(userId, "Error trying to categorize email '%s'", id));
    }

    public Message createMessageDraft(Message message) {
        // Posting to the user's messages collection stores the message as a draft without sending
        // it. The created message is returned.
        MessageCollectionRequest request = client.users(userId).messages().buildRequest();
        return retryStrategy.applyTo(() -> request.post(message),
                GraphEmailClientException.withMessage(userId, "Error trying to create email draft"));
    }

    public Message createReplyDraft(String id, String replyComment) {
        MessageCreateReplyParameterSet parameters = MessageCreateReplyParameterSet.newBuilder()
                .withComment(replyComment)
                .build();
        MessageCreateReplyRequest request = client.users(userId).messages(id).createReply(parameters).buildRequest();
        // The server builds the reply draft with the comment, and that draft is returned unsent.
        return retryStrategy.applyTo(request::post,
                GraphEmailClientException.withMessage(userId, "Error trying to create reply draft for email '%s'", id));
    }
}
