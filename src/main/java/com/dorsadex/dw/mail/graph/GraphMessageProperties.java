/*
 * Holds a fixed list of Graph message property names joined into one comma-separated string. It
 * covers the fields GraphMessageConverter.toOdfMessage reads, plus sender, which the converter
 * does not read.
 */
package com.dorsadex.dw.mail.graph;

import java.util.Arrays;
import java.util.List;

public class GraphMessageProperties {

	private static final List<String> baseProperties = Arrays.asList(
			"id", "internetMessageId", "conversationId", "subject", "from", "sender", "toRecipients",
			"ccRecipients", "bccRecipients", "replyTo", "importance",
			"createdDateTime", "sentDateTime", "receivedDateTime",
			"body", "uniqueBody",
			"parentFolderId", "isRead", "flag", "categories", "isDraft", "hasAttachments"
	);

	/**
	 * Joined once at class load with commas and no spaces, so it begins
	 * "id,internetMessageId,conversationId".
	 */
	private static final String selectProperties = String.join(",", baseProperties);

	public String getSelectProperties() {
		return selectProperties;
	}
}
