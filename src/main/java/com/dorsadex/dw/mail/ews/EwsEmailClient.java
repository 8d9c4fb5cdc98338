/*
 * Implements the mail client interface on Exchange Web Services by delegating to three
 * collaborators built from one configuration. EwsFolders turns EmailFolder values into folder ids,
 * EwsEmails makes the server calls, and EwsEmailConverter maps EWS messages to and from
 * OdfEmailMessage. The fetch methods share one pipeline: resolve the folder, find the items, keep
 * only email messages, load each one, optionally mark it read, then convert it. Operations on an
 * existing message need its id and throw EwsEmailClientException when it is absent.
 */
package com.dorsadex.dw.mail.ews;

import com.dorsadex.dw.mail.EmailFolder;
import com.dorsadex.dw.mail.FetchOptions;
import com.dorsadex.dw.mail.Odf2EmailClient;
import com.dorsadex.dw.mail.OdfEmailMessage;
import com.dorsadex.dw.mail.request.CategorizeMessageRequest;
import com.dorsadex.dw.mail.request.ConversationCountRequest;
import com.dorsadex.dw.mail.request.EmailMessageRequest;
import com.dorsadex.dw.mail.request.EmailSearchRequest;
import com.dorsadex.dw.mail.request.FindConversationMessagesRequest;
import com.dorsadex.dw.mail.request.FindReplyMessagesByExtendedPropertiesRequest;
import com.dorsadex.dw.mail.request.FindReplyMessagesRequest;
import com.dorsadex.dw.mail.request.FollowupFlagRequest;
import com.dorsadex.dw.mail.request.ForwardMessageRequest;
import com.dorsadex.dw.mail.request.ReplyMessageRequest;
import com.dorsadex.dw.mail.util.MessageUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.enumeration.search.LogicalOperator;
import microsoft.exchange.webservices.data.core.service.item.EmailMessage;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.core.service.schema.EmailMessageSchema;
import microsoft.exchange.webservices.data.core.service.schema.ItemSchema;
import microsoft.exchange.webservices.data.property.complex.EmailAddress;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.property.complex.Mailbox;
import microsoft.exchange.webservices.data.search.filter.SearchFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class EwsEmailClient implements Odf2EmailClient {
    /**
     * Used whenever an operation needs OdfEmailMessage.getId() and the id is absent.
     */
    private static final String MESSAGE_ID_NOT_SET_TEXT = "OdfEmailMessage id is not set";

    private final EwsEmails ewsEmails;
    private final EwsFolders ewsFolders;
    private final EwsEmailConverter emailConverter;

    public EwsEmailClient(EwsEmailClientConfiguration configuration) {
        this(configuration, LoggerFactory.getLogger(EwsEmailClient.class));
    }

    /**
     * All three collaborators share one ExchangeService. The mailbox is null when the
     * configuration names none, and one retry strategy goes to both EwsEmails and EwsFolders.
     */
    public EwsEmailClient(EwsEmailClientConfiguration configuration, Logger logger) {
        ExchangeService service = ExchangeServiceFactory.createExchangeService(configuration, logger);
        Mailbox mailbox = configuration.getMailbox().orElse(null);

        this.ewsEmails = new EwsEmails(service, configuration.getRetryStrategy(), mailbox, logger, configuration.isSkipBodyOnFailure());
        this.ewsFolders = new EwsFolders(service, configuration.getRetryStrategy(), mailbox);
        this.emailConverter = new EwsEmailConverter(service);
    }

    @Override
    public Stream<OdfEmailMessage> fetchMessages(EmailFolder folder, FetchOptions fetchOptions) {
        return fetchMessages(folder, null, fetchOptions);
    }

    @Override
    public Stream<OdfEmailMessage> fetchMessagesBySubject(EmailFolder folder, String subject, FetchOptions fetchOptions) {
        return fetchMessages(folder, new SearchFilter.IsEqualTo(ItemSchema.Subject, subject), fetchOptions);
    }

    @Override
    public Stream<OdfEmailMessage> fetchUnreadMessages(EmailFolder folder, FetchOptions fetchOptions) {
        return fetchMessages(folder, new SearchFilter.IsEqualTo(EmailMessageSchema.IsRead, false), fetchOptions);
    }

    @Override
    public Stream<OdfEmailMessage> fetchUnreadMessagesBySubject(EmailFolder folder, String subject, FetchOptions fetchOptions) {
        // An email matches only when both conditions hold: it is unread and its subject is an
        // exact match.
        return fetchMessages(folder,
                new SearchFilter.SearchFilterCollection(LogicalOperator.And,
                        new SearchFilter.IsEqualTo(EmailMessageSchema.IsRead, false),
                        new SearchFilter.IsEqualTo(ItemSchema.Subject, subject)),
                fetchOptions
        );
    }

    @Override
    public Optional<OdfEmailMessage> fetchMessageByInternetMessageId(EmailFolder folder, String internetMessageId, FetchOptions fetchOptions) {
        // The returned stream is lazy, so findFirst stops at the first matching email. At most one
        // message is loaded and, when markAsRead is set, marked read.
        return fetchMessages(folder, new SearchFilter.IsEqualTo(EmailMessageSchema.InternetMessageId, internetMessageId), fetchOptions)
                .findFirst();
    }

    /**
     * Resolves the folder, creating its path only when fetchOptions asks for it, and runs the
     * search eagerly. It returns a lazy stream in which loading, marking read and conversion
     * happen only as the caller consumes elements. A null folder yields a null folder id for
     * findItems, and fetchOptions is dereferenced, so it must not be null.
     */
    private Stream<OdfEmailMessage> fetchMessages(EmailFolder emailFolder, SearchFilter searchFilter, FetchOptions fetchOptions) {
        FolderId folderId = Optional.ofNullable(emailFolder)
                .map(folder -> ewsFolders.resolve(folder, fetchOptions.isCreatePathIfAbsent()))
                .orElse(null);
        List<Item> items = ewsEmails.findItems(folderId, searchFilter, fetchOptions);
        // Items that are not EmailMessage instances are dropped before any loading.
        return items.stream()
                .filter(EmailMessage.class::isInstance)
                .map(EmailMessage.class::cast)
                .map(this::loadEmail)
                .filter(email -> !fetchOptions.isMarkAsRead() || ewsEmails.markEmailAsRead(email))
                .map(email -> emailConverter.doForward(email, fetchOptions));
    }

    @Override
    public void removeMessage(OdfEmailMessage message) {
        // Fails with EwsEmailClientException before any server call when the message has no id.
        String messageId = message.getId().orElseThrow(() -> new EwsEmailClientException(MESSAGE_ID_NOT_SET_TEXT));
        ewsEmails.deleteMessage(messageId);
    }

    @Override
    public void sendMessage(OdfEmailMessage message) {
        // The message is converted to an EWS message first, and sending needs no id.
        ewsEmails.sendMessage(emailConverter.doBackward(message));
    }

    @Override
    public void markMessageAsRead(OdfEmailMessage message) {
        ewsEmails.markEmailAsRead(message.getId().orElseThrow(() -> new EwsEmailClientException(MESSAGE_ID_NOT_SET_TEXT)));
    }

    @Override
    public void markMessageAsUnread(OdfEmailMessage message) {
        ewsEmails.markEmailAsUnread(message.getId().orElseThrow(() -> new EwsEmailClientException(MESSAGE_ID_NOT_SET_TEXT)));
    }

    @Override
    public OdfEmailMessage moveMessage(OdfEmailMessage message, EmailFolder destination) {
        String messageId = message.getId().orElseThrow(() -> new EwsEmailClientException(MESSAGE_ID_NOT_SET_TEXT));
        // The destination path is created when missing, whereas fetches follow
        // fetchOptions.isCreatePathIfAbsent.
        FolderId folderId = ewsFolders.resolve(destination, true);
        EmailMessage movedMessage = ewsEmails.moveMessage(messageId, folderId);
        // The moved message is loaded and then converted with the one-argument doForward, so no
        // fetch options take part.
        return emailConverter.doForward(loadEmail(movedMessage));
    }

    @Override
    public void forwardMessage(ForwardMessageRequest request) {
        // Each recipient string becomes an EmailAddress with only its address set.
        List<EmailAddress> recipients = request.getRecipients().stream().map(EwsEmailClient::toEmailAddress).collect(Collectors.toList());
        ewsEmails.forwardMessage(request.getMessageId(), recipients, request.getComment());
    }

    @Override
    public void replyToMessage(ReplyMessageRequest request) {
        ewsEmails.replyToMessage(request.getMessageId(), request.getComment());
    }

    @Override
    public long conversationCount(ConversationCountRequest request) {
        // With no folder given, a null folder id is passed on. A given folder has its path created
        // if absent before messages sharing the conversation id are counted.
        FolderId folderId = request.getEmailFolder().map(folder -> ewsFolders.resolve(folder, true)).orElse(null);
        SearchFilter searchFilter = new SearchFilter.IsEqualTo(ItemSchema.ConversationId, request.getConversationId());

        return ewsEmails.countMessages(searchFilter, folderId);
    }

    @Override
    public boolean isFirstEmailInConversation(EmailMessageRequest messageRequest) {
        return ewsEmails.isFirstEmailInConversation(messageRequest.getInternetMessageId(), messageRequest.getConversationId());
    }

    @Override
    public void setFollowupFlag(FollowupFlagRequest request) {
        ewsEmails.setFollowupFlag(request.getMessageId(),
                request.getFlag(),
                request.shouldSetReminder(),
                request.getReminderMinutesBeforeStart());
    }

    @Override
    public void categorizeMessage(CategorizeMessageRequest request) {
        ewsEmails.categorizeMessage(request.getMessageId(), request.getCategories(), request.shouldKeepOriginal());
    }

    @Override
    public List<OdfEmailMessage> findReplyMessages(FindReplyMessagesRequest request) {
        EmailFolder emailFolder = request.getEmailFolder().orElse(null);
        // Candidates must be in the same conversation and received strictly after the original.
        // The received date enters the filter in its toString form.
        SearchFilter searchFilter =
                new SearchFilter.SearchFilterCollection(LogicalOperator.And,
                        new SearchFilter.IsEqualTo(ItemSchema.ConversationId, request.getConversationId()),
                        new SearchFilter.IsGreaterThan(ItemSchema.DateTimeReceived, request.getReceivedDate().toString()));
        // Ascending receive order puts the earliest reply first in the returned list.
        FetchOptions fetchOptions = new FetchOptions()
                .orderByReceivedDateAsc();
        // The original message is excluded by id, and only messages addressed to
        // request.getRecipientAddress() are kept. A fetched message without an id throws
        // IllegalStateException.
        return fetchMessages(emailFolder, searchFilter, fetchOptions)
                .filter(message -> !Objects.equals(message.getId().orElseThrow(IllegalStateException::new), request.getMessageId()))
                .filter(message -> MessageUtils.hasRecipient(message, request.getRecipientAddress()))
                .collect(Collectors.toList());
    }

    @Override
    public List<OdfEmailMessage> findReplyMessages(FindReplyMessagesByExtendedPropertiesRequest request) {
        EmailFolder emailFolder = request.getEmailFolder().orElse(null);
        // Matches only on EwsExtendedProperty.IN_REPLY_TO equalling the given internet message id.
        // No conversation, date, recipient or self-exclusion condition applies here.
        SearchFilter searchFilter = new SearchFilter.IsEqualTo(EwsExtendedProperty.IN_REPLY_TO, request.getInternetMessageId());
        FetchOptions fetchOptions = new FetchOptions().orderByReceivedDateAsc();
        return fetchMessages(emailFolder, searchFilter, fetchOptions).collect(Collectors.toList());
    }

    @Override
    public OdfEmailMessage createMessageDraft(OdfEmailMessage message) {
        // The created draft goes through loadEmail before conversion, so the result reflects what
        // EwsEmails loads for the draft rather than the input message.
        EmailMessage messageDraft = ewsEmails.createMessageDraft(emailConverter.doBackward(message));
        loadEmail(messageDraft);
        return emailConverter.doForward(messageDraft);
    }

    @Override
    public OdfEmailMessage createReplyDraft(ReplyMessageRequest request) {
        // As with message drafts, the reply draft is loaded before it is converted.
        EmailMessage replyDraft = ewsEmails.createReplyDraft(request.getMessageId(), request.getComment());
        loadEmail(replyDraft);
        return emailConverter.doForward(replyDraft);
    }

    @Override
    public List<OdfEmailMessage> searchBy(EmailSearchRequest request) {
        EmailFolder emailFolder = request.getEmailFolder().orElse(null);
        // The caller supplies the EWS filter directly; when no fetch options are given, a default
        // FetchOptions instance is used.
        SearchFilter searchFilter = request.getEwsSearchFilter();
        FetchOptions fetchOptions = request.getFetchOptions().orElseGet(FetchOptions::new);
        return fetchMessages(emailFolder, searchFilter, fetchOptions).collect(Collectors.toList());
    }

    @Override
    public List<OdfEmailMessage> findConversationMessages(FindConversationMessagesRequest request) {
        // Unlike the shared fetch pipeline, this path never marks messages read and always creates
        // a missing folder path.
        FolderId folderId = request.getEmailFolder().map(folder -> ewsFolders.resolve(folder, true)).orElse(null);
        SearchFilter searchFilter = new SearchFilter.IsEqualTo(ItemSchema.ConversationId, request.getConversationId());
        // Newest first, so when a limit applies the most recent messages are kept.
        FetchOptions fetchOptions = new FetchOptions().orderByReceivedDateDesc();
        List<Item> items = ewsEmails.findItems(folderId, searchFilter, fetchOptions);
        Set<String> uniqueIds = new HashSet<>();
        // An absent limit becomes Integer.MAX_VALUE, which is effectively no cap.
        int limit = request.getLimit().orElse(Integer.MAX_VALUE);
        return items.stream()
                .filter(EmailMessage.class::isInstance)
                .map(EmailMessage.class::cast)
                .map(this::loadEmail)
                .map(email -> emailConverter.doForward(email, fetchOptions))
                .filter(message -> !request.isRemoveDuplicates() || uniqueIds.add(message.getInternetMessageId().orElse("")))
                .limit(limit)
                .collect(Collectors.toList());
    }

    /**
     * Loads the message in place through EwsEmails and returns the same instance, so it can serve
     * as a stream map step.
     */
    private EmailMessage loadEmail(EmailMessage emailMessage) {
        ewsEmails.loadEmail(emailMessage);
        return emailMessage;
    }

    /**
     * Only the address is set on the new EmailAddress.
     */
    private static EmailAddress toEmailAddress(String address) {
        EmailAddress emailAddress = new EmailAddress();
        emailAddress.setAddress(address);
        return emailAddress;
    }
}
