package com.syletia.seasons.core.hall;

import com.syletia.seasons.core.port.PlayerId;

import java.util.concurrent.CompletableFuture;

/** Draws and clears the Hall's displays for one player and season. Rendering is asynchronous;
 *  the returned future completes when the platform has finished. */
public interface DisplayRenderer {
    CompletableFuture<Void> render(PlayerId player, int season);

    /** Erase what {@link #render} drew. */
    void remove(PlayerId player, int season);

    /** Rendering switched off: nothing is drawn and every render completes at once. */
    static DisplayRenderer none() {
        return new DisplayRenderer() {
            @Override
            public CompletableFuture<Void> render(PlayerId player, int season) {
                return CompletableFuture.completedFuture(null);
            }

            @Override
            public void remove(PlayerId player, int season) {}
        };
    }
}
