package com.syletia.seasons.core.hall;

import java.util.Locale;
import java.util.Optional;

/** How a gallery draws its figures, as named in the gallery file. */
public enum FigureRenderer {
  MANNEQUIN,
  ARMOUR_STAND;

  public String id() {
    return name().toLowerCase(Locale.ROOT).replace('_', '-');
  }

  public static Optional<FigureRenderer> of(String id) {
    for (FigureRenderer renderer : values()) {
      if (renderer.id().equals(id.toLowerCase(Locale.ROOT))) {
        return Optional.of(renderer);
      }
    }
    return Optional.empty();
  }
}
