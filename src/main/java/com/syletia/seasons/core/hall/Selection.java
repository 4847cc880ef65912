package com.syletia.seasons.core.hall;

import com.syletia.seasons.core.port.Position;

import java.util.Optional;

/** One player's two corners, as they stand. */
public record Selection(String dimension, Optional<Position> first, Optional<Position> second) {

    /** A corner but no partner yet. */
    public static Selection startingAt(Position corner) {
        return new Selection(corner.dimension(), Optional.of(corner), Optional.empty());
    }

    /**
     * The same selection with its second corner set. A corner in another dimension starts
     * the selection over there.
     */
    public Selection withSecond(Position corner) {
        if (!corner.dimension().equals(dimension)) {
            return new Selection(corner.dimension(), Optional.empty(), Optional.of(corner));
        }
        return new Selection(dimension, first, Optional.of(corner));
    }

    /** Both corners, or nothing to act on yet. */
    public Optional<Bounds> bounds() {
        if (first.isEmpty() || second.isEmpty()) {
            return Optional.empty();
        }
        Position a = first.get();
        Position b = second.get();
        return Optional.of(
                Bounds.between(dimension, a.blockX(), a.blockY(), a.blockZ(), b.blockX(), b.blockY(), b.blockZ()));
    }
}
