/*
 * Immutable snapshot of one vote, including its tally, deadline, outcome and the viewer's own
 * choice.
 */
package com.syletia.seasons.api;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * One vote, with its options, counts and outcome.
 */
public record VoteView(
    String id,
    String kind,
    String question,
    List<String> options,
    Map<String, Integer> counts,
    int ballots,
    int quorum,
    Instant deadline,
    boolean anonymous,
    List<String> voters,
    boolean closed,
    Optional<String> winner,
    boolean passed,
    Optional<String> command,
    Optional<String> yours) {

    /**
     * Copies the collections; a null list, map, key, value or element throws NullPointerException.
     */
    public VoteView {
        options = List.copyOf(options);
        counts = Map.copyOf(counts);
        voters = List.copyOf(voters);
    }
}
