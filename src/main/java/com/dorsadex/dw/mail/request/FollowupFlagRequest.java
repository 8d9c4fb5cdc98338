package com.dorsadex.dw.mail.request;

import com.dorsadex.dw.mail.OdfEmailMessage;
import com.dorsadex.dw.mail.OdfFollowupFlag;

import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * Set a follow-up flag for the message.
 *
 */
public class FollowupFlagRequest {
    private final String messageId;
    private final OdfFollowupFlag flag;
    private final boolean setReminder;
    /**
     * Read only when setReminder is true; holds 15 unless withReminder(int) changed it.
     */
    private final int reminderMinutesBeforeStart;

    private FollowupFlagRequest(final Builder builder) {
        this.messageId = builder.messageId;
        this.flag = builder.flag;
        this.setReminder = builder.setReminder;
        this.reminderMinutesBeforeStart = builder.reminderMinutesBeforeStart;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Returns ID of the message for which to set a follow-up flag.
     *
     * @return ID of the message for which to set a follow-up flag.
     */
    public String getMessageId() {
        return messageId;
    }

    /**
     * Returns follow-up flag to set for the message.
     *
     * @return follow-up flag to set for the message
     */
    public OdfFollowupFlag getFlag() {
        return flag;
    }

    /**
     * Determine whether a reminder should be set.
     *
     * @return {@code true} if should set a reminder, or {@code false} otherwise
     */
    public boolean shouldSetReminder() {
        return setReminder;
    }

    /**
     * Returns number of minutes before the start of the follow-up flag to set a reminder.
     *
     * @return number of minutes before the start of the follow-up flag to set a reminder
     */
    public int getReminderMinutesBeforeStart() {
        return reminderMinutesBeforeStart;
    }

    public static final class Builder {
        private String messageId;
        private OdfFollowupFlag flag;
        private boolean setReminder;
        /**
         * Default used by withReminder() when no minutes are given.
         */
        private int reminderMinutesBeforeStart = 15;

        /**
         * Sets ID of the message to flag.
         *
         * @param messageId ID of the message to flag; must not be {@code null}
         * @return this {@code Builder}
         */
        public Builder withMessage(final String messageId) {
            this.messageId = Objects.requireNonNull(messageId, "Message ID is null");
            return this;
        }

        /**
         * Sets ID of the message to flag.
         *
         * @param message message instance; must not be {@code null}
         * @return this {@code Builder}
         * @throws NullPointerException if message ID is null
         */
        public Builder withMessage(final OdfEmailMessage message) {
            return withMessage(message.getId().orElseThrow(
                    () -> new NullPointerException("Message ID is null")
            ));
        }

        /**
         * Sets follow-up flag for the message.
         *
         * @param flag follow-up flag for the message; must not be {@code null}
         * @return this {@code Builder}
         */
        public Builder withFlag(final OdfFollowupFlag flag) {
            // Each flag setter replaces the flag, so whichever is called last wins.
            this.flag = Objects.requireNonNull(flag, "Flag is null");
            return this;
        }

        /**
         * Sets message follow-up flag as flagged.
         *
         * <p>No start and due dates are set.</p>
         *
         * @return this {@code Builder}
         */
        public Builder withFlaggedStatus() {
            this.flag = new OdfFollowupFlag(OdfFollowupFlag.Status.FLAGGED);
            return this;
        }

        /**
         * Sets message follow-up flag as flagged.
         *
         * <p>Sets follow-up flag {@code StartDate} to {@link ZonedDateTime#now() now} and
         * {@code DueDate} to {@code duration}.</p>
         *
         * @param duration the duration of time between the {@link ZonedDateTime#now() current time} and the due date
         * @return this {@code Builder}
         */
        public Builder withFlaggedStatus(final Duration duration) {
            // Taken in the system default time zone. The due time is start plus duration; for
            // Duration.ofHours(48) it lands exactly 48 hours after the start. A null duration
            // throws NullPointerException.
            ZonedDateTime startDateTime = ZonedDateTime.now();
            ZonedDateTime dueDateTime = startDateTime.plus(duration);
            this.flag = new OdfFollowupFlag(OdfFollowupFlag.Status.FLAGGED, startDateTime,
                    dueDateTime, null);
            return this;
        }

        /**
         * Sets message follow-up flag as not flagged.
         *
         * @return this {@code Builder}
         */
        public Builder withNotFlaggedStatus() {
            this.flag = new OdfFollowupFlag(OdfFollowupFlag.Status.NOT_FLAGGED);
            return this;
        }

        /**
         * Sets message follow-up flag as completed.
         *
         * <p>Sets follow-up flag {@code CompleteDate} to {@link ZonedDateTime#now() now}
         * and {@code Status} to {@link OdfFollowupFlag.Status#COMPLETE COMPLETE}.</p>
         *
         * @return this {@code Builder}
         */
        public Builder withCompleteStatus() {
            ZonedDateTime completedDateTime = ZonedDateTime.now();
            // Start and due are passed as null; only the completion time is set, to the current
            // time in the system default zone.
            this.flag = new OdfFollowupFlag(OdfFollowupFlag.Status.COMPLETE, null,
                    null, completedDateTime);
            return this;
        }

        /**
         * Sets to add a reminder for the message with default 15 minutes before start time.
         *
         * @return this {@code Builder}
         */
        public Builder withReminder() {
            // Keeps the current minutes value, which is 15 unless withReminder(int) was called
            // earlier.
            this.setReminder = true;
            return this;
        }

        /**
         * Sets to add a reminder for the message.
         *
         * @param minutesBeforeStart number of minutes before the start of the follow-up flag to set a reminder
         * @return this {@code Builder}
         * @throws IllegalArgumentException if {@code minutesBeforeStart} is negative
         */
        public Builder withReminder(final int minutesBeforeStart) {
            // Only negative values are rejected; 0 passes.
            if (minutesBeforeStart < 0) {
                throw new IllegalArgumentException("Must be a positive value");
            }
            this.setReminder = true;
            this.reminderMinutesBeforeStart = minutesBeforeStart;
            return this;
        }

        public FollowupFlagRequest build() {
            if (StringUtils.isEmpty(messageId)) {
                throw new IllegalStateException("Message ID must be set");
            }
            // The reminder is optional; the flag is not.
            if (flag == null) {
                throw new IllegalStateException("Flag status must be set");
            }
            return new FollowupFlagRequest(this);
        }
    }
}
