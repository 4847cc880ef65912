package com.syletia.seasons.core.hall;

import java.util.concurrent.CompletableFuture;

/** Locks every gallery for the given season. */
@FunctionalInterface
public interface Galleries {
    CompletableFuture<Void> lockAll(int season);

    /** Does nothing and completes at once. */
    static Galleries none() {
        return season -> CompletableFuture.completedFuture(null);
    }
}
