package com.syletia.seasons.core.port;

import java.util.Optional;
import java.util.UUID;

/** A pet as the core records it. */
public record PetInfo(
    UUID id,
    String type,
    /** Whether the species can be tamed. */
    boolean tameable,
    boolean tamed,
    Optional<PlayerId> owner,
    /** Whether it carries a chest. */
    boolean carryingChest,
    Optional<String> customName,
    Position position
) {}
