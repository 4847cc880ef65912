/*
 * Converts between core Positions and Bukkit Locations. A dimension is the world's key, such as
 * minecraft:overworld; yaw and pitch travel with the point.
 */
package com.syletia.seasons.paper;

import com.syletia.seasons.core.port.Position;

import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;

final class PaperPositions {

    private PaperPositions() {}

    /** The loaded world whose key is {@code dimension}, if any. */
    static Optional<World> world(String dimension) {
        NamespacedKey key = NamespacedKey.fromString(dimension);
        return key == null ? Optional.empty() : Optional.ofNullable(Bukkit.getWorld(key));
    }

    /** The location of {@code at}, in no world when its dimension is not loaded. */
    static Location toLocation(Position at) {
        return new Location(world(at.dimension()).orElse(null), at.x(), at.y(), at.z(), at.yaw(), at.pitch());
    }

    static Position toPosition(Location at) {
        return new Position(at.getWorld().getKey().asString(), at.getX(), at.getY(), at.getZ(), at.getYaw(), at.getPitch());
    }
}
