/*
 * Converts between java.time values and the Graph DateTimeTimeZone model. Outgoing values are
 * always turned into a UTC instant string. Incoming values are parsed as a local date-time placed
 * in the named zone.
 */
package com.dorsadex.dw.mail.util;

import com.microsoft.graph.models.DateTimeTimeZone;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Objects;

public class DateTimeUtils {

  public static DateTimeTimeZone toDateTimeTimeZone(final Instant instant) {
    Objects.requireNonNull(instant, "Instant must not be null");
    final DateTimeTimeZone dateTime = new DateTimeTimeZone();
    // Instant.toString gives ISO-8601 text in UTC ending in Z.
    dateTime.dateTime = instant.toString();
    dateTime.timeZone = "UTC";
    return dateTime;
  }

  public static DateTimeTimeZone toDateTimeTimeZone(final ZonedDateTime dateTime) {
    Objects.requireNonNull(dateTime, "ZonedDateTime must not be null");
    return toDateTimeTimeZone(dateTime.toInstant());
  }

  public static ZonedDateTime toZonedDateTime(final DateTimeTimeZone dateTime) {
    if (dateTime == null || dateTime.dateTime == null || dateTime.timeZone == null)
      throw new NullPointerException("Expected non-null date time and time zone");
    // The text must be an ISO local date-time with no offset. ZoneId.of throws DateTimeException
    // for an unknown zone ID.
    return LocalDateTime.parse(dateTime.dateTime).atZone(ZoneId.of(dateTime.timeZone));
  }

  private DateTimeUtils() {
  }
}
