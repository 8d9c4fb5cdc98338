package com.dorsadex.dw.mail.util;

import com.microsoft.graph.models.Message;
import com.microsoft.graph.models.Recipient;
import com.dorsadex.dw.mail.OdfEmailAddress;
import com.dorsadex.dw.mail.OdfEmailMessage;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class MessageUtils {

        /**
         * Checks if the given recipient on "To" field exists in the message
         *
         * @param message Graph API message to check to: recipient
         * @param recipientAddress email address to look for, compared ignoring case
         * @return true if "To" field contains the given email address, false otherwise
         */
        public static boolean hasRecipient(final Message message, final String recipientAddress) {
            // A null message or a null toRecipients list means an empty list, so the result is
            // false.
            final List<Recipient> recipients = Optional.ofNullable(message)
                    .map(msg -> msg.toRecipients)
                    .orElse(Collections.emptyList());
            for (Recipient recipient : recipients) {
                // A null recipient, email address or address is skipped rather than throwing.
                final Optional<String> recipientEmailAddress = Optional.ofNullable(recipient)
                        .map(rcp -> rcp.emailAddress)
                        .map(emailAddress -> emailAddress.address);
                // A null recipientAddress never matches, since equalsIgnoreCase returns false for
                // null.
                if (recipientEmailAddress.isPresent() && recipientEmailAddress.get()
                        .equalsIgnoreCase(recipientAddress)) {
                    return true;
                }
            }
            return false;
        }

    /**
     * Checks if the given recipient on "To" field exists in the message
     *
     * @param message odf message to check to: recipient
     * @param recipientAddress email address to look for, compared ignoring case
     * @return true if "To" field contains the given email address, false otherwise
     */
    public static boolean hasRecipient(final OdfEmailMessage message, final String recipientAddress) {
        // A null message or a null To list gives an empty list and so false.
        final List<OdfEmailAddress> recipients = Optional.ofNullable(message)
                .map(OdfEmailMessage::getTo)
                .orElse(Collections.emptyList());
        // Only To is checked, never CC or BCC; null or empty addresses are filtered out before
        // comparing.
        return recipients.stream()
                .map(OdfEmailAddress::getAddress)
                .filter(StringUtils::isNotEmpty)
                .anyMatch(address -> address.equalsIgnoreCase(recipientAddress));
    }

    private MessageUtils() {
        }
}
