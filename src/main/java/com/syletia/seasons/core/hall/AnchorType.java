package com.syletia.seasons.core.hall;

import java.util.Locale;
import java.util.Optional;

/**
 * What a position does inside a cell, with how many of each a cell may hold. FIGURE, PLAQUE and ENTRY cap
 * at one per cell, GATE at two corners; ARCHIVE and TROPHY are uncapped.
 */
public enum AnchorType {
  FIGURE(1),
  ARCHIVE(Integer.MAX_VALUE),
  PLAQUE(1),
  TROPHY(Integer.MAX_VALUE),
  ENTRY(1),
  GATE(2);

  private final int max;

  AnchorType(int max) {
    this.max = max;
  }

  public int max() {
    return max;
  }

  public String id() {
    return name().toLowerCase(java.util.Locale.ROOT);
  }

  public static java.util.Optional<AnchorType> of(String id) {
    for (AnchorType type : values()) {
      if (type.id().equals(id.toLowerCase(java.util.Locale.ROOT))) {
        return java.util.Optional.of(type);
      }
    }
    return java.util.Optional.empty();
  }
}
