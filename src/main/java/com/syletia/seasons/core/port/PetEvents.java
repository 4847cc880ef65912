package com.syletia.seasons.core.port;

import java.util.UUID;

/**
 * Pet lifecycle events: a pet unloading, dying, or landing on its owner's
 * shoulder.
 */
public interface PetEvents {

    // Pet lifecycle events ----------------------------------------------------

    /** A pet was unloaded at the position it stood. */
    void unloaded(UUID pet, PlayerId owner, Position at);

    /** A pet died. */
    void died(UUID pet, PlayerId owner);

    /** A pet went onto its owner's shoulder. */
    void onShoulder(UUID pet, PlayerId owner);
}
