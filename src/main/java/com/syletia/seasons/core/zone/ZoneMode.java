package com.syletia.seasons.core.zone;

import java.util.Locale;
import java.util.Optional;

/** What a zone does to players: nothing, announce them, keep them out, or stop their building. */
public enum ZoneMode {
  OFF,
  ANNOUNCE,
  BLOCK,
  NO_BUILD;

  /** The name as written in files and commands, such as {@code no-build}. */
  public String id() {
    return name().toLowerCase(Locale.ROOT).replace('_', '-');
  }

  public static Optional<ZoneMode> of(String id) {
    for (ZoneMode mode : values()) {
      if (mode.id().equals(id.toLowerCase(Locale.ROOT))) return Optional.of(mode);
    }
    return Optional.empty();
  }

  /** Whether blocks in the zone are kept from being changed. */
  public boolean protects() {
    return this == BLOCK || this == NO_BUILD;
  }
}
