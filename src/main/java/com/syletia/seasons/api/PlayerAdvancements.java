/*
 * Lists one player's earned advancements, with id() as a shortcut to the player's UUID.
 */
package com.syletia.seasons.api;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/** The advancements one player has earned. */
public record PlayerAdvancements(
        PlayerName player,
        Map<String, List<String>> awarded,
        List<String> done,
        boolean hidden) {

    public PlayerAdvancements {
        // Only the outer map is copied; the lists stored as its values are kept as given.
        awarded = Map.copyOf(awarded);
        done = List.copyOf(done);
    }

    /** The player's id. */
    public UUID id() {
        return player.id();
    }
}
