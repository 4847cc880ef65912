// Stand-in for the squaremap API (another plug-in; no registry serves it here): it holds what Seasons gives it.
package xyz.jpenilla.squaremap.api;

import java.util.Map;
import java.util.Optional;

/** Holds one map world per enabled world. */
public record Squaremap(Map<WorldIdentifier, MapWorld> worlds) {
    public Optional<MapWorld> getWorldIfEnabled(WorldIdentifier world) {
        return Optional.ofNullable(worlds.get(world));
    }
}
