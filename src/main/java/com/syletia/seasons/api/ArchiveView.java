/*
 * Describes one player's archived season as a record whose list fields are copied into
 * unmodifiable lists. Each carried stack is an ItemView that may hold enchantments and a trim.
 */
package com.syletia.seasons.api;

import java.time.Instant;
import java.util.List;
import java.util.Optional;

/**
 * The archived form of a player's season: their cell, awards, community
 * firsts and the items they left with.
 */
public record ArchiveView(
        PlayerName player,
        int season,
        Instant created,
        Optional<String> cell,
        List<String> awards,
        List<PlayerProfile.First> firsts,
        List<ItemView> items) {

    /**
     * List.copyOf keeps order and duplicates but rejects a null list or a null element with
     * NullPointerException.
     */
    public ArchiveView {
        awards = List.copyOf(awards);
        firsts = List.copyOf(firsts);
        items = List.copyOf(items);
    }

    /** One carried stack, with the section it was kept in. */
    public record ItemView(
            String section,
            String id,
            int count,
            Optional<String> name,
            List<Enchantment> enchantments,
            Optional<Trim> trim) {

        /**
         * Only enchantments is copied; name and trim are stored as passed.
         */
        public ItemView {
            enchantments = List.copyOf(enchantments);
        }
    }

    /** Armour-trim detail of a carried stack. */
    public record Trim(String pattern, String material) {}

    /** One enchantment on a carried stack. */
    public record Enchantment(String id, int level) {}
}
