/*
 * Holds a message's follow-up flag status together with optional start, due and completed times,
 * and converts it to the Microsoft Graph FollowupFlag model and to and from EWS integer flag
 * indices. The times may be null: the getters wrap them in Optional, and toGraphFollowupFlag
 * converts only the present ones through DateTimeUtils. The nested Status enum matches Graph
 * values by constant name and maps the EWS indices with fixed switches.
 */
package com.dorsadex.dw.mail;

import com.microsoft.graph.models.FollowupFlag;
import com.microsoft.graph.models.FollowupFlagStatus;
import com.dorsadex.dw.mail.util.DateTimeUtils;

import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

/**
 * Represent the follow-up flag associated with a message.
 */
public class OdfFollowupFlag {

    private final Status status;
    private final ZonedDateTime startDateTime;
    private final ZonedDateTime dueDateTime;
    private final ZonedDateTime completedDateTime;

    /**
     * Creates a flag with no times, so all three time getters return empty.
     */
    public OdfFollowupFlag(final Status status) {
        this(status, null, null, null);
    }

    public OdfFollowupFlag(
            final Status status, final ZonedDateTime startDateTime,
            final ZonedDateTime dueDateTime, final ZonedDateTime completedDateTime) {
        // Status is mandatory and a null throws NullPointerException, while each time may be null.
        this.status = Objects.requireNonNull(status, "Status must not be null");
        this.startDateTime = startDateTime;
        this.dueDateTime = dueDateTime;
        this.completedDateTime = completedDateTime;
    }

    public Status getStatus() {
        return status;
    }

    public Optional<ZonedDateTime> getStartDateTime() {
        return Optional.ofNullable(startDateTime);
    }

    public Optional<ZonedDateTime> getDueDateTime() {
        return Optional.ofNullable(dueDateTime);
    }

    public Optional<ZonedDateTime> getCompletedDateTime() {
        return Optional.ofNullable(completedDateTime);
    }

    public FollowupFlag toGraphFollowupFlag() {
        final var flag = new FollowupFlag();
        flag.flagStatus = status.toGraphFollowupFlagStatus();
        // An absent time leaves the Graph field null instead of holding a converted value.
        flag.startDateTime = getStartDateTime().map(DateTimeUtils::toDateTimeTimeZone).orElse(null);
        flag.dueDateTime = getDueDateTime().map(DateTimeUtils::toDateTimeTimeZone).orElse(null);
        flag.completedDateTime = getCompletedDateTime().map(DateTimeUtils::toDateTimeTimeZone)
                .orElse(null);
        return flag;
    }

    @Override
    public String toString() {
        return "OdfFollowupFlag{" + "status=" + status + ", startDateTime=" + startDateTime
                + ", dueDateTime=" + dueDateTime + ", completedDateTime=" + completedDateTime + '}';
    }

    public enum Status {
        NOT_FLAGGED,
        COMPLETE,
        FLAGGED,
        UNEXPECTED_VALUE;

        public FollowupFlagStatus toGraphFollowupFlagStatus() {
            // Matches by name ignoring case, so FLAGGED would match a Graph constant spelled
            // Flagged; if nothing matches, for example UNEXPECTED_VALUE without a same-named Graph
            // constant, IllegalStateException is thrown.
            return Arrays.stream(FollowupFlagStatus.values())
                    .filter(value -> value.name().equalsIgnoreCase(name()))
                    .findFirst()
                    .orElseThrow(
                            () -> new IllegalStateException(
                                    String.format("Unable to convert '%s' to Graph FollowupFlagStatus", name())));
        }

        public int toEwsFlagIndex() {
            return switch (this) {
                case NOT_FLAGGED -> 0;
                case COMPLETE -> 1;
                case FLAGGED -> 2;
                // UNEXPECTED_VALUE reaches this default and yields 0, so passing its index back
                // through of(int) gives NOT_FLAGGED rather than the original constant.
                default -> 0;
            };
        }

        public static Status of(final FollowupFlagStatus status) {
            // Unlike the Graph conversion, valueOf is exact and case-sensitive: a Graph name that
            // differs from a constant even in case throws IllegalArgumentException.
            return Status.valueOf(status.name());
        }

        /**
         * Converts EWS FlagStatus to Status respective value.
         * Mapping between EWS FlagStatus - Status:
         * 0 - Status.NOT_FLAGGED
         * 1 - Status.COMPLETE
         * 2 - Status.FLAGGED
         * Any other index maps to Status.NOT_FLAGGED.
         *
         * @param ewsFlagIndex EWS flag status index
         * @return the matching status
         */
        public static Status of(final int ewsFlagIndex) {
            // Inverse of toEwsFlagIndex for the first three constants; for example 2 gives
            // FLAGGED, and FLAGGED gives 2 again.
            return switch (ewsFlagIndex) {
                case 1 -> COMPLETE;
                case 2 -> FLAGGED;
                default -> NOT_FLAGGED;
            };
        }

    }
}
