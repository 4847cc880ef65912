package com.syletia.seasons.core.hall;

/// The running parts of the Hall, bundled so they are handed over as one piece.
/// @param galleries the galleries
/// @param cells the directory of cells
/// @param displays renders the displays
/// @param bounds what counts as being inside the Hall
public record Hall(Galleries galleries, CellDirectory cells,
                   DisplayRenderer displays, HallBounds bounds) {

    /// There is no Hall: no galleries, no cells, nothing to render, nothing inside it.
    public static Hall none() {
        return new Hall(Galleries.none(), CellDirectory.none(), DisplayRenderer.none(), HallBounds.none());
    }
}
