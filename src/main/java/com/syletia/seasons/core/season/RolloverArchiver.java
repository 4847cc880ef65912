package com.syletia.seasons.core.season;

import com.syletia.seasons.core.port.PlayerId;

import java.util.OptionalInt;
import java.util.concurrent.CompletableFuture;

/**
 * The archiving the season rollover relies on: locking galleries and archiving a player's builds.
 */
public interface RolloverArchiver {

    /** Lock the galleries for {@code galleryId}. */
    CompletableFuture<Void> lockGalleries(int galleryId);

    /** Archive {@code player}'s builds for {@code galleryId}; the result may carry an id, or be empty. */
    CompletableFuture<OptionalInt> archive(PlayerId player, int galleryId);
}
