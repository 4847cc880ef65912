/*
 * Rebuilds the map model from the config snapshot, the season state and the draft zones, and hands
 * it to the publisher. start draws once, then schedules refresh every CHECK, and stop cancels that
 * task. bindDrafts can change where drafts are read from at any time. The recorded inputs and the
 * last published model are read and written only inside refresh.
 */
package com.syletia.seasons.core.map;

import com.syletia.seasons.core.config.ConfigHolder;
import com.syletia.seasons.core.config.ConfigSnapshot;
import com.syletia.seasons.core.port.Platform;
import com.syletia.seasons.core.port.ScheduledTask;
import com.syletia.seasons.core.season.SeasonState;
import com.syletia.seasons.core.zone.Zone;
import com.syletia.seasons.core.zone.Zones;

import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

/**
 * Keeps the map up to date.
 *
 * <p>Checks regularly whether the config, the season state or the drafts have changed, rebuilds
 * the {@link MapModel} when they have, and publishes it only when the built model differs from
 * the one last published.
 */
public final class MapService {

    /** How often to look. */
    static final Duration CHECK = Duration.ofSeconds(1);

    private final Platform platform;
    private final ConfigHolder config;
    private final Supplier<Optional<SeasonState>> state;
    private final Zones zones;
    private final MapPublisher publisher;
    /**
     * The inputs of the last build, compared on each check to decide whether to rebuild.
     */
    private @Nullable ConfigSnapshot builtFrom;
    private @Nullable SeasonState builtFor;
    /**
     * Null until the first publish, so the first model built never equals it and is always
     * published.
     */
    private @Nullable MapModel published;
    private @Nullable ScheduledTask task;

    public MapService(
            Platform platform,
            ConfigHolder config,
            Supplier<Optional<SeasonState>> state,
            Zones zones,
            MapPublisher publisher
    ) {
        this.platform = platform;
        this.config = config;
        this.state = state;
        this.zones = zones;
        this.publisher = publisher;
    }

    /** Where the draft zones are read from; none until bound. */
    private Supplier<List<Zone>> drafts = List::of;

    /** The drafts the current model was built with, so that unchanged drafts build nothing. */
    private List<Zone> builtWith = List.of();

    /** Sets where the draft zones drawn on the map are read from. */
    public void bindDrafts(Supplier<List<Zone>> next) {
        drafts = next;
    }

    /** Draw the map and keep checking for changes. */
    public void start() {
        refresh();
        // refresh runs once first, so the map is drawn without waiting a full CHECK.
        task = platform.scheduler().runGlobalRepeating(CHECK, this::refresh);
    }

    /** Stop checking for changes. */
    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    void refresh() {
        var snapshot = config.get();
        var current = state.get();
        var drawn = drafts.get();

        // Rebuild only when there is something new to build from.
        if (snapshot == builtFrom && current.orElse(null) == builtFor && drawn.equals(builtWith)) {
            return;
        }
        // The inputs are recorded before building, so if building throws, the same inputs are not
        // tried again until one of them changes.
        builtWith = drawn;
        builtFrom = snapshot;
        builtFor = current.orElse(null);

        var model = MapModels.build(snapshot, current, zones.inForce(), drawn, zones::until, platform.world());
        if (!model.equals(published)) {
            published = model;
            publisher.publish(model);
        }
    }
}
