package com.dorsadex.dw.mail;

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

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Mailbox operations. Folders are given as EmailFolder, and compound actions take a request
 * object.
 */
public interface Odf2EmailClient {

    /**
     * Fetches messages from the folder.
     *
     * @param folder to search in
     * @param fetchOptions fetch options
     * @return stream of messages
     */
    Stream<OdfEmailMessage> fetchMessages(EmailFolder folder, FetchOptions fetchOptions);

    /**
     * Fetches messages from the folder, filtered by subject.
     *
     * @param folder to search in
     * @param subject subject to filter messages by
     * @param fetchOptions fetch options
     * @return stream of messages
     */
    Stream<OdfEmailMessage> fetchMessagesBySubject(EmailFolder folder, String subject, FetchOptions fetchOptions);

    /**
     * Fetches unread messages from the folder.
     *
     * @param folder to search in
     * @param fetchOptions fetch options
     * @return stream of messages
     */
    Stream<OdfEmailMessage> fetchUnreadMessages(EmailFolder folder, FetchOptions fetchOptions);

    /**
     * Fetches unread messages from the folder, filtered by subject.
     *
     * @param folder to search in
     * @param subject subject to filter messages by
     * @param fetchOptions fetch options
     * @return stream of messages
     */
    Stream<OdfEmailMessage> fetchUnreadMessagesBySubject(EmailFolder folder, String subject, FetchOptions fetchOptions);

    /**
     * Returns an Optional, not a stream, so at most one message is returned for the given id and
     * folder.
     */
    Optional<OdfEmailMessage> fetchMessageByInternetMessageId(final EmailFolder folder, final String internetMessageId, FetchOptions options);

    /**
     * Takes the whole message object. Which of its fields identify it is left to the
     * implementation.
     */
    void removeMessage(OdfEmailMessage message);

    void sendMessage(OdfEmailMessage message);

    void markMessageAsRead(OdfEmailMessage message);

    void markMessageAsUnread(OdfEmailMessage message);

    /**
     * Returns the message at its new place. The argument's fields are final, so it keeps the old
     * parentFolder and must not be used as the moved message.
     */
    OdfEmailMessage moveMessage(OdfEmailMessage message, EmailFolder folder);

    void forwardMessage(ForwardMessageRequest request);

    void replyToMessage(ReplyMessageRequest request);

    /**
     * Count is a long, so large conversations do not overflow an int.
     */
    long conversationCount(ConversationCountRequest request);

    boolean isFirstEmailInConversation(EmailMessageRequest request);

    void setFollowupFlag(FollowupFlagRequest request);

    void categorizeMessage(CategorizeMessageRequest request);

    List<OdfEmailMessage> findReplyMessages(FindReplyMessagesRequest request);

    /**
     * Overload picked by the request type. Both forms return a list, so no match is reported
     * through the list rather than an Optional.
     */
    List<OdfEmailMessage> findReplyMessages(FindReplyMessagesByExtendedPropertiesRequest request);

    /**
     * Returns the draft as created in the mailbox. The passed message is a separate object whose
     * final fields do not change.
     */
    OdfEmailMessage createMessageDraft(final OdfEmailMessage message);

    /**
     * Returns the created reply draft, unlike replyToMessage, which returns nothing.
     */
    OdfEmailMessage createReplyDraft(final ReplyMessageRequest request);

    List<OdfEmailMessage> searchBy(final EmailSearchRequest request);

    List<OdfEmailMessage> findConversationMessages(final FindConversationMessagesRequest request);
}
