package com.syletia.seasons.core.port;

import java.time.Instant;
import java.util.Map;

/**
 * What a player stands on the advancement tree: the criteria met on each
 * advancement and when, plus how much of the tree is complete out of how much
 * there is all together.
 */
public record AdvancementSnapshot(
    /** advancement key → criterion name → timestamp */
    Map<String, Map<String, Instant>> awarded,
    int completed,
    int visible) {

    public AdvancementSnapshot {
        awarded = Map.copyOf(awarded);
    }
}
