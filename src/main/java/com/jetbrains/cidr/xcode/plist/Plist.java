package com.jetbrains.cidr.xcode.plist;

import com.jetbrains.cidr.xcode.Dictionary;
import com.jetbrains.cidr.xcode.XCLog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.TimeZone;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The top dictionary of a property list, as read by a {@link PlistDriver}.
 */
public class Plist extends Dictionary {
  /**
   * The form of &lt;date&gt; values: ISO 8601 in UTC, e.g. 2024-01-05T12:00:00Z.
   */
  public static final DateFormat XCODE_DATE_FORMAT = createDateFormat();

  private static DateFormat createDateFormat() {
    final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format;
  }

  /**
   * Parses an ISO 8601 date; gives null for text of another form.
   */
  @Nullable
  public static Date parseDate(@NotNull String text) {
    try {
      return Date.from(OffsetDateTime.parse(text.trim()).toInstant());
    }
    catch (DateTimeParseException e) {
      XCLog.LOG.debug("Cannot parse date: " + text);
      return null;
    }
  }

  /**
   * Like {@link Dictionary#checked(Object, Class)}; a value of another class is logged with its key.
   */
  @Nullable
  public static <T> T checked(@Nullable @NonNls String key, @Nullable Object value, @Nullable Class<T> valueClass) {
    final T result = checked(value, valueClass);
    if (result == null && value != null) {
      XCLog.LOG.debug("Unexpected value " + (key == null ? "" : "of " + key + " ") + ": " + value.getClass().getName());
    }
    return result;
  }
}
