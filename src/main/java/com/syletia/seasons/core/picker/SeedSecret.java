/*
 * Holds the seed in two slots, one set by the operator and one detected, plus a precomputed list
 * of every string form either seed takes. That list is rebuilt whenever a slot changes. leaks
 * checks text against the list, and scrub replaces each form it finds with MASK, longest forms
 * first. The slots and the list are volatile and swapped whole, so a reader sees either the old
 * list or the new one.
 */
package com.syletia.seasons.core.picker;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;

/**
 * The world's seed, set by the operator or detected, and the string forms it can show up in, so text
 * can be checked for it and scrubbed of it.
 */
public final class SeedSecret {
	public static final String MASK = "[hidden]";

	/* Forms shorter than this, minus signs aside, are dropped: they would match too much ordinary text. */
	private static final int SHORTEST = 6;

	private volatile Optional<Long> set = Optional.empty();
	private volatile OptionalLong detected = OptionalLong.empty();
	/**
	 * Sorted longest first. It is empty while no seed is known, and then scrub returns its input
	 * unchanged.
	 */
	private volatile List<String> forms = List.of();

	/**
	 * Rebuilding forms here keeps the list in step with both slots. Otherwise scrub would go on
	 * masking the old seed.
	 */
	public void set(final Optional<Long> seed) {
		this.set = seed;
		this.forms = forms();
	}

	public void detected(final OptionalLong seed) {
		this.detected = seed;
		this.forms = forms();
	}

	/** The effective seed: the operator's wins over the detected one. */
	public OptionalLong seed() {
		final Optional<Long> configured = this.set;
		return configured.isPresent() ? OptionalLong.of(configured.get())
				: this.detected;
	}

	public boolean setByAdmin() {
		return this.set.isPresent();
	}

	/** Every string form worth scanning for: signed and unsigned decimal, hex, the hex of the absolute
	 * value, and base64 of the big- and little-endian bytes, padded, unpadded and URL-safe. */
	public static List<String> forms(final long seed) {
		final Set<String> out = new LinkedHashSet<>();
		out.add(Long.toString(seed));
		out.add(Long.toUnsignedString(seed));
		out.add(Long.toHexString(seed).toLowerCase(Locale.ROOT));
		// For a negative seed this differs from the line above: -123456789 gives fffffffff8a432eb
		// from toHexString but 75bcd15 here.
		out.add(Long.toString(Math.abs(seed), 16));
		for (final ByteOrder order : List.of(ByteOrder.BIG_ENDIAN, ByteOrder.LITTLE_ENDIAN)) {
			// The eight bytes give 12 base64 characters with padding and 11 without, so these
			// forms always pass the length filter below.
			final byte[] bytes = ByteBuffer.allocate(Long.BYTES).order(order).putLong(seed).array();
			out.add(Base64.getEncoder().encodeToString(bytes));
			out.add(Base64.getEncoder().withoutPadding().encodeToString(bytes));
			out.add(Base64.getUrlEncoder().withoutPadding().encodeToString(bytes));
		}
		// A seed such as 42 loses all its decimal and hex forms, so it can be found only through
		// its base64 ones.
		out.removeIf(form -> form.replace("-", "").length() < SHORTEST);
		return List.copyOf(out);
	}

	private List<String> forms() {
		final List<String> out = new ArrayList<>();
		// Forms of both seeds are kept, so text naming either seed is caught even when the two
		// differ.
		this.set.ifPresent(seed -> out.addAll(forms(seed)));
		this.detected.ifPresent(seed -> out.addAll(forms(seed)));
		// Longest first, so a form that contains a shorter one is masked whole.
		out.sort((a, b) -> Integer.compare(b.length(), a.length()));
		return List.copyOf(out);
	}

	/** True if the text carries the seed in any known form, case aside for the letters. */
	public boolean leaks(final String text) {
		// Lowercasing both sides makes every form, base64 included, match here regardless of case.
		final String lower = text.toLowerCase(Locale.ROOT);
		for (final String form : this.forms) {
			if (text.contains(form) || lower.contains(form.toLowerCase(Locale.ROOT))) {
				return true;
			}
		}
		return false;
	}

	/** Text with every form masked; untouched (and the same object) when nothing leaks. */
	public String scrub(final String text) {
		if (this.forms.isEmpty() || !this.leaks(text)) {
			return text;
		}
		String out = text;
		for (final String form : this.forms) {
			out = replaceIgnoringCase(out, form);
		}
		return out;
	}

	/** Forms made only of digits, hex letters and minus signs match regardless of case; any other form
	 * (base64) must match exactly. */
	private static String replaceIgnoringCase(final String text, final String form) {
		final String lower = text.toLowerCase(Locale.ROOT);
		final String needle = form.toLowerCase(Locale.ROOT);
		// The test runs on the lowercased form. A base64 form that happens to hold only digits and
		// the letters a to f, in either case, is therefore also matched ignoring case.
		final boolean exact = !needle.chars().allMatch(c -> Character.isDigit(c)
				|| c >= 'a' && c <= 'f' || c == '-');
		final StringBuilder out = new StringBuilder();
		int from = 0;
		while (true) {
			final int at = exact ? text.indexOf(form, from) : lower.indexOf(needle, from);
			if (at < 0) {
				return out.append(text.substring(from)).toString();
			}
			out.append(text, from, at).append(MASK);
			// Searching resumes after the masked span. For example, in seed=FFFFFFFFF8A432EB the
			// form fffffffff8a432eb is found at 5, and the result is seed=[hidden].
			from = at + form.length();
		}
	}
}
