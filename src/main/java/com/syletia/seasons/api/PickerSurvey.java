/*
 * Holds a survey grid whose rows are indices into palette.
 */
package com.syletia.seasons.api;

import java.time.Instant;
import java.util.List;

/**
 * A survey grid for the picker.
 *
 * @param resolution cells per side
 * @param rows       the grid's rows, as indices into {@code palette}
 */
public record PickerSurvey(int bound, int resolution, List<String> palette, List<int[]> rows, Instant made) {

    public PickerSurvey {
        palette = List.copyOf(palette);
        // Only the list of rows is copied; each int[] stays the array that was passed in.
        rows = List.copyOf(rows);
    }
}
