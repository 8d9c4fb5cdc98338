/*
 * Reads a message's follow-up flag from its extended properties and returns it as an
 * OdfFollowupFlag. The status decides whether a flag exists at all, and the start, due and
 * completion times are added only when they are present, converted to UTC. All reads use the
 * property collection taken from the message at construction.
 */
package com.dorsadex.dw.mail.ews;

import com.dorsadex.dw.mail.OdfFollowupFlag;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.Optional;

import microsoft.exchange.webservices.data.core.exception.service.local.ServiceLocalException;
import microsoft.exchange.webservices.data.core.service.item.EmailMessage;
import microsoft.exchange.webservices.data.misc.OutParam;
import microsoft.exchange.webservices.data.property.complex.ExtendedPropertyCollection;
import microsoft.exchange.webservices.data.property.definition.ExtendedPropertyDefinition;

@Deprecated
class EwsFlagReader {
    private final ExtendedPropertyCollection properties;

    EwsFlagReader(EmailMessage message) throws ServiceLocalException {
        properties = message.getExtendedProperties();
    }

    /**
     * Returns empty whenever the status property is absent or null, even if date properties are
     * set; otherwise each missing date is passed to the flag as null.
     */
    Optional<OdfFollowupFlag> getFlag() {
        return readValue(EwsExtendedProperty.FLAG_STATUS, Integer.class)
                .map(OdfFollowupFlag.Status::of)
                .map(status -> new OdfFollowupFlag(
                        status,
                        readStartDateTime(),
                        readDueDateTime(),
                        readCompletedDateTime()
                ));
    }

    private ZonedDateTime readStartDateTime() {
        return readValue(EwsExtendedProperty.FLAG_START_TIME, Date.class)
                .map(EwsFlagReader::toZonedDateTime)
                .orElse(null);
    }

    private ZonedDateTime readDueDateTime() {
        return readValue(EwsExtendedProperty.FLAG_DUE_TIME, Date.class)
                .map(EwsFlagReader::toZonedDateTime)
                .orElse(null);
    }

    private ZonedDateTime readCompletedDateTime() {
        return readValue(EwsExtendedProperty.FLAG_COMPLETE_TIME, Date.class)
                .map(EwsFlagReader::toZonedDateTime)
                .orElse(null);
    }

    /**
     * Returns empty both when tryGetValue reports failure and when it succeeds with a null value.
     */
    private <T> Optional<T> readValue(ExtendedPropertyDefinition property, Class<T> type) {
        OutParam<T> outParam = new OutParam<>();
        boolean success = properties.tryGetValue(type, property, outParam);
        return success ? Optional.ofNullable(outParam.getParam()) : Optional.empty();
    }

    private static ZonedDateTime toZonedDateTime(Date date) {
        // Converts at offset UTC whatever the JVM's zone is; for example, an instant of 12:00Z
        // becomes 12:00Z rather than local time.
        return ZonedDateTime.ofInstant(date.toInstant(), ZoneOffset.UTC);
    }
}
