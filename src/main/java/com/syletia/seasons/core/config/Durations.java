package com.syletia.seasons.core.config;

import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses the shorthand operators write for durations: {@code 7d}, {@code 10m}, {@code 10s},
 * {@code 1h30m}.
 *
 * <p>Units: {@code d}, {@code h}, {@code m}, {@code s}; the parts are added up. {@code 0} is
 * accepted on its own as zero.
 */
public final class Durations {

  private static final Pattern PART = Pattern.compile("(\\d+)([dhms])");

  private Durations() {}

  /**
   * @throws IllegalArgumentException for anything that is not a whole sequence of parts — fractions,
   *     negatives, or trailing garbage.
   */
  public static Duration parse(String text) {
    String s = text.trim();
    if (s.equals("0")) {
      return Duration.ZERO;
    }
    Matcher m = PART.matcher(s);
    Duration total = Duration.ZERO;
    int consumedUpTo = 0;
    while (m.find()) {
      if (m.start() != consumedUpTo) {
        throw new IllegalArgumentException("'" + text + "' is not a duration; write it like 7d, 1h30m, 10m or 10s");
      }
      long value = Long.parseLong(m.group(1));
      total = total.plus(switch (m.group(2)) {
        case "d" -> Duration.ofDays(value);
        case "h" -> Duration.ofHours(value);
        case "m" -> Duration.ofMinutes(value);
        default -> Duration.ofSeconds(value);
      });
      consumedUpTo = m.end();
    }
    if (consumedUpTo == 0 || consumedUpTo != s.length()) {
      throw new IllegalArgumentException("'" + text + "' is not a duration; write it like 7d, 1h30m, 10m or 10s");
    }
    return total;
  }

  /** Renders a duration back into the same shorthand, e.g. {@code 93600s} to {@code 1d2h}. */
  public static String format(Duration duration) {
    if (duration.isZero()) {
      return "0";
    }
    StringBuilder out = new StringBuilder();
    long remaining = duration.toSeconds();
    long[] units = {86_400, 3600, 60, 1};
    String[] names = {"d", "h", "m", "s"};
    for (int i = 0; i < units.length; i++) {
      if (remaining >= units[i]) {
        out.append(remaining / units[i]).append(names[i]);
        remaining %= units[i];
      }
    }
    return out.toString();
  }
}
