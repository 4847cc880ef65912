package com.syletia.seasons.core.config;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

/** Parses and prints a zone-qualified time in one ISO grammar. */
public final class ZonedTimes {
	private ZonedTimes() {
	}

	/** An ISO time with a time zone: 2026-12-05T20:00-05:00, 2026-12-06T01:00Z, 2026-12-06T01:00+01:00[Europe/Paris]. */
	public static ZonedDateTime parse(String text) {
		try {
			return ZonedDateTime.parse(text.trim(), DateTimeFormatter.ISO_ZONED_DATE_TIME);
		} catch (DateTimeParseException e) {
			throw new IllegalArgumentException("'" + text + "' is not an ISO time with a time zone, such as 2026-12-05T20:00-05:00 or 2026-12-06T01:00Z");
		}
	}

	public static String format(ZonedDateTime time) {
		return DateTimeFormatter.ISO_ZONED_DATE_TIME.format(time);
	}
}
