/*
 * Converts email messages both ways between the application's OdfEmailMessage model and the EWS
 * library's EmailMessage. doBackward builds a native message bound to the held ExchangeService
 * from the model's body, subject, sender, recipients, attachments, importance and read state.
 * doForward copies the native message's properties into an OdfEmailMessage builder, and its
 * FetchOptions decide whether attachments and MIME content are read too. Each property access runs
 * through setOrThrow, getOrThrow or setOptionalOrThrow, which wrap any exception in an
 * EwsEmailClientException naming the failed step, so the first failure aborts the whole
 * conversion.
 */
package com.dorsadex.dw.mail.ews;

import com.dorsadex.dw.mail.EmailConverter;
import com.dorsadex.dw.mail.FetchOptions;
import com.dorsadex.dw.mail.OdfEmailAddress;
import com.dorsadex.dw.mail.OdfEmailAttachment;
import com.dorsadex.dw.mail.OdfEmailMessage;
import com.dorsadex.dw.mail.util.ThrowingConsumer;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.function.Function;
import java.util.stream.Collectors;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.enumeration.property.BodyType;
import microsoft.exchange.webservices.data.core.enumeration.property.Importance;
import microsoft.exchange.webservices.data.core.exception.service.local.ServiceLocalException;
import microsoft.exchange.webservices.data.core.exception.service.local.ServiceObjectPropertyException;
import microsoft.exchange.webservices.data.core.service.item.EmailMessage;
import microsoft.exchange.webservices.data.property.complex.Attachment;
import microsoft.exchange.webservices.data.property.complex.EmailAddress;
import microsoft.exchange.webservices.data.property.complex.EmailAddressCollection;
import microsoft.exchange.webservices.data.property.complex.MessageBody;

import org.apache.commons.collections4.IteratorUtils;

@Deprecated
public class EwsEmailConverter implements EmailConverter {
    /**
     * Passed only to the EmailMessage constructor in doBackward; doForward works solely on the
     * message it is given.
     */
    private final ExchangeService service;

    EwsEmailConverter(ExchangeService service) {
        this.service = service;
    }

    /**
     * Recipient lists get bare address strings, so display names from OdfEmailAddress are not
     * carried over for to, cc, bcc or replyTo.
     */
    public EmailMessage doBackward(OdfEmailMessage msg) {
        EmailMessage nativeMsg = getOrThrow(() -> new EmailMessage(service), errorMessage("create new message"));
        setOrThrow(() -> toNativeMessageBody(msg), nativeMsg::setBody, errorMessage("set message body"));
        setOptionalOrThrow(msg::getSubject, nativeMsg::setSubject, errorMessage("set email subject"));
        // Unlike the other recipients, the sender goes through toNativeEmailAddress, which strips
        // spaces from the address.
        setOptionalOrThrow(() -> msg.getFrom().map(this::toNativeEmailAddress), nativeMsg::setFrom, errorMessage("set 'from' address"));
        msg.getTo().forEach(a -> setOrThrow(a::getAddress, s -> nativeMsg.getToRecipients().add(s), errorMessage("set 'to' address")));
        // This is written as an explicit try/catch because forEach takes a plain Consumer, whose
        // lambda cannot throw checked exceptions; the wrapping matches setOrThrow.
        msg.getAttachments().forEach(att -> {
            try {
                EwsAttachmentConverter.addNativeAttachment(nativeMsg, att);
            } catch (Exception e) {
                throw errorMessage("set attachment").apply(e);
            }
        });
        msg.getCc().forEach(a -> setOrThrow(a::getAddress, s -> nativeMsg.getCcRecipients().add(s), errorMessage("set 'cc' address")));
        msg.getBcc().forEach(a -> setOrThrow(a::getAddress, s -> nativeMsg.getBccRecipients().add(s), errorMessage("set 'bcc' address")));
        msg.getReplyTo().forEach(a -> setOrThrow(a::getAddress, s -> nativeMsg.getReplyTo().add(s), errorMessage("set 'replyTo' address")));
        // An importance name that matches no Importance constant raises IllegalStateException
        // inside the consumer, which reaches the caller wrapped as "set importance".
        setOptionalOrThrow(msg::getImportance, name -> nativeMsg.setImportance(toImportance(name)), errorMessage("set importance"));
        // The model stores unread while EWS stores read, so the flag is inverted: unread true
        // becomes setIsRead(false).
        setOrThrow(msg::isUnread, unread -> nativeMsg.setIsRead(!unread), errorMessage("set read status"));
        return nativeMsg;
    }

    public OdfEmailMessage doForward(EmailMessage nativeMessage) {
        return doForward(nativeMessage, new FetchOptions());
    }

    /**
     * Unavailable properties fail the conversion, with two exceptions: a missing body falls back
     * through getBody, and an empty flag is skipped.
     */
    public OdfEmailMessage doForward(EmailMessage nativeMessage, FetchOptions fetchOptions) {
        OdfEmailMessage.EmailMessageBuilder builder = OdfEmailMessage.builder();
        setOrThrow(() -> nativeMessage.getId().toString(), builder::id, errorMessage("retrieve id"));
        setOrThrow(nativeMessage::getInternetMessageId, builder::internetMessageId, errorMessage("retrieve internetMessageId"));
        setOrThrow(() -> nativeMessage.getConversationId().toString(), builder::conversationId, errorMessage("retrieve conversationId"));
        setOrThrow(nativeMessage::getSubject, builder::subject, errorMessage("retrieve subject"));
        setOrThrow(() -> toOdfEmailAddress(nativeMessage.getFrom()), builder::from, errorMessage("retrieve 'from' address"));
        setOrThrow(() -> toOdfEmailAddresses(nativeMessage.getToRecipients()), builder::to, errorMessage("retrieve 'to' address"));
        setOrThrow(() -> toOdfEmailAddresses(nativeMessage.getCcRecipients()), builder::cc, errorMessage("retrieve 'cc' address"));
        setOrThrow(() -> toOdfEmailAddresses(nativeMessage.getBccRecipients()), builder::bcc, errorMessage("retrieve 'bcc' address"));
        setOrThrow(() -> toOdfEmailAddresses(nativeMessage.getReplyTo()), builder::replyTo, errorMessage("retrieve 'replyTo' address"));
        setOrThrow(() -> nativeMessage.getImportance().toString(), builder::importance, errorMessage("retrieve importance"));
        setOrThrow(() -> IteratorUtils.toList(nativeMessage.getCategories().getIterator()), builder::categories, errorMessage("retrieve categories"));
        setOrThrow(nativeMessage::getIsDraft, builder::draft, errorMessage("retrieve isDraft"));
        setOrThrow(nativeMessage::getIsRead, isRead -> builder.unread(!isRead), errorMessage("retrieve isRead"));
        setOrThrow(() -> new EwsFlagReader(nativeMessage).getFlag(), flag -> flag.ifPresent(builder::flag), errorMessage("retrieve flag"));
        // Each Date is turned into a UTC ZonedDateTime through its epoch milliseconds. A null date
        // makes getTime throw, which surfaces as an EwsEmailClientException for that date.
        setOrThrow(() -> ZonedDateTime.ofInstant(Instant.ofEpochMilli(nativeMessage.getDateTimeCreated().getTime()), ZoneId.of("Z")), builder::createdAt, errorMessage("retrieve created date"));
        setOrThrow(() -> ZonedDateTime.ofInstant(Instant.ofEpochMilli(nativeMessage.getDateTimeSent().getTime()), ZoneId.of("Z")), builder::sentAt, errorMessage("retrieve sent date"));
        setOrThrow(() -> ZonedDateTime.ofInstant(Instant.ofEpochMilli(nativeMessage.getDateTimeReceived().getTime()), ZoneId.of("Z")), builder::receivedAt, errorMessage("retrieve received date"));
        // The text field always receives the raw body content. For an HTML body, html and text
        // therefore both hold the same markup; for a Text body only text is set.
        setOrThrow(() -> getBody(nativeMessage), body -> {
            String content = body.toString();
            if (body.getBodyType() == BodyType.HTML) {
                builder.html(content);
            }
            builder.text(content);
        }, errorMessage("retrieve message body"));
        // The unique body gets the same html/text split as the body, but it has no fallback, so a
        // missing property fails the conversion.
        setOrThrow(nativeMessage::getUniqueBody, uniqueBody -> {
            String content = uniqueBody.toString();
            if (uniqueBody.getBodyType() == BodyType.HTML) {
                builder.uniqueHtml(content);
            }
            builder.uniqueText(content);
        }, errorMessage("retrieve unique message body"));
        setOrThrow(() -> nativeMessage.getParentFolderId().toString(), builder::parentFolder, errorMessage("retrieve parent folder"));
        // When this option is off, the builder's attachments stay at whatever default the builder
        // has.
        if (fetchOptions.isReadAttachments()) {
            setOrThrow(() -> toOdfAttachments(nativeMessage), builder::attachments, errorMessage("retrieve attachments"));
        }
        if (fetchOptions.isReadEmlFile()) {
            setOrThrow(() -> nativeMessage.getMimeContent().getContent(), builder::emlFile, errorMessage("retrieve eml file"));
        }
        return builder.build();

    }

    /**
     * Text is applied first and HTML second, so when both are present the HTML replaces both the
     * body type and the content. When neither is present, a bare MessageBody is returned.
     */
    private MessageBody toNativeMessageBody(OdfEmailMessage odfEmailMessage) {
        MessageBody messageBody = new MessageBody();
        odfEmailMessage.getText().ifPresent(text -> {
            messageBody.setBodyType(BodyType.Text);
            messageBody.setText(text);
        });
        odfEmailMessage.getHtml().ifPresent(html -> {
            messageBody.setBodyType(BodyType.HTML);
            messageBody.setText(html);
        });
        return messageBody;
    }

    private EmailAddress toNativeEmailAddress(OdfEmailAddress odfEmailAddress) {
        EmailAddress emailAddress = new EmailAddress();
        emailAddress.setAddress(odfEmailAddress.getAddress().replace(" ", ""));
        return emailAddress;
    }

    /**
     * Keeps the collection's item order and maps each entry to an OdfEmailAddress with both
     * address and name.
     */
    private List<OdfEmailAddress> toOdfEmailAddresses(EmailAddressCollection addressCollection) {
        return addressCollection.getItems().stream()
                .map(this::toOdfEmailAddress)
                .collect(Collectors.toList());
    }

    private OdfEmailAddress toOdfEmailAddress(EmailAddress nativeAddress) {
        return OdfEmailAddress.of(nativeAddress.getAddress(), nativeAddress.getName());
    }

    /**
     * Any exception from a single attachment aborts the loop and propagates; doForward wraps it as
     * "retrieve attachments".
     */
    protected List<OdfEmailAttachment> toOdfAttachments(EmailMessage nativeMessage) throws Exception {
        List<OdfEmailAttachment> result = new ArrayList<>();
        for (Attachment a : nativeMessage.getAttachments()) {
            result.add(EwsAttachmentConverter.toOdfAttachment(a));
        }
        return result;
    }

    // Falls back to an empty text body when the body property is not available
    private MessageBody getBody(EmailMessage nativeMessage) throws ServiceLocalException {
        // Only ServiceObjectPropertyException is absorbed; any other ServiceLocalException still
        // propagates to setOrThrow and is wrapped there.
        try {
            return nativeMessage.getBody();
        } catch (ServiceObjectPropertyException ignored) {
            return new MessageBody(BodyType.Text, "");
        }
    }

    /**
     * The match ignores case, so "high" and "HIGH" select the same constant. This also accepts the
     * names that doForward produces with Importance.toString().
     */
    private Importance toImportance(String name) {
        return Arrays.stream(Importance.values())
                .filter(importance -> importance.name().equalsIgnoreCase(name))
                .findFirst().orElseThrow(() -> new IllegalStateException(String.format("No enum constant '%s'", name)));
    }

    /**
     * For example, errorMessage("set importance") wraps a cause e as "Error while trying to set
     * importance", keeping e as the cause.
     */
    private Function<Exception, EwsEmailClientException> errorMessage(String message) {
        return (e) -> new EwsEmailClientException("Error while trying to " + message, e);
    }

    /**
     * The supplier's result is handed straight to the consumer, null included. Exceptions from
     * either side, unchecked ones too, are wrapped by wrapWith, so an EwsEmailClientException
     * thrown inside is wrapped again.
     */
    private <T> void setOrThrow(Callable<T> supplier, ThrowingConsumer<T> consumer, Function<? super Exception, ? extends RuntimeException> wrapWith) {
        try {
            consumer.accept(supplier.call());
        } catch (Exception e) {
            throw wrapWith.apply(e);
        }
    }

    /**
     * The same wrapping as setOrThrow, for a value the caller keeps; it is used to construct the
     * native message.
     */
    private <T> T getOrThrow(Callable<T> supplier, Function<? super Exception, ? extends RuntimeException> wrapWith) {
        try {
            return supplier.call();
        } catch (Exception e) {
            throw wrapWith.apply(e);
        }
    }


    /**
     * With an empty Optional the consumer never runs, so the native property keeps its current
     * value. The supplier and the consumer are guarded separately because the consumer runs inside
     * ifPresent's lambda.
     */
    private <T> void setOptionalOrThrow(Callable<Optional<T>> supplier, ThrowingConsumer<T> consumer, Function<? super Exception, ? extends RuntimeException> wrapWith) {
        final Optional<T> value;
        try {
            value = supplier.call();
        } catch (Exception e) {
            throw wrapWith.apply(e);
        }

        value.ifPresent(t -> {
            try {
                consumer.accept(t);
            } catch (Exception e) {
                throw wrapWith.apply(e);
            }
        });
    }

}
