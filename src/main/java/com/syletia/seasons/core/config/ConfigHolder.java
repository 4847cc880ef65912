/*
 * Holds the single live ConfigSnapshot in a volatile field and broadcasts replacements. set
 * publishes the new snapshot, passes its logging debug set to SeasonsLog, then calls each listener
 * in registration order on the caller's thread.
 */
package com.syletia.seasons.core.config;

import com.syletia.seasons.core.log.SeasonsLog;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * The config currently in effect. Reads take the volatile; a reload swaps the
 * whole snapshot in at once.
 *
 * <p>Listeners hear about a swap after it is complete.
 */
public final class ConfigHolder implements Supplier<ConfigSnapshot> {

    private volatile ConfigSnapshot current;
    /**
     * Copy-on-write, so onSet may run while set iterates. A listener added during a broadcast is
     * not called for that broadcast.
     */
    private final List<Consumer<ConfigSnapshot>> listeners = new CopyOnWriteArrayList<>();

    public ConfigHolder(ConfigSnapshot initial) {
        this.current = initial;
        // Mirrors set's logging update but calls no listeners, since none can be registered yet.
        SeasonsLog.debugging(Set.copyOf(initial.config().logging().debug()));
    }

    @Override
    public ConfigSnapshot get() {
        return current;
    }

    public void set(ConfigSnapshot next) {
        current = next;
        SeasonsLog.debugging(Set.copyOf(next.config().logging().debug()));
        for (Consumer<ConfigSnapshot> listener : listeners) {
            listener.accept(next);
        }
    }

    /**
     * Registers a listener that runs after each swap, once the new snapshot is live.
     */
    public void onSet(Consumer<ConfigSnapshot> listener) {
        listeners.add(listener);
    }
}
