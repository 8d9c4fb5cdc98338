/*
 * Converts mail messages in both directions between the project's Odf model and the Microsoft
 * Graph SDK model. toNativeMessage builds a Graph Message from an OdfEmailMessage, and each
 * attachment passes a size check before it becomes a FileAttachment. toOdfMessage goes the other
 * way, and FetchOptions decides whether it makes further Graph calls through the held client to
 * load a user's file attachments and raw MIME content. The client is the only state, and only the
 * reading path uses it.
 */
package com.dorsadex.dw.mail.graph;

import com.microsoft.graph.http.BaseCollectionPage;
import com.microsoft.graph.models.Attachment;
import com.microsoft.graph.models.BodyType;
import com.microsoft.graph.models.EmailAddress;
import com.microsoft.graph.models.FileAttachment;
import com.microsoft.graph.models.FollowupFlag;
import com.microsoft.graph.models.Importance;
import com.microsoft.graph.models.ItemBody;
import com.microsoft.graph.models.Message;
import com.microsoft.graph.models.Recipient;
import com.microsoft.graph.requests.AttachmentCollectionPage;
import com.microsoft.graph.requests.GraphServiceClient;
import com.dorsadex.dw.mail.FetchOptions;
import com.dorsadex.dw.mail.OdfEmailAddress;
import com.dorsadex.dw.mail.OdfEmailAttachment;
import com.dorsadex.dw.mail.OdfEmailMessage;
import com.dorsadex.dw.mail.OdfFollowupFlag;
import com.dorsadex.dw.mail.util.DateTimeUtils;

import java.io.IOException;
import java.io.InputStream;
import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import okhttp3.Request;

import org.apache.commons.io.IOUtils;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;
import static java.util.Collections.emptyList;
import static java.util.stream.Collectors.toList;

public class GraphMessageConverter {

	/**
	 * The limit is in bytes: 3 * 1024 * 1024 = 3,145,728. Content of exactly that length passes,
	 * and one byte more throws.
	 */
	private static final int FILE_ATTACHMENT_SIZE_LIMIT = 3 * 1024 * 1024; // 3Mb

	private final GraphServiceClient<Request> client;

	/**
	 * Package-private, so only code in this package can create a converter.
	 */
	GraphMessageConverter(GraphServiceClient<Request> client) {
		this.client = client;
	}

	public Message toNativeMessage(OdfEmailMessage odfMessage) {
		final Message nativeMessage = new Message();
		odfMessage.getFrom()
				.map(this::toNativeEmailAddress)
				.ifPresent(from -> nativeMessage.from = from);

		// The four recipient getters are streamed with no null check, so they must return lists.
		// An empty list gives an empty Graph list, not null.
		nativeMessage.toRecipients = odfMessage.getTo()
				.stream()
				.map(this::toNativeEmailAddress)
				.collect(toList());

		nativeMessage.ccRecipients = odfMessage.getCc()
				.stream()
				.map(this::toNativeEmailAddress)
				.collect(toList());

		nativeMessage.bccRecipients = odfMessage.getBcc()
				.stream()
				.map(this::toNativeEmailAddress)
				.collect(toList());

		nativeMessage.replyTo = odfMessage.getReplyTo()
				.stream()
				.map(this::toNativeEmailAddress)
				.collect(toList());

		odfMessage.getSubject().ifPresent(subj -> nativeMessage.subject = subj);
		// HTML is applied after text, so when both are present the HTML body overwrites the text
		// body. Only one body reaches Graph.
		odfMessage.getText().ifPresent(text -> nativeMessage.body = toBody(text, BodyType.TEXT));
		odfMessage.getHtml().ifPresent(html -> nativeMessage.body = toBody(html, BodyType.HTML));

		nativeMessage.isRead = !odfMessage.isUnread();
		// Enum valueOf needs an exact, case-sensitive constant name. Any other string throws
		// IllegalArgumentException.
		odfMessage.getImportance()
				.ifPresent(importanceValue -> nativeMessage.importance = Importance.valueOf(importanceValue));

		nativeMessage.isDraft = odfMessage.isDraft();

		// With no attachments the field stays null, not an empty page. Otherwise all attachments
		// go in one page with no next-page request.
		if (!odfMessage.getAttachments().isEmpty()) {
			final List<Attachment> attachments = odfMessage.getAttachments().stream()
					.map(this::toNativeAttachment)
					.collect(Collectors.toList());

			nativeMessage.attachments = new AttachmentCollectionPage(attachments, null);
		}

		return nativeMessage;
	}

	/**
	 * Used for from and every recipient list: the personal name maps to name and the address maps
	 * to address.
	 */
	private Recipient toNativeEmailAddress(OdfEmailAddress odfEmailAddress) {
		final Recipient recipient = new Recipient();
		recipient.emailAddress = new EmailAddress();
		recipient.emailAddress.name = odfEmailAddress.getPersonal();
		recipient.emailAddress.address = odfEmailAddress.getAddress();
		return recipient;
	}

	private ItemBody toBody(String content, BodyType contentType) {
		final ItemBody itemBody = new ItemBody();
		itemBody.content = content;
		itemBody.contentType = contentType;
		return itemBody;
	}

	/**
	 * The size check runs first, so oversized content throws GraphEmailClientException before any
	 * attachment object is built.
	 */
	public FileAttachment toNativeAttachment(OdfEmailAttachment odfAttachment) {
		validateAttachmentSize(odfAttachment);

		FileAttachment nativeAttachment = new FileAttachment();
		nativeAttachment.name = odfAttachment.getFileName();
		nativeAttachment.isInline = odfAttachment.isInline();
		nativeAttachment.contentId = odfAttachment.getContentId();
		nativeAttachment.contentType = odfAttachment.getMimeType();
		nativeAttachment.contentBytes = odfAttachment.getContent();
		// The explicit OData type marks the serialized attachment as a file attachment, since
		// Attachment is a polymorphic type.
		nativeAttachment.oDataType = "microsoft.graph.FileAttachment"; // NOSONAR

		return nativeAttachment;
	}

	public OdfEmailMessage toOdfMessage(Message nativeMessage, String userId) {
		return toOdfMessage(nativeMessage, userId, new FetchOptions());
	}

	/**
	 * The plain fields are copied first, then optional attachment and MIME loading, each of which
	 * can make a Graph request for userId. Null Graph values are mostly skipped or given defaults.
	 */
	public OdfEmailMessage toOdfMessage(Message nativeMessage, String userId, FetchOptions fetchOptions) {
		OdfEmailMessage.EmailMessageBuilder builder = OdfEmailMessage.builder();
		builder.id(nativeMessage.id);
		builder.internetMessageId(nativeMessage.internetMessageId);
		builder.conversationId(nativeMessage.conversationId);
		builder.subject(nativeMessage.subject);
		Optional.ofNullable(nativeMessage.from).map(this::toOdfEmailAddress).ifPresent(builder::from);
		Optional.ofNullable(nativeMessage.toRecipients).map(this::toOdfEmailAddresses).ifPresent(builder::to);
		Optional.ofNullable(nativeMessage.ccRecipients).map(this::toOdfEmailAddresses).ifPresent(builder::cc);
		Optional.ofNullable(nativeMessage.bccRecipients).map(this::toOdfEmailAddresses).ifPresent(builder::bcc);
		Optional.ofNullable(nativeMessage.replyTo).map(this::toOdfEmailAddresses).ifPresent(builder::replyTo);
		Optional.ofNullable(nativeMessage.importance).map(String::valueOf).ifPresent(builder::importance);

		Optional.ofNullable(nativeMessage.createdDateTime).map(OffsetDateTime::toZonedDateTime).ifPresent(builder::createdAt);
		Optional.ofNullable(nativeMessage.sentDateTime).map(OffsetDateTime::toZonedDateTime).ifPresent(builder::sentAt);
		Optional.ofNullable(nativeMessage.receivedDateTime).map(OffsetDateTime::toZonedDateTime).ifPresent(builder::receivedAt);

		// html is set only for an HTML body, but text receives the body content whatever its type.
		// So an HTML body fills both html and text with the same HTML string. uniqueBody follows
		// the same rule.
		Optional.ofNullable(nativeMessage.body).filter(body -> body.contentType == BodyType.HTML).map(body -> body.content)
				.ifPresent(builder::html);
		Optional.ofNullable(nativeMessage.body).map(body -> body.content).ifPresent(builder::text);
		Optional.ofNullable(nativeMessage.uniqueBody).filter(uniqueBody -> uniqueBody.contentType == BodyType.HTML).map(uniqueBody -> uniqueBody.content)
				.ifPresent(builder::uniqueHtml);
		Optional.ofNullable(nativeMessage.uniqueBody).map(uniqueBody -> uniqueBody.content).ifPresent(builder::uniqueText);

		builder.parentFolder(nativeMessage.parentFolderId);
		// unread is true only when isRead is explicitly FALSE. A null isRead gives unread false.
		builder.unread(FALSE.equals(nativeMessage.isRead));

		if(fetchOptions.isReadAttachments()) {
			// Each converted attachment is passed to builder.attachments one at a time.
			readOdfAttachments(nativeMessage, userId).forEach(builder::attachments);
		}

		if (fetchOptions.isReadEmlFile()) {
			readMimeContent(nativeMessage, userId).ifPresent(builder::emlFile);
		}

		// A flag with no status is dropped entirely, even if its dates are set.
		if (nativeMessage.flag != null && nativeMessage.flag.flagStatus != null) {
			builder.flag(toOdfFollowupFlag(nativeMessage.flag));
		}

		// A null category list becomes an empty list, and a null isDraft becomes false.
		builder.categories(Optional.ofNullable(nativeMessage.categories).orElse(emptyList()));

		builder.draft(Optional.ofNullable(nativeMessage.isDraft).orElse(false));

		return builder.build();
	}

	/**
	 * Returns the items of the current page, or an empty list if there is no page.
	 */
	public <T> List<T> readPage(BaseCollectionPage<T, ?> page) {
		return page != null ? page.getCurrentPage() : emptyList();
	}

	private OdfEmailAddress toOdfEmailAddress(Recipient nativeAddress) {
		// Returns null when the recipient has no emailAddress. toOdfEmailAddresses filters these
		// nulls out, and for from, Optional.map turns the null into empty, so from is left unset.
		return nativeAddress.emailAddress != null ? OdfEmailAddress.of(nativeAddress.emailAddress.address, nativeAddress.emailAddress.name) : null;
	}

	private List<OdfEmailAddress> toOdfEmailAddresses(List<Recipient> addressCollection) {
		return addressCollection.stream().map(this::toOdfEmailAddress).filter(Objects::nonNull).collect(toList());
	}

	private Stream<OdfEmailAttachment> readOdfAttachments(Message nativeMessage, String userId) {

		// The Graph request is made only when hasAttachments is exactly TRUE and the message has
		// an id. Only the items of the returned page are used, and attachments that are not
		// FileAttachment are skipped.
		if (TRUE.equals(nativeMessage.hasAttachments) && nativeMessage.id != null) {
			final AttachmentCollectionPage attachments = client.users(userId).messages(nativeMessage.id).attachments().buildRequest().get();
			return readPage(attachments).stream()
					.filter(FileAttachment.class::isInstance)
					.map(FileAttachment.class::cast)
					.map(this::toOdfAttachment);
		}
		return Stream.empty();

	}

	private OdfEmailAttachment toOdfAttachment(FileAttachment nativeAttachment) {
		// A null isInline becomes false. The Graph attachment id is kept as the last argument.
		return new OdfEmailAttachment(
				nativeAttachment.name, nativeAttachment.contentBytes, nativeAttachment.contentType,
				TRUE.equals(nativeAttachment.isInline), nativeAttachment.contentId, nativeAttachment.id);
	}

	/**
	 * Downloads the raw MIME content of the message for userId. The try-with-resources closes the
	 * stream. An IOException from reading or from closing is wrapped in GraphEmailClientException.
	 * A message with no id, or a null stream, gives empty.
	 */
	private Optional<byte[]> readMimeContent(Message nativeMessage, String userId) {
		if (nativeMessage.id != null) {
			try (InputStream inputStream = client.users(userId)
					.messages(nativeMessage.id)
					.content()
					.buildRequest()
					.get()) {
				return Optional.ofNullable(inputStream).map(stream -> {
					try {
						return IOUtils.toByteArray(stream);
					} catch (IOException e) {
						throw new GraphEmailClientException("Unable to read message MIME content", e);
					}
				});
			} catch (IOException e) {
				throw new GraphEmailClientException("Unable to read message MIME content", e);
			}
		}

		return Optional.empty();
	}

	public void validateAttachmentSize(OdfEmailAttachment attachment) {
		// Null content passes the check.
		if (attachment.getContent() != null && attachment.getContent().length > FILE_ATTACHMENT_SIZE_LIMIT) {
			throw new GraphEmailClientException(String.format("FileAttachment can't be bigger than %d bytes.", FILE_ATTACHMENT_SIZE_LIMIT));
		}

	}

	/**
	 * Each of the three dates is converted through DateTimeUtils when present and is otherwise
	 * left null. The status goes through OdfFollowupFlag.Status.of.
	 */
	private static OdfFollowupFlag toOdfFollowupFlag(FollowupFlag flag) {
		ZonedDateTime startDateTime = Optional.ofNullable(flag.startDateTime)
				.map(DateTimeUtils::toZonedDateTime)
				.orElse(null);

		ZonedDateTime dueDateTime = Optional.ofNullable(flag.dueDateTime)
				.map(DateTimeUtils::toZonedDateTime)
				.orElse(null);

		ZonedDateTime completedDateTime = Optional.ofNullable(flag.completedDateTime)
				.map(DateTimeUtils::toZonedDateTime)
				.orElse(null);

		return new OdfFollowupFlag(
				OdfFollowupFlag.Status.of(flag.flagStatus),
				startDateTime,
				dueDateTime,
				completedDateTime
		);
	}
}
