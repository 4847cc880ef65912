package com.syletia.seasons.core.hall;

import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.port.Position;

import java.util.Optional;

/**
 * Resolves a player to the position of their cell in a season; empty when no such cell is found.
 */
@FunctionalInterface
public interface CellDirectory {
  Optional<Position> cell(PlayerId player, int season);

  /** A directory in which every cell is missing. */
  static CellDirectory none() {
    return (player, season) -> Optional.empty();
  }
}
