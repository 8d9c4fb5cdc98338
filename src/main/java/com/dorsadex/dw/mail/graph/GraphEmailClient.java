/*
 * Implements the mail client interface over Microsoft Graph for one mailbox user. The constructor
 * builds a client-secret credential, a token provider and a Graph service client aimed at the
 * configured service root. It shares that client with GraphMessageConverter, GraphMessages and
 * GraphFolders; GraphFolders is reached only through MailFolderResolver. Public methods resolve a
 * target folder where one is given and build OData filter strings with quote-escaped values. They
 * then delegate the call to GraphMessages and convert the returned Graph messages to
 * OdfEmailMessage. Operations on an existing message need its id and throw
 * GraphEmailClientException when it is absent.
 */
package com.dorsadex.dw.mail.graph;

import com.azure.identity.ClientSecretCredential;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.microsoft.graph.authentication.TokenCredentialAuthProvider;
import com.microsoft.graph.logger.DefaultLogger;
import com.microsoft.graph.logger.LoggerLevel;
import com.microsoft.graph.models.EmailAddress;
import com.microsoft.graph.models.FollowupFlag;
import com.microsoft.graph.models.Importance;
import com.microsoft.graph.models.MailFolder;
import com.microsoft.graph.models.Message;
import com.microsoft.graph.models.Recipient;
import com.microsoft.graph.requests.GraphServiceClient;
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
import com.dorsadex.dw.mail.util.RetryStrategy;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import okhttp3.Request;

/**
 * Email client implementation based on Microsoft Graph library
 */
public class GraphEmailClient implements Odf2EmailClient {
    /**
     * Shared text for every id check that runs before a message-level request.
     */
    private static final String ODF_MESSAGE_ID_IS_NULL = "OdfEmailMessage id is not set";

    /**
     * Mailbox user that GraphMessages, GraphFolders and the converter all address.
     */
    private final String userId;
    private final GraphMessageConverter messageConverter;
    private final GraphMessages graphMessages;
    private final MailFolderResolver mailFolderResolver;

    /**
     * Constructs a client using {@link GraphEmailClientConfiguration}.
     * Under the hood initiate Graph service client using configuration parameters.
     *
     * @param configuration client configuration
     */
    public GraphEmailClient(GraphEmailClientConfiguration configuration) {
        ClientSecretCredential clientSecretCredential = new ClientSecretCredentialBuilder()
                .clientId(configuration.getClientId())
                .clientSecret(configuration.getClientSecret())
                .tenantId(configuration.getTenantId())
                .build();

        // The configured endpoint is the only entry in the scope list, so every token is requested
        // for that one scope.
        TokenCredentialAuthProvider tokenCredentialAuthProvider =
                new TokenCredentialAuthProvider(Collections.singletonList(configuration.getEndpoint()), clientSecretCredential);

        DefaultLogger logger = new DefaultLogger();
        // Debug logging switches the Graph logger to DEBUG; otherwise only errors are logged.
        logger.setLoggingLevel(configuration.isDebugLogging() ? LoggerLevel.DEBUG : LoggerLevel.ERROR);

        GraphServiceClient<Request> client = GraphServiceClient.builder()
                .authenticationProvider(tokenCredentialAuthProvider)
                .logger(logger)
                .buildClient();
        // Request URLs are built from the configured root, for example the default v1.0 root from
        // GraphEmailClientConfiguration.
        client.setServiceRoot(configuration.getServiceRoot());

        this.userId = configuration.getUserId();

        // One retry strategy instance is shared by message and folder requests.
        RetryStrategy retryStrategy = configuration.getRetryStrategy();

        messageConverter = new GraphMessageConverter(client);
        graphMessages = new GraphMessages(client, userId, retryStrategy);

        GraphFolders graphFolders = new GraphFolders(client, userId, retryStrategy);
        mailFolderResolver = new MailFolderResolver(graphFolders);
    }

    @Override
    public Stream<OdfEmailMessage> fetchMessages(EmailFolder folder, FetchOptions fetchOptions) {
        return fetchMessages(folder, "", fetchOptions);
    }

    @Override
    public Stream<OdfEmailMessage> fetchMessagesBySubject(EmailFolder folder, String subject, FetchOptions fetchOptions) {
        // Quotes are doubled before the subject is embedded, so O'Neil becomes subject eq
        // 'O''Neil'.
        return fetchMessages(folder, String.format("subject eq '%s'", escapeFilterValue(subject)), fetchOptions);
    }

    @Override
    public Stream<OdfEmailMessage> fetchUnreadMessages(EmailFolder folder, FetchOptions fetchOptions) {
        return fetchMessages(folder, "isRead ne true", fetchOptions);
    }

    @Override
    public Stream<OdfEmailMessage> fetchUnreadMessagesBySubject(EmailFolder folder, String subject, FetchOptions fetchOptions) {
        return fetchMessages(folder, String.format("isRead ne true and subject eq '%s'", escapeFilterValue(subject)),
                fetchOptions);
    }

    @Override
    public Optional<OdfEmailMessage> fetchMessageByInternetMessageId(EmailFolder folder, String internetMessageId,
            FetchOptions fetchOptions) {
        // The stream is lazy, so findFirst stops after the first message: only that one is marked
        // read and converted, even if more matched.
        return fetchMessages(folder, String.format("internetMessageId eq '%s'", escapeFilterValue(internetMessageId)),
                fetchOptions)
                .findFirst();
    }

    /**
     * Unlike the overrides above, searchFilter is used verbatim, so a caller passing raw values
     * must escape quotes itself.
     */
    public Stream<OdfEmailMessage> fetchMessages(EmailFolder folder, String searchFilter, FetchOptions fetchOptions) {
        // fetchOptions decides whether the resolver may create missing folders along the path.
        final Optional<MailFolder> mailFolder = mailFolderResolver.resolve(folder, fetchOptions.isCreatePathIfAbsent());

        if (!mailFolder.isPresent()) {
            throw new GraphEmailClientException("Can't result intake folder");
        }

        List<Message> messages = graphMessages.fetchMessages(mailFolder.get(), searchFilter, fetchOptions);

        // Work happens only as the caller consumes the stream. With markAsRead off every message
        // passes without a request. With it on, a message is kept only when markEmailAsRead
        // returns true.
        return messages.stream()
                .filter(email -> !fetchOptions.isMarkAsRead() || graphMessages.markEmailAsRead(email.id))
                .map(message -> messageConverter.toOdfMessage(message, userId, fetchOptions));
    }

    @Override
    public void removeMessage(OdfEmailMessage message) {
        String messageId = message.getId().orElseThrow(() -> new GraphEmailClientException(ODF_MESSAGE_ID_IS_NULL));
        graphMessages.deleteMessage(messageId);
    }

    @Override
    public void sendMessage(OdfEmailMessage message) {
        graphMessages.sendMessage(messageConverter.toNativeMessage(message));
    }

    @Override
    public void markMessageAsRead(OdfEmailMessage message) {
        // The boolean returned by markEmailAsRead is not checked here, unlike in fetchMessages.
        graphMessages.markEmailAsRead(message.getId().orElseThrow(() -> new GraphEmailClientException(ODF_MESSAGE_ID_IS_NULL)));
    }

    @Override
    public void markMessageAsUnread(OdfEmailMessage message) {
        graphMessages.markEmailAsUnread(message.getId().orElseThrow(() -> new GraphEmailClientException(ODF_MESSAGE_ID_IS_NULL)));
    }

    @Override
    public OdfEmailMessage moveMessage(OdfEmailMessage message, EmailFolder destination) {
        String messageId = message.getId().orElseThrow(() -> new GraphEmailClientException(ODF_MESSAGE_ID_IS_NULL));
        // Resolution is allowed to create the destination path; an empty result still ends in an
        // exception naming the destination.
        MailFolder folder = mailFolderResolver.resolve(destination, true)
                .orElseThrow(() -> new GraphEmailClientException(
                        String.format("Unable to resolve email folder '%s'", destination)));

        Message movedMessage = graphMessages.moveMessage(messageId, folder);
        return messageConverter.toOdfMessage(movedMessage, this.userId);
    }

    @Override
    public void forwardMessage(ForwardMessageRequest request) {
        // Each address string becomes a Recipient carrying only an email address, with no display
        // name.
        List<Recipient> recipients = request.getRecipients().stream()
                .map(GraphEmailClient::toRecipient)
                .collect(Collectors.toList());

        Importance importance = request.getImportance().toGraphImportance();

        graphMessages.forwardMessage(request.getMessageId(), recipients, request.getComment(), importance);
    }

    @Override
    public void replyToMessage(ReplyMessageRequest request) {
        graphMessages.replyToMessage(request.getMessageId(), request.getComment());
    }

    @Override
    public long conversationCount(ConversationCountRequest conversationCountRequest) {
        String conversationId = conversationCountRequest.getConversationId();
        // With no folder in the request, or none resolved, countMessages receives null; resolution
        // may create a missing folder here.
        MailFolder mailFolder = conversationCountRequest.getEmailFolder()
                .flatMap(folder -> mailFolderResolver.resolve(folder, true))
                .orElse(null);

        return graphMessages.countMessages(String.format("conversationId eq '%s'", escapeFilterValue(conversationId)),
                mailFolder);
    }

    @Override
    public boolean isFirstEmailInConversation(EmailMessageRequest messageRequest) {
        return graphMessages.isFirstEmailInConversation(messageRequest.getInternetMessageId(), messageRequest.getConversationId());
    }

    @Override
    public void setFollowupFlag(FollowupFlagRequest request) {
        // The request's flag is converted to Graph's FollowupFlag; the reminder switch and minutes
        // are passed through alongside it.
        FollowupFlag flag = request.getFlag().toGraphFollowupFlag();
        graphMessages.setFollowupFlag(
                request.getMessageId(), flag, request.shouldSetReminder(), request.getReminderMinutesBeforeStart());
    }

    @Override
    public void categorizeMessage(CategorizeMessageRequest request) {
        graphMessages.categorizeMessage(request.getMessageId(), request.getCategories(), request.shouldKeepOriginal());
    }

    @Override
    public List<OdfEmailMessage> findReplyMessages(FindReplyMessagesRequest request) {
        // The received date is written unquoted and compared with gt, so a message received at
        // exactly that instant is not matched.
        String searchFilter = String.format("conversationId eq '%s' and receivedDateTime gt %s",
                escapeFilterValue(request.getConversationId()), request.getReceivedDate());

        // Folders are not created here; when the folder is absent or unresolved, the overload
        // without a folder is used instead.
        Optional<MailFolder> mailFolder = request.getEmailFolder()
                .flatMap(folder -> mailFolderResolver.resolve(folder, false));

        List<Message> messages = mailFolder.isPresent() ?
                graphMessages.fetchMessages(mailFolder.get(), searchFilter, new FetchOptions()) :
                graphMessages.fetchMessages(searchFilter, new FetchOptions());

        // Sorts the fetched list in place, oldest first, which needs the list from fetchMessages
        // to be mutable.
        messages.sort(Comparator.comparing(message -> message.receivedDateTime));

        // Drops the request's own message by id and keeps only messages that
        // MessageUtils.hasRecipient accepts for the request's recipient address.
        return messages.stream()
                .filter(message -> !Objects.equals(message.id, request.getMessageId()))
                .filter(message -> MessageUtils.hasRecipient(message, request.getRecipientAddress()))
                .map(message -> messageConverter.toOdfMessage(message, userId))
                .collect(Collectors.toList());
    }

    @Override
    public List<OdfEmailMessage> findReplyMessages(FindReplyMessagesByExtendedPropertiesRequest request) {
        // Matches messages whose string extended property, with the id written in the filter,
        // equals the escaped internet message id.
        String searchFilter = String.format(
                "singleValueExtendedProperties/any(ep: ep/id eq 'String 0x1042' and ep/value eq '%s')",
                escapeFilterValue(request.getInternetMessageId()));

        // Ordering is asked of the server through fetch options, so no local sort follows.
        FetchOptions fetchOptions = new FetchOptions().orderByReceivedDateAsc();

        Optional<MailFolder> mailFolder = request.getEmailFolder()
                .flatMap(folder -> mailFolderResolver.resolve(folder, false));

        List<Message> messages = mailFolder.isPresent() ?
                graphMessages.fetchMessages(mailFolder.get(), searchFilter, fetchOptions) :
                graphMessages.fetchMessages(searchFilter, fetchOptions);

        return messages.stream()
                .map(message -> messageConverter.toOdfMessage(message, userId))
                .collect(Collectors.toList());
    }

    @Override
    public OdfEmailMessage createMessageDraft(OdfEmailMessage message) {
        Message messageDraft = graphMessages.createMessageDraft(messageConverter.toNativeMessage(message));
        return messageConverter.toOdfMessage(messageDraft, userId);
    }

    @Override
    public OdfEmailMessage createReplyDraft(ReplyMessageRequest request) {
        Message replyDraft = graphMessages.createReplyDraft(request.getMessageId(), request.getComment());
        return messageConverter.toOdfMessage(replyDraft, userId);
    }

    @Override
    public List<OdfEmailMessage> searchBy(EmailSearchRequest request) {
        Optional<MailFolder> mailFolder = request.getEmailFolder()
                .flatMap(folder -> mailFolderResolver.resolve(folder, false));

        // The request supplies a ready filter, and no escaping is applied to it here.
        String searchFilter = request.getGraphSearchFilter();
        // A request without fetch options uses a fresh default FetchOptions.
        FetchOptions fetchOptions = request.getFetchOptions().orElseGet(FetchOptions::new);

        List<Message> messages = mailFolder.isPresent() ?
                graphMessages.fetchMessages(mailFolder.get(), searchFilter, fetchOptions) :
                graphMessages.fetchMessages(searchFilter, fetchOptions);

        return messages.stream()
                .map(message -> messageConverter.toOdfMessage(message, userId))
                .collect(Collectors.toList());
    }

    @Override
    public List<OdfEmailMessage> findConversationMessages(FindConversationMessagesRequest request) {
        Optional<MailFolder> mailFolder = request.getEmailFolder().flatMap(folder -> mailFolderResolver.resolve(folder, false));

        // Newest first, so de-duplication below keeps the most recent copy of each message.
        FetchOptions fetchOptions = new FetchOptions().orderByReceivedDateDesc();

        // Combines a receivedDateTime lower bound at the Unix epoch with the escaped conversation
        // match.
        String searchFilter = String.format("receivedDateTime ge 1970-01-01T00:00:00z and conversationId eq '%s'",
                escapeFilterValue(request.getConversationId()));

        List<Message> messages = mailFolder.isPresent() ?
                graphMessages.fetchMessages(mailFolder.get(), searchFilter, fetchOptions) :
                graphMessages.fetchMessages(searchFilter, fetchOptions);

        // Scoped to this call; Set.add returns false for an id already seen, which drops the later
        // copy. Messages with no internet message id share one fallback key, so only the first of
        // them survives.
        Set<String> uniqueIds = new HashSet<>();
        // Without a limit Integer.MAX_VALUE is used, which leaves the list effectively uncut.
        int limit = request.getLimit().orElse(Integer.MAX_VALUE);

        // The limit applies after de-duplication: ids A, A, B with duplicates removed and limit 2
        // give A and B.
        return messages.stream()
                .map(message -> messageConverter.toOdfMessage(message, userId))
                .filter(message -> !request.isRemoveDuplicates() || uniqueIds.add(message.getInternetMessageId().orElse("")))
                .limit(limit)
                .collect(Collectors.toList());
    }

    /**
     * Package-level access to the shared message API.
     */
    GraphMessages getGraphMessages() {
        return graphMessages;
    }

    private static Recipient toRecipient(String address) {
        Recipient recipient = new Recipient();
        recipient.emailAddress = new EmailAddress();
        recipient.emailAddress.address = address;
        return recipient;
    }

    // OData string literals escape a single quote by doubling it
    private static String escapeFilterValue(String value) {
        // A null value stays null, and String.format then writes it as the text null inside the
        // quotes.
        return value == null ? null : value.replace("'", "''");
    }
}
