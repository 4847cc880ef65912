/*
 * Immutable description of a figure to spawn: position, name, optional skin, worn equipment, sweep
 * tag, drawing kind, optional pose and an optional tied player. The shorter constructor fills in
 * no profile, and named() decides whether the name is shown over the figure.
 */
package com.syletia.seasons.core.port;

import com.syletia.seasons.core.message.Message;
import com.syletia.seasons.core.message.Messages;

import java.util.List;
import java.util.Optional;

/**
 * Whatever stands in for a person or a statue: where it stands, its name, skin,
 * gear and pose. `profile` optionally names a player the figure is tied to.
 */
public record Figure(Position at, Message name, Optional<Skin> skin,
        List<Optional<NeutralItem>> equipment, String tag, Kind kind, Optional<String> pose,
        Optional<PlayerId> profile) {

    public Figure {
        // List.copyOf makes the equipment unmodifiable and rejects nulls, so an empty slot must be
        // Optional.empty() rather than null.
        equipment = List.copyOf(equipment);
    }

    /** A figure with no profile. */
    public Figure(Position at, Message name, Optional<Skin> skin, List<Optional<NeutralItem>> equipment,
            String tag, Kind kind, Optional<String> pose) {
        // Leaves the figure tied to no player.
        this(at, name, skin, equipment, tag, kind, pose, Optional.empty());
    }

    public static final Message NAMELESS = Message.of("");

    /** Whether the figure carries a name worth showing over itself. */
    public boolean named() {
        // Goes by the plain text of name, so the figure counts as named only when that text is
        // non-empty.
        return !com.syletia.seasons.core.message.Messages.plain(name).isEmpty();
    }

    /** How the figure is drawn. */
    public enum Kind { MANNEQUIN, ARMOUR_STAND }
}
