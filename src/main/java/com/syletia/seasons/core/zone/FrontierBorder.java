package com.syletia.seasons.core.zone;

import com.syletia.seasons.core.port.BorderSquare;
import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.port.Players;
import com.syletia.seasons.core.port.Position;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Tracks, per player, which border square is currently shown to them, and only tells the client when that changes.
 */
final class FrontierBorder {

    private final Players players;
    private final Map<PlayerId, BorderSquare> shown = new HashMap<>();

    FrontierBorder(Players players) {
        this.players = players;
    }

    /** Brings one player's border to match where they stand and what the map says. */
    void update(PlayerId player, Position at, ZoneMap zones, boolean enabled, boolean bypasses) {
        Optional<BorderSquare> wanted = enabled && !bypasses
                ? square(zones, at.dimension()).filter(square -> square.holds(at))
                : Optional.empty();
        BorderSquare had = shown.get(player);
        if (wanted.isPresent() ? wanted.get().equals(had) : had == null) {
            return;
        }
        if (wanted.isPresent()) {
            shown.put(player, wanted.get());
        } else {
            shown.remove(player);
        }
        players.showBorder(player, wanted);
    }

    /** Stops tracking a player. Nothing is sent to them. */
    void forget(PlayerId player) {
        shown.remove(player);
    }

    /** Stops tracking every player not in {@code online}. Nothing is sent. */
    void retain(Set<PlayerId> online) {
        shown.keySet().retainAll(online);
    }

    /** Takes the border off everyone it is shown to. */
    void clear() {
        for (PlayerId player : shown.keySet()) {
            players.showBorder(player, Optional.empty());
        }
        shown.clear();
    }

    /**
     * The smallest square among the blocking outside-circle zones of the given dimension, if there is any.
     */
    static Optional<BorderSquare> square(ZoneMap zones, String dimension) {
        return zones.zones().stream()
                .filter(live -> live.now() == ZoneMode.BLOCK)
                .filter(live -> live.zone().dimension().equals(dimension))
                .filter(live -> live.zone().shape() instanceof ZoneShape.OutsideCircle)
                .map(live -> square(live.zone()))
                .min(Comparator.comparingDouble(BorderSquare::size));
    }

    /**
     * The square around a circle zone's circle and all of its exempt boxes, centred on their common bounds.
     */
    private static BorderSquare square(Zone zone) {
        ZoneShape.OutsideCircle circle = (ZoneShape.OutsideCircle) zone.shape();
        double minX = circle.centerX() - circle.radius();
        double maxX = circle.centerX() + circle.radius();
        double minZ = circle.centerZ() - circle.radius();
        double maxZ = circle.centerZ() + circle.radius();
        for (ZoneShape.Box box : zone.exempt()) {
            minX = Math.min(minX, box.minX());
            maxX = Math.max(maxX, box.maxX() + 1);
            minZ = Math.min(minZ, box.minZ());
            maxZ = Math.max(maxZ, box.maxZ() + 1);
        }
        return new BorderSquare((minX + maxX) / 2.0, (minZ + maxZ) / 2.0, Math.max(maxX - minX, maxZ - minZ));
    }
}
