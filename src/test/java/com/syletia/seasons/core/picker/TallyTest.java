/*
 * Checks Tally.count under ranked and one-vote counting on the same ballots, including ballots
 * that name an unknown option or repeat one.
 */
package com.syletia.seasons.core.picker;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import org.junit.jupiter.api.Test;

class TallyTest {

    private static final List<String> ABC = List.of("a", "b", "c");

    @Test
    void rankedRunoffMovesKnockedOutBallotsOnWhereOneVoteTies() {
        // First choices give a 2, b 1 and c 2. One-vote counting leaves a and c tied, even for
        // top(1). Ranked counting knocks out b and moves its ballot on to a, so a leads alone,
        // while counts() still reports the first-round numbers.
        var ballots = List.of(List.of("a", "b"), List.of("a"), List.of("b", "a"), List.of("c", "b"), List.of("c", "x", "c"));
        var ranked = Tally.count(Tally.Method.RANKED, ABC, ballots);
        var plain = Tally.count(Tally.Method.ONE_VOTE, ABC, ballots);

        assertEquals(List.of("a"), ranked.leaders());
        assertEquals(List.of(new Tally.Count("a", 2), new Tally.Count("c", 2), new Tally.Count("b", 1)), ranked.counts());
        assertEquals(List.of("a", "c"), plain.leaders());
        assertEquals(List.of("a", "c"), plain.top(1));
        // With nothing to move, a one-each tie keeps both leaders, and a ballot naming only an
        // unknown option leaves no leader.
        assertEquals(List.of("a", "b"), Tally.count(Tally.Method.RANKED, ABC, List.of(List.of("a"), List.of("b"))).leaders());
        assertEquals(List.of(), Tally.count(Tally.Method.RANKED, ABC, List.of(List.of("x"))).leaders());
    }
}
