/*
 * Static helpers turn instants and durations into player-facing text. Dates and times use
 * fixed-pattern formatters, and countdowns use a digit clock string. Duration phrases use language
 * keys of the form time.<unit>, with s added unless the count is 1. roughly rounds a duration to a
 * whole unit and then hands it to duration, which names it in the largest unit that divides it
 * exactly.
 */
package com.syletia.seasons.core.season;

import com.syletia.seasons.core.message.Messages;

import java.time.Duration;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * Player-facing time formatting. Two deliberately different generators live here:
 *
 * <ul>
 *   <li>the real-date strings ({@link #day}, {@link #time}) — self-explanatory stamps, never translated;
 *   <li>the phrase builders ({@link #roughly}, {@link #duration}) — route through {@link Messages}, so the phrase
 *       (minute, hour, day, the {@code s}) is localised while the number ({@code {n}}) stays a bare digit.
 * </ul>
 */
public final class HumanTime {

  /**
   * Locale.ROOT keeps the output independent of the server's default locale; the z pattern prints
   * the zone's short name.
   */
  private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm z", Locale.ROOT);
  private static final DateTimeFormatter UTC = DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm 'UTC'", Locale.ROOT);
  private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("uuuu-MM-dd", Locale.ROOT);

  private HumanTime() {
  }

  /** {@code uuuu-MM-dd} (ISO date) of a date-time. */
  public static String day(ZonedDateTime time) {
    return DAY.format(time);
  }

  /**
   * A vague, player-facing duration: rounded to the nearest comfortable unit ("5 minutes" stays, "78 seconds"
   * becomes "1 minute", "131 minutes" becomes "2 hours").
   */
  public static String roughly(Messages messages, Duration duration) {
    // Negative durations are treated as zero.
    long seconds = Math.max(0, duration.toSeconds());
    long unit;
    // Each threshold sits half a unit below the next unit, so the value always rounds to at least
    // one of it. For example, 131 minutes is 7860 s, which is at least 3570, so the unit is hours:
    // 7860/3600 is about 2.18, which rounds to 2, giving 7200 s or "2 hours".
    if (seconds >= 23 * 3600 + 30 * 60) {
      unit = 86_400;
    } else if (seconds >= 59 * 60 + 30) {
      unit = 3_600;
    } else if (seconds >= 60) {
      unit = 60;
    } else {
      unit = 1;
    }
    // The floor of 1 makes zero seconds read as "1 second".
    long nearest = Math.max(1, Math.round(seconds / (double) unit)) * unit;
    return duration(messages, Duration.ofSeconds(nearest));
  }

  /**
   * A precise count in the largest exact unit ("5 minutes", "2 hours", "90 seconds"), pluralised via the language so
   * the {@code s} lives in a translation. The number is interpolated as a bare digit.
   */
  public static String duration(Messages messages, Duration duration) {
    long seconds = duration.toSeconds();
    String unit;
    long n;
    // The seconds > 0 guard sends zero to the seconds branch, which gives n=0 and the plural key.
    // A value like 90 s isn't a whole number of minutes, so it stays "90 seconds".
    if (seconds > 0 && seconds % 86_400 == 0) {
      unit = "day";
      n = seconds / 86_400;
    } else if (seconds > 0 && seconds % 3_600 == 0) {
      unit = "hour";
      n = seconds / 3_600;
    } else if (seconds > 0 && seconds % 60 == 0) {
      unit = "minute";
      n = seconds / 60;
    } else {
      unit = "second";
      n = seconds;
    }
    String key = "time." + unit + (n == 1 ? "" : "s");
    return messages.text(key, "n", Long.toString(n));
  }

  /**
   * A clock string for a season countdown: {@code M:SS} under an hour, {@code H:MM:SS} beyond. These are numbers, so
   * they're locale-neutral and don't go through {@link Messages}.
   */
  public static String clock(Duration remaining) {
    // Milliseconds round up to whole seconds, so 1 ms shows "0:01". For example, 3,661,000 ms is
    // 3661 s, which shows "1:01:01".
    long total = Math.max(0, (remaining.toMillis() + 999) / 1000);
    long hours = total / 3600;
    long minutes = (total % 3600) / 60;
    long seconds = total % 60;
    return hours > 0
        ? String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, seconds)
        : String.format(Locale.ROOT, "%d:%02d", minutes, seconds);
  }

  /**
   * A date-time for an exact moment, named with its zone. UTC reads {@code 2026-07-01 00:00 UTC}; any other zone
   * uses the zone's own short name.
   */
  public static String time(ZonedDateTime time) {
    // normalized() turns a zero fixed-offset zone such as "UTC" into ZoneOffset.UTC, so those
    // zones print the literal UTC suffix.
    return time.getZone().normalized().equals(ZoneOffset.UTC) ? UTC.format(time) : TIME.format(time);
  }

  /** {@link #time(ZonedDateTime)} rendered in a chosen zone (a player's local zone). */
  public static String time(ZonedDateTime time, ZoneId zone) {
    // Shows the same instant on the other zone's wall clock.
    return time(time.withZoneSameInstant(zone));
  }
}
