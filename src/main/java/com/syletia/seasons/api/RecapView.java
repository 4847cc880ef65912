/*
 * Holds one player's season recap as a headline and an unmodifiable list of cards, with Card.of
 * building a plain text card.
 */
package com.syletia.seasons.api;

import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.OptionalLong;

/** A player's season recap: a headline and a list of cards. */
public record RecapView(PlayerName player, int season, boolean hidden, String headline,
                        List<Card> cards) {

    public RecapView {
        cards = List.copyOf(cards);
    }

    /**
     * One recap card. Ranked cards carry {@code rank} out of {@code of}, and
     * optionally a {@code before} value from {@code beforeSeason}.
     */
    public record Card(String kind, String text, Optional<String> figure,
                       OptionalLong value, OptionalInt rank, int of,
                       OptionalLong before, OptionalInt beforeSeason) {

        /** A text-only card. */
        public static Card of(String kind, String text) {
            // Every optional is empty and of is 0, so a card made this way carries no figure,
            // value or rank. For example, Card.of("k", "t").rank() is OptionalInt.empty().
            return new Card(kind, text, Optional.empty(), OptionalLong.empty(),
                    OptionalInt.empty(), 0, OptionalLong.empty(), OptionalInt.empty());
        }
    }
}
