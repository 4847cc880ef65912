package com.syletia.seasons.core.port;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Entities addressed by id, so callers never reach into live entity objects.
 */
public interface Entities {

    /** The current position of an entity, by id. */
    Optional<Position> position(UUID entity);

    /**
     * Move an entity to a position, resolving whether the move was taken.
     */
    CompletableFuture<Boolean> teleport(UUID entity, Position to);

    // Pet lifecycle -----------------------------------------------------------

    /** The owner of a tameable creature, by id. */
    Optional<PlayerId> owner(UUID entity);

    /** Everything about a live pet, by id. */
    Optional<PetInfo> pet(UUID entity);

    /** Set the pet mark on an entity. */
    void markPet(UUID entity, Optional<PlayerId> owner);

    /** Load a pet, optionally near a position, completing with the pet. */
    CompletableFuture<Optional<PetInfo>> load(UUID pet, Optional<Position> at);

    /** Bring a pet to a position, resolving whether it was reachable. */
    CompletableFuture<Boolean> bring(UUID pet, Position at);

    /** Release a pet. */
    void release(UUID pet);

    /**
     * Positions of hostile entities around a centre within the given range on
     * each axis.
     */
    List<Position> hostiles(Position center, double rangeX, double rangeY, double rangeZ);
}
