/*
 * Holds advancement definitions and the biome and first-item key lists as unmodifiable lists. Both
 * the catalogue and each advancement copy their lists when built.
 */
package com.syletia.seasons.api;

import java.util.List;
import java.util.Optional;

/**
 * The catalogue of advancements a season can award, together with the
 * known biomes and first-item keys.
 * <p>
 * Ids are full namespaced and serialise as plain strings.
 */
public record AdvancementCatalogue(
        List<Advancement> advancements,
        List<String> biomes,
        List<String> firstItems) {

    /**
     * Each List.copyOf throws NullPointerException for a null list or a null element, so all three
     * lists must be non-null and free of nulls.
     */
    public AdvancementCatalogue {
        advancements = List.copyOf(advancements);
        biomes = List.copyOf(biomes);
        firstItems = List.copyOf(firstItems);
    }

    /** No catalogue. */
    public static final AdvancementCatalogue EMPTY = new AdvancementCatalogue(List.of(), List.of(), List.of());

    /** One advancement definition. */
    public record Advancement(
            String id,
            String title,
            Optional<String> parent,
            List<String> criteria,
            boolean hidden) {

        /**
         * Only criteria is copied; id, title and parent are stored as passed.
         */
        public Advancement {
            criteria = List.copyOf(criteria);
        }
    }
}
