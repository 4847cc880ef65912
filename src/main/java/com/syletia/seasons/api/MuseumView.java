/*
 * Collects trophies and dragon eggs across seasons into two unmodifiable lists. Trophy and Egg
 * each have a short constructor that leaves the story empty, so callers without a story need not
 * pass Optional.empty() themselves.
 */
package com.syletia.seasons.api;

import java.time.Instant;
import java.util.List;
import java.util.Optional;

/** The museum: trophies and eggs across all seasons. */
public record MuseumView(List<Trophy> trophies, List<Egg> eggs) {

    /**
     * A null list or a null element throws NullPointerException.
     */
    public MuseumView {
        trophies = List.copyOf(trophies);
        eggs = List.copyOf(eggs);
    }

    /**
     * One trophy.
     *
     * @param anchor where the trophy is shown
     * @param label the trophy's name, when it has one
     * @param credit the credited players
     * @param item the trophy item, when there is one
     * @param story the trophy's story, when there is one
     */
    public record Trophy(
            String anchor,
            Optional<String> label,
            int season,
            String credit,
            Instant at,
            Optional<ArchiveView.ItemView> item,
            Optional<String> story) {

        /** A trophy without a story. */
        public Trophy(String anchor, Optional<String> label, int season, String credit, Instant at,
                Optional<ArchiveView.ItemView> item) {
            // Delegates to the canonical constructor with an empty story; Trophy has no compact
            // constructor, so no field is copied or checked.
            this(anchor, label, season, credit, at, item, Optional.empty());
        }
    }

    /** One season's dragon egg and who slew the dragon. */
    public record Egg(int season, PlayerName slayer, Instant at, Optional<String> story) {
        /**
         * Same pattern: the three-argument form gives an egg with no story.
         */
        public Egg(int season, PlayerName slayer, Instant at) {
            this(season, slayer, at, Optional.empty());
        }
    }
}
