/*
 * Resolves typed text to a player id by trying sources in a fixed order; the first hit wins. A
 * name is checked first among online players, then among the store's last names. Only then is the
 * text parsed as a UUID or looked up among the platform's known names, and those last results
 * count only if the id is known here.
 */
package com.syletia.seasons.core.player;

import com.syletia.seasons.core.port.Platform;
import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.port.PlayerRef;

import java.util.Optional;
import java.util.UUID;

/**
 * Resolves a typed player name or UUID to a {@link PlayerId}, from the online players, the
 * player store and the names the platform knows.
 */
public final class PlayerLookup {

    private final Platform platform;
    private final PlayerStore store;

    public PlayerLookup(Platform platform, PlayerStore store) {
        this.platform = platform;
        this.store = store;
    }

    /**
     * Find a player: online players first, then the store's last names (case-insensitive), then
     * a UUID or a name the platform knows, if the player is known here.
     */
    public Optional<PlayerId> find(String typed) {
        // An online match is returned without checking the store.
        Optional<PlayerRef> online = platform.players().findByName(typed);
        if (online.isPresent()) {
            return Optional.of(online.get().id());
        }
        // When several records share a last name, the first one returned by all() wins.
        Optional<PlayerId> recorded = store.all().stream()
                .filter(record -> record.lastName().equalsIgnoreCase(typed))
                .findFirst()
                .map(PlayerRecord::id);
        if (recorded.isPresent()) {
            return recorded;
        }
        // A string that fails to parse as a UUID falls through to the name lookup.
        Optional<PlayerId> uuid = uuid(typed);
        return uuid.isPresent()
                ? uuid.filter(this::known)
                // A bare name: looked up among the names the platform knows.
                : platform.players().knownByName(typed).filter(this::known);
    }

    /** Known here: a record, or a name the platform knows for the id. */
    private boolean known(PlayerId id) {
        // Either source is enough to count as known.
        return store.find(id).isPresent() || platform.players().knownName(id).isPresent();
    }

    /** {@code typed} as a UUID, if it is one. */
    private static Optional<PlayerId> uuid(String typed) {
        // UUID.fromString throws IllegalArgumentException for text that is not a UUID, which is
        // turned into empty here.
        try {
            return Optional.of(new PlayerId(UUID.fromString(typed)));
        } catch (IllegalArgumentException notAnId) {
            return Optional.empty();
        }
    }
}
