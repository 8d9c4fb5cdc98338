/*
 * Wraps an ExchangeService tied to one mailbox with the item operations the mail client uses:
 * searching and counting messages, loading and binding them, changing read state, flags and
 * categories, and moving, deleting, sending, replying, forwarding and drafting. Most operations
 * run their service calls inside retryStrategy.applyTo and turn any exception into an
 * EwsEmailClientException; markEmailAsRead(EmailMessage) instead logs and returns false, while
 * getAllFolders and bindMessage let exceptions propagate to the caller. Operations that take a
 * message ID bind it inside the same lambda. loadEmail and bindMessage share the skipBodyOnFailure
 * fallback. A search with a filter but no folder fans out over every folder that getAllFolders
 * returns.
 */
package com.dorsadex.dw.mail.ews;

import com.dorsadex.dw.mail.FetchOptions;
import com.dorsadex.dw.mail.OdfFollowupFlag;
import com.dorsadex.dw.mail.util.RetryStrategy;
import com.dorsadex.dw.mail.util.ThrowingRunnable;

import java.time.chrono.ChronoZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.enumeration.search.FolderTraversal;
import microsoft.exchange.webservices.data.core.enumeration.search.SortDirection;
import microsoft.exchange.webservices.data.core.enumeration.service.ConflictResolutionMode;
import microsoft.exchange.webservices.data.core.enumeration.service.DeleteMode;
import microsoft.exchange.webservices.data.core.enumeration.service.ServiceResult;
import microsoft.exchange.webservices.data.core.enumeration.service.error.ServiceErrorHandling;
import microsoft.exchange.webservices.data.core.exception.service.local.ServiceLocalException;
import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceRemoteException;
import microsoft.exchange.webservices.data.core.response.FindItemResponse;
import microsoft.exchange.webservices.data.core.response.ServiceResponseCollection;
import microsoft.exchange.webservices.data.core.service.folder.Folder;
import microsoft.exchange.webservices.data.core.service.item.EmailMessage;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.core.service.response.ResponseMessage;
import microsoft.exchange.webservices.data.core.service.schema.ItemSchema;
import microsoft.exchange.webservices.data.property.complex.EmailAddress;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.property.complex.ItemId;
import microsoft.exchange.webservices.data.property.complex.Mailbox;
import microsoft.exchange.webservices.data.property.complex.MessageBody;
import microsoft.exchange.webservices.data.property.complex.StringList;
import microsoft.exchange.webservices.data.search.FindFoldersResults;
import microsoft.exchange.webservices.data.search.FindItemsResults;
import microsoft.exchange.webservices.data.search.FolderView;
import microsoft.exchange.webservices.data.search.ItemView;
import microsoft.exchange.webservices.data.search.filter.SearchFilter;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

@Deprecated
class EwsEmails {
    private final Logger logger;
    private final ExchangeService service;
    private final RetryStrategy retryStrategy;
    private final Mailbox mailbox;
    private final PropertySet basePropertySet;
    /**
     * When true, a ServiceRemoteException raised while loading or binding with basePropertySet is
     * logged, and the message is loaded or bound again with PropertySetBuilder's bodyless set
     * instead of failing.
     */
    private final boolean skipBodyOnFailure;

    EwsEmails(ExchangeService service, RetryStrategy retryStrategy, Mailbox mailbox, Logger logger, boolean skipBodyOnFailure) {
        this.service = service;
        this.retryStrategy = retryStrategy;
        this.mailbox = mailbox;
        this.logger = logger;
        // Built once and shared by every load and bind; the bodyless fallback set is built again
        // on each failure.
        this.basePropertySet = new PropertySetBuilder().basePropertySet();
        this.skipBodyOnFailure = skipBodyOnFailure;
    }

    /**
     * Chooses among three searches: with no filter, a plain listing of one folder that must be
     * given; with a filter and a folder, a filtered search of that folder; with a filter and no
     * folder, a filtered search of every folder below the mailbox root.
     */
    List<Item> findItems(FolderId folderId, SearchFilter searchFilter, FetchOptions fetchOptions) {
        // An absent batch size becomes Integer.MAX_VALUE, so the single requested page is as large
        // as the view allows.
        int batchSize = fetchOptions.getBatchSize().orElse(Integer.MAX_VALUE);
        // The match is case-sensitive: an order of "received desc" gives Descending, while
        // "received DESC", "received asc" or no order at all give Ascending.
        SortDirection sortDirection = fetchOptions.getOrderBy()
                .filter(order -> order.endsWith("desc"))
                .map(order -> SortDirection.Descending)
                .orElse(SortDirection.Ascending);
        try {
            ItemView itemView = new ItemView(batchSize);
            // Sorting by received time is requested in the view; the in-memory code below never
            // re-sorts.
            itemView.getOrderBy().add(ItemSchema.DateTimeReceived, sortDirection);
            return retryStrategy.applyTo(() -> {
                if (searchFilter == null) {
                    // With no filter, a null folderId throws NullPointerException with this
                    // message, which the catch below wraps in EwsEmailClientException.
                    return service.findItems(Objects.requireNonNull(folderId, "Folder ID must be set"), itemView).getItems();
                }
                if (folderId != null) {
                    return service.findItems(folderId, searchFilter, itemView).getItems();
                }
                // Results are concatenated one folder at a time, so the combined list keeps the
                // order only within each folder and is not trimmed to batchSize.
                return findItems(searchFilter, itemView).stream()
                        .map(FindItemsResults::getItems)
                        .flatMap(Collection::stream)
                        .collect(Collectors.toList());
            });
        } catch (Exception e) {
            throw new EwsEmailClientException("Error while trying to to find emails", e);
        }
    }

    /**
     * Runs one multi-folder search and returns the results of each folder's response, in the order
     * of the responses.
     */
    private List<FindItemsResults<Item>> findItems(SearchFilter searchFilter, ItemView itemView) throws Exception {
        List<FolderId> folders = getAllFolders();
        // ReturnErrors makes per-folder failures come back as error responses inside the
        // collection rather than as an exception from this call.
        ServiceResponseCollection<FindItemResponse<Item>> responseCollection = service.findItems(folders, searchFilter, null, itemView, null, ServiceErrorHandling.ReturnErrors);

        // Any overall result other than Success fails the whole search, even when some folders did
        // answer.
        if (responseCollection.getOverallResult() != ServiceResult.Success) {
            List<String> errorMessages = new ArrayList<>();
            for (FindItemResponse<Item> response : responseCollection) {
                if (response.getResult() == ServiceResult.Error) {
                    String errorMessage = response.getErrorMessage();
                    logger.error("code: {}, message: {}, details: {}", response.getErrorCode(), errorMessage, response.getErrorDetails());
                    // Empty messages are still logged above but left out of the exception text.
                    if (StringUtils.isNotEmpty(errorMessage)) {
                        errorMessages.add(errorMessage);
                    }
                }
            }
            // If no response has the Error result, the list stays empty and the message ends after
            // the colon.
            throw new IllegalStateException(String.format("Error while trying to find items: %s", String.join(", ", errorMessages)));
        }
        return StreamSupport.stream(responseCollection.spliterator(), false)
                .map(FindItemResponse::getResults)
                .collect(Collectors.toList());
    }

    /**
     * Loads basePropertySet into the given message in place; only ServiceRemoteException triggers
     * the bodyless retry, and any other exception propagates.
     */
    void loadEmail(EmailMessage emailMessage) {
        try {
            retryStrategy.applyTo(() -> {
                try {
                    emailMessage.load(basePropertySet);
                } catch (ServiceRemoteException e) {
                    // With skipBodyOnFailure off, the remote error is rethrown and reaches the
                    // caller as EwsEmailClientException.
                    if (!skipBodyOnFailure) {
                        throw e;
                    }
                    logger.error(String.format("Error while trying to load email '%s'. " +
                            "Will try to load the email without the body", emailMessage.getId()), e);
                    emailMessage.load(new PropertySetBuilder().bodylessPropertySet());
                }
            });
        } catch (Exception e) {
            throw new EwsEmailClientException("Error while trying to load email", e);
        }
    }

    /**
     * Unlike the String overload, this one never throws: a failure is logged and reported as
     * false, and the caller's message object keeps IsRead set to true locally.
     */
    boolean markEmailAsRead(EmailMessage emailMessage) {
        try {
            retryStrategy.applyTo(() -> {
                emailMessage.setIsRead(true);
                // AlwaysOverwrite writes the change even when the server copy has changed since it
                // was loaded.
                emailMessage.update(ConflictResolutionMode.AlwaysOverwrite);
            });
            return true;
        }
        catch (Exception e) {
            logger.error("Error during markAsRead operation", e);
            return false;
        }
    }

    /**
     * Binds by ID inside the lambda, so each run of the lambda updates a freshly bound copy of the
     * message.
     */
    void markEmailAsRead(String messageId) {
        try {
            retryStrategy.applyTo(() -> {
                EmailMessage emailMessage = bindMessage(messageId);
                emailMessage.setIsRead(true);
                emailMessage.update(ConflictResolutionMode.AlwaysOverwrite);
            });
        } catch (Exception e) {
            throw new EwsEmailClientException("Error while trying to mark email as read", e);
        }
    }

    void markEmailAsUnread(String messageId) {
        try {
            retryStrategy.applyTo(() -> {
                EmailMessage emailMessage = bindMessage(messageId);
                emailMessage.setIsRead(false);
                emailMessage.update(ConflictResolutionMode.AlwaysOverwrite);
            });
        } catch (Exception e) {
            throw new EwsEmailClientException("Error while trying to mark email as unread", e);
        }
    }

    void deleteMessage(String messageId) {
        try {
            retryStrategy.applyTo(() -> {
                EmailMessage email = bindMessage(messageId);
                // HardDelete removes the item outright rather than moving it to a deleted-items
                // folder.
                email.delete(DeleteMode.HardDelete);
            });
        } catch (Exception e) {
            throw new EwsEmailClientException("Error while trying to delete email message", e);
        }
    }

    void sendMessage(EmailMessage message) {
        try {
            // The cast makes the method reference use the ThrowingRunnable form of applyTo, since
            // sendAndSaveCopy returns nothing.
            retryStrategy.applyTo((ThrowingRunnable) message::sendAndSaveCopy);
        } catch (Exception e) {
            throw new EwsEmailClientException("Error while trying to send email message", e);
        }
    }

    EmailMessage moveMessage(String messageId, FolderId to) {
        try {
            return retryStrategy.applyTo(() -> {
                EmailMessage email = bindMessage(messageId);
                // The moved item returned by move is cast to EmailMessage and returned to the
                // caller.
                return (EmailMessage) email.move(to);
            });
        } catch (Exception e) {
            throw new EwsEmailClientException("Error while trying to move email message", e);
        }
    }

    void forwardMessage(String messageId, List<EmailAddress> recipients, String comment) {
        try {
            retryStrategy.applyTo(() -> {
                EmailMessage email = bindMessage(messageId);
                // The comment text becomes the body of the forward sent to the given recipients.
                email.forward(MessageBody.getMessageBodyFromText(comment), recipients);
            });
        } catch (Exception e) {
            throw new EwsEmailClientException("Error while trying to forward email message", e);
        }
    }

    void replyToMessage(String messageId, String comment) {
        try {
            retryStrategy.applyTo(() -> {
                EmailMessage email = bindMessage(messageId);
                // The second argument is replyAll, so only the original sender receives the reply.
                email.reply(MessageBody.getMessageBodyFromText(comment), false);
            });
        } catch (Exception e) {
            throw new EwsEmailClientException("Error while trying to reply to email", e);
        }
    }

    /**
     * Returns the server-reported total count of matches rather than counting fetched items.
     */
    long countMessages(SearchFilter searchFilter, FolderId folderId) {
        try {
            return retryStrategy.applyTo(() -> {
                // A page size of one keeps the transfer small, since only getTotalCount is read
                // from the results.
                ItemView itemView = new ItemView(1);
                if (folderId != null) {
                    return service.findItems(folderId, searchFilter, itemView).getTotalCount();
                }
                // With no folder, the totals of every folder are summed; for example, totals of 3,
                // 0 and 5 give 8.
                return findItems(searchFilter, itemView).stream()
                        .mapToInt(FindItemsResults::getTotalCount).sum();
            });
        } catch (Exception e) {
            throw new EwsEmailClientException("Error while trying to count messages", e);
        }
    }

    /**
     * Searches every folder for the conversation, sorts its messages by received time in memory,
     * and checks whether the oldest one has the given Internet message ID.
     */
    boolean isFirstEmailInConversation(String internetMessageId, String conversationId) {
        try {
            return retryStrategy.applyTo(() -> {
                List<EmailMessage> messages = findItems(
                        new SearchFilter.IsEqualTo(ItemSchema.ConversationId, conversationId),
                        new ItemView(Integer.MAX_VALUE)
                ).stream()
                        .flatMap(results -> results.getItems().stream())
                        .filter(EmailMessage.class::isInstance)
                        .map(EmailMessage.class::cast)
                        .sorted(Comparator.comparing(datetimeReceived()))
                        .collect(Collectors.toList());

                // Returns false for an empty conversation. For messages received at 09:00 and
                // 10:00 it returns true only when the ID matches the 09:00 message; a null
                // internetMessageId throws, and the exception is wrapped.
                return !messages.isEmpty() && internetMessageId.equals(messages.get(0).getInternetMessageId());
            });
        } catch (Exception e) {
            throw new EwsEmailClientException("Error trying to check if email is first in conversation", e);
        }
    }

    /**
     * Writes the flag status and each date the flag carries, then saves everything in one update;
     * dates that are absent are not written by this call.
     */
    void setFollowupFlag(String messageId, OdfFollowupFlag flag, boolean setReminder, int reminderMinutesBeforeStart) {
        try {
            retryStrategy.applyTo(() -> {
                EmailMessage email = bindMessage(messageId);

                email.setExtendedProperty(EwsExtendedProperty.FLAG_STATUS, flag.getStatus().toEwsFlagIndex());
                Optional<Date> startDate = flag.getStartDateTime().map(ChronoZonedDateTime::toInstant).map(Date::from);
                if (startDate.isPresent()) {
                    email.setExtendedProperty(EwsExtendedProperty.FLAG_START_TIME, startDate.get());
                }

                Optional<Date> dueDate = flag.getDueDateTime().map(ChronoZonedDateTime::toInstant).map(Date::from);
                if (dueDate.isPresent()) {
                    // With a reminder, the due date is written as the reminder due-by time instead
                    // of FLAG_DUE_TIME.
                    if (setReminder) {
                        email.setReminderDueBy(dueDate.get());
                    } else {
                        email.setExtendedProperty(EwsExtendedProperty.FLAG_DUE_TIME, dueDate.get());
                    }
                }

                Optional<Date> completedDate = flag.getCompletedDateTime().map(ChronoZonedDateTime::toInstant).map(Date::from);
                if (completedDate.isPresent()) {
                    email.setExtendedProperty(EwsExtendedProperty.FLAG_COMPLETE_TIME, completedDate.get());
                }

                // reminderMinutesBeforeStart is used only when setReminder is true.
                if (setReminder) {
                    email.setIsReminderSet(true);
                    email.setReminderMinutesBeforeStart(reminderMinutesBeforeStart);
                }

                email.update(ConflictResolutionMode.AlwaysOverwrite);
            });
        } catch (Exception e) {
            throw new EwsEmailClientException("Error while trying to set followup flag", e);
        }
    }

    /**
     * Replaces the message's categories with the given list, or appends the list to the existing
     * categories when keepOriginal is true.
     */
    void categorizeMessage(String messageId, List<String> categories, boolean keepOriginal) {
        try {
            retryStrategy.applyTo(() -> {
                EmailMessage email = bindMessage(messageId);
                StringList categoriesList = new StringList();
                // A message with no categories yields null here, so only the new list is written.
                if (keepOriginal && email.getCategories() != null) {
                    categoriesList.addRange(email.getCategories());
                }
                // Values are added as given, with no de-duplication against the existing
                // categories.
                categoriesList.addRange(categories);
                email.setCategories(categoriesList);
                email.update(ConflictResolutionMode.AlwaysOverwrite);
            });
        } catch (Exception e) {
            throw new EwsEmailClientException("Error while trying to categorize message", e);
        }
    }

    /**
     * Saves the caller's message into the Drafts folder and returns that same object.
     */
    EmailMessage createMessageDraft(EmailMessage emailMessage) {
        try {
            return retryStrategy.applyTo(() -> {
                emailMessage.save(WellKnownFolderName.Drafts);
                return emailMessage;
            });
        } catch (Exception e) {
            throw new EwsEmailClientException("Error while trying to create draft", e);
        }
    }

    EmailMessage createReplyDraft(String messageId, String comment) {
        try {
            return retryStrategy.applyTo(() -> {
                EmailMessage email = bindMessage(messageId);
                // Builds a reply to the sender only (replyAll is false), with the comment placed
                // before the quoted original.
                ResponseMessage replyMessage = email.createReply(false);
                replyMessage.setBodyPrefix(MessageBody.getMessageBodyFromText(comment));
                // The saved draft returned by save is what the caller receives.
                return replyMessage.save(WellKnownFolderName.Drafts);
            });
        } catch (Exception e) {
            throw new EwsEmailClientException("Error while trying to create reply draft", e);
        }
    }

    /**
     * Lists the IDs of all folders found beneath the mailbox's message-folder root at every depth,
     * in a single page of at most Integer.MAX_VALUE entries.
     */
    List<FolderId> getAllFolders() throws Exception {
        FolderView view = new FolderView(Integer.MAX_VALUE);
        view.setTraversal(FolderTraversal.Deep);
        FolderId folderId = new FolderId(WellKnownFolderName.MsgFolderRoot, mailbox);
        FindFoldersResults results = service.findFolders(folderId, view);
        return results.getFolders().stream()
                .map(Folder::getId)
                .collect(Collectors.toList());
    }

    /**
     * Binds a message by ID with basePropertySet; if skipBodyOnFailure is set, a
     * ServiceRemoteException is logged and the message is bound again with the bodyless set.
     */
    EmailMessage bindMessage(String messageId) throws Exception {
        try {
            return EmailMessage.bind(service, new ItemId(messageId), basePropertySet);
        } catch (ServiceRemoteException e) {
            if (skipBodyOnFailure) {
                logger.error(String.format("Error while trying to bind email '%s'. " +
                        "Will try to bind the email without the body", messageId), e);
                return EmailMessage.bind(service, new ItemId(messageId), new PropertySetBuilder().bodylessPropertySet());
            }
            throw e;
        }
    }

    /**
     * Adapts getDateTimeReceived for Comparator.comparing by rethrowing its checked
     * ServiceLocalException as EwsEmailClientException, which aborts the sort.
     */
    private static Function<EmailMessage, Date> datetimeReceived() {
        return message -> {
            try {
                return message.getDateTimeReceived();
            } catch (ServiceLocalException e) {
                throw new EwsEmailClientException("Error while trying to retrieve email's received datetime", e);
            }
        };
    }
}
