package com.syletia.seasons.core.port;

import java.util.Optional;
import java.util.UUID;

/**
 * The End lifecycle and fight: damage to the dragon, its death, and the world
 * moments that load and save the dimension.
 */
public interface DragonEvents {

    /** A player struck the dragon. */
    void hurt(UUID dragon, PlayerId player, double damage);

    /** The dragon died, with the killing player where known. */
    void died(UUID dragon, Optional<PlayerId> killer);

    /** The dimension finished loading. */
    void endLoaded();

    /** The dimension was saved. */
    void endSaved();
}
