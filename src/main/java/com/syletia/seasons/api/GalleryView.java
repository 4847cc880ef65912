/*
 * Lists a season's gallery cells. Both the view and each cell copy their lists into unmodifiable
 * ones, rejecting null lists or elements.
 */
package com.syletia.seasons.api;

import java.util.List;
import java.util.Optional;

/** A season's gallery cells, with their owners and awards. */
public record GalleryView(int season, List<CellView> cells) {

    public GalleryView {
        cells = List.copyOf(cells);
    }

    /** One cell of the season's gallery. */
    public record CellView(String gallery, String cell, Optional<PlayerName> owner, List<String> awards) {

        public CellView {
            awards = List.copyOf(awards);
        }
    }
}
