/*
 * Counts ballots for a list of candidates under one of two methods. count first cleans the
 * ballots, then builds the first-preference counts that every Outcome reports. Under ONE_VOTE the
 * leaders come straight from those counts. Under RANKED, firstChoices is rerun with a growing set
 * of knocked-out candidates until a majority or a tie ends the count.
 */
package com.syletia.seasons.core.picker;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Counting ballots. {@code ONE_VOTE} is plurality; {@code RANKED} is instant-runoff: first choices
 * count, the weakest choices are knocked out, their voters' next choices move up, until one choice
 * holds more than half of the still-live ballots or everyone left is tied.
 */
public final class Tally {
	private Tally() {
	}

	public enum Method {
		ONE_VOTE,
		RANKED;

		/** The stable id; {@link #of} accepts it along with a few aliases. */
		public String id() {
			return this == ONE_VOTE ? "one-vote" : "ranked";
		}

		public static Optional<Method> of(final String id) {
			// Matching is exact and case-sensitive; any other id gives empty.
			return switch (id) {
				case "one-vote", "one", "plurality" -> Optional.of(ONE_VOTE);
				case "ranked", "ranked-choice" -> Optional.of(RANKED);
				default -> Optional.empty();
			};
		}
	}

	/** A choice and its first-preference votes. */
	public record Count(String choice, int votes) {
	}

	/** First-preference counts (most votes first), the leaders and the number of valid ballots.
	 * {@code leaders} is empty when nobody voted, one id when there's a winner, several on a tie. */
	public record Outcome(List<Count> counts, List<String> leaders, int ballots) {
		public Outcome {
			counts = List.copyOf(counts);
			leaders = List.copyOf(leaders);
		}

		public Optional<String> winner() {
			return this.leaders.size() == 1 ? Optional.of(this.leaders.getFirst()) : Optional.empty();
		}

		public boolean tie() {
			return this.leaders.size() > 1;
		}

		/** Up to {@code places} choices with votes, plus any tied with the last one taken. */
		public List<String> top(final int places) {
			final List<String> out = new ArrayList<>();
			int last = -1;
			for (final Count count : this.counts) {
				if (count.votes() == 0 || out.size() >= places && count.votes() != last) {
					break;
				}
				out.add(count.choice());
				last = count.votes();
			}
			return out;
		}

		public int votes(final String choice) {
			return this.counts.stream().filter(c -> c.choice().equals(choice)).mapToInt(Count::votes).sum();
		}
	}

	/** Ballots keep only known, not yet listed choices; ballots left with none are not counted. */
	public static Outcome count(final Method method, final List<String> candidates, final List<List<String>> ballots) {
		final Set<String> allowed = new HashSet<>(candidates);
		final List<List<String>> valid = new ArrayList<>();
		for (final List<String> ballot : ballots) {
			final List<String> kept = new ArrayList<>();
			for (final String choice : ballot) {
				// Repeats keep their first position, so [B, A, B, X] with X unknown becomes [B,
				// A].
				if (allowed.contains(choice) && !kept.contains(choice)) {
					kept.add(choice);
				}
			}
			if (!kept.isEmpty()) {
				/* Only the first preference counts under one-vote. */
				valid.add(method == Method.ONE_VOTE ? List.of(kept.getFirst()) : kept);
			}
		}

		// Built from all valid ballots with nothing knocked out, these counts are reported under
		// either method. Candidates nobody chose appear with 0.
		final Map<String, Integer> first = firstChoices(candidates, valid, Set.of());
		final List<Count> counts = sorted(candidates, first);
		if (valid.isEmpty()) {
			return new Outcome(counts, List.of(), 0);
		}
		if (method == Method.ONE_VOTE) {
			return new Outcome(counts, leaders(first), valid.size());
		}

		final Set<String> out = new HashSet<>();
		while (true) {
			// Take the ballots [A, B], [A], [B, A], [C, B] and [C]. Round one gives A 2, B 1, C 2
			// out of 5, with no majority, so B goes. Round two moves [B, A] to A, giving A 3 out
			// of 5, more than half, so A wins.
			final Map<String, Integer> round = firstChoices(candidates, valid, out);
			// Ballots whose choices have all been knocked out drop out of total, so a majority
			// counts live ballots only.
			final int total = round.values().stream().mapToInt(Integer::intValue).sum();
			final List<String> top = leaders(round);
			if (total == 0) {
				return new Outcome(counts, List.of(), valid.size());
			}
			// total is above zero here, so top is not empty. The second test ends the count when
			// every candidate still standing shares the lead.
			if (round.getOrDefault(top.getFirst(), 0) * 2 > total || round.size() <= top.size()) {
				return new Outcome(counts, top, valid.size());
			}
			/* Ties for lowest are all knocked out at once; when everyone standing ties for last,
			 * they're tied for first. */
			final int least = round.values().stream().mapToInt(Integer::intValue).min().orElse(0);
			final List<String> lowest = round.entrySet().stream().filter(e -> e.getValue() == least)
				.map(Map.Entry::getKey).toList();
			if (lowest.size() == round.size()) {
				return new Outcome(counts, List.copyOf(round.keySet()), valid.size());
			}
			out.addAll(lowest);
		}
	}

	/**
	 * Every candidate not yet out starts at 0, so candidates with no votes are knocked out first.
	 * Each ballot then gives one vote to its highest choice still standing.
	 */
	private static Map<String, Integer> firstChoices(final List<String> candidates, final List<List<String>> ballots,
	                                                 final Set<String> out) {
		final Map<String, Integer> counts = new LinkedHashMap<>();
		for (final String c : candidates) {
			if (!out.contains(c)) {
				counts.put(c, 0);
			}
		}
		for (final List<String> ballot : ballots) {
			for (final String choice : ballot) {
				if (!out.contains(choice)) {
					counts.merge(choice, 1, Integer::sum);
					break;
				}
			}
		}
		return counts;
	}

	private static List<String> leaders(final Map<String, Integer> counts) {
		final int most = counts.values().stream().mapToInt(Integer::intValue).max().orElse(0);
		if (most == 0) {
			return List.of();
		}
		return counts.entrySet().stream().filter(e -> e.getValue() == most).map(Map.Entry::getKey).toList();
	}

	private static List<Count> sorted(final List<String> candidates, final Map<String, Integer> counts) {
		final List<Count> out = new ArrayList<>();
		for (final String c : candidates) {
			out.add(new Count(c, counts.getOrDefault(c, 0)));
		}
		// List.sort is stable, so equal counts keep candidate order.
		out.sort(Comparator.comparingInt(Count::votes).reversed());
		return out;
	}
}
