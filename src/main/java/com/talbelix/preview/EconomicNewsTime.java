/*
 * Formats an ISO offset timestamp as "yyyy-MM-dd HH:mm" in the fixed Europe/Istanbul zone,
 * whatever the device's zone is. Null or unparsable input gives "—".
 */
package com.talbelix.preview;

import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

final class EconomicNewsTime {
  private static final DateTimeFormatter DISPLAY =
      DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.ROOT)
          .withZone(ZoneId.of("Europe/Istanbul"));

  static String format(String timestamp) {
    try {
      return DISPLAY.format(OffsetDateTime.parse(timestamp).toInstant());
    } catch (RuntimeException ignored) {
      return "—";
    }
  }
}
