/*
 * Wraps a player's UUID, rejecting null, and prints as the bare UUID string.
 */
package com.syletia.seasons.core.port;

import java.util.Objects;
import java.util.UUID;

/**
 * A platform-independent handle to a player.
 */
public record PlayerId(UUID uuid) {

    public PlayerId {
        Objects.requireNonNull(uuid, "uuid");
    }

    @Override
    public String toString() {
        return uuid.toString();
    }
}
