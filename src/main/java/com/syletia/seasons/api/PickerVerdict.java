/*
 * Records the picker's assessment of one x/z location. fromOrigin is a plain long, while the biome
 * and the nearest-stronghold and nearest-season figures may be absent.
 */
package com.syletia.seasons.api;

import java.util.List;
import java.util.Optional;
import java.util.OptionalLong;

/** The picker's assessment of a location, with warnings and notes. */
public record PickerVerdict(
        int x, int z,
        Optional<String> biome,
        /** Distance to the nearest stronghold, when known. */
        OptionalLong strongholdDistance,
        Optional<Integer> nearestSeason,
        OptionalLong nearestSeasonDistance,
        long fromOrigin,
        String kind,
        boolean good,
        String headline,
        List<String> warnings,
        List<String> notes) {

    /**
     * Both lists reject a null list or a null element.
     */
    public PickerVerdict {
        warnings = List.copyOf(warnings);
        notes = List.copyOf(notes);
    }
}
