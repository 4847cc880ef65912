package com.syletia.seasons.core.player;

import com.syletia.seasons.core.config.ConfigSnapshot;
import com.syletia.seasons.core.config.SeasonFile;
import com.syletia.seasons.core.hall.HallBounds;
import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.port.Position;
import com.syletia.seasons.core.port.World;
import com.syletia.seasons.core.season.SeasonState;

import java.util.Comparator;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * Remembers, per player and per season, the furthest block placed.
 *
 * <p>Only while a season is being played, only in the overworld, and never inside the hall.
 */
public final class FurthestTracker {
    /**
     * A player's name together with their furthest block.
     *
     * @param name the player's last known name
     * @param best their furthest block
     */
    public record SeasonBest(String name, FurthestBlock.Best best) {}

    public FurthestTracker(Supplier<Optional<SeasonState>> state, Supplier<ConfigSnapshot> config, PlayerStore store, HallBounds hall, World world) {
        this.state = state;
        this.config = config;
        this.store = store;
        this.hall = hall;
        this.world = world;
    }

    public void placed(PlayerId player, Position block) {
        final var now = state.get();
        if (now.isEmpty() || !LoginService.isPlaying(now.get().phase())) return;
        if (!FurthestBlock.OVERWORLD.equals(block.dimension()) || hall.contains(block)) return;
        final var record = store.find(player);
        if (record.isEmpty()) return;
        final var season = now.get().season();
        final var furthest = record.get().furthest(season);
        final var best = furthest.place(block, spawn(season));
        if (best.equals(furthest)) return;
        store.put(record.get().withFurthest(season, best));
    }

    /**
     * The player whose block in the given season stands furthest from the world origin.
     *
     * @param season the season to look at
     * @return the best placement, if anyone placed at all
     */
    public Optional<SeasonBest> seasonBest(int season) {
        return store.all().stream()
                .flatMap(record -> record.furthest(season).fromOrigin().stream()
                        .map(best -> new SeasonBest(record.lastName(), best)))
                .max(Comparator.comparingLong(it -> it.best().distance()));
    }

    private final Supplier<Optional<SeasonState>> state;
    private final Supplier<ConfigSnapshot> config;
    private final PlayerStore store;
    private final HallBounds hall;
    private final World world;

    /** The season's configured spawn, or else the world's overworld spawn. */
    private Position spawn(int season) {
        return config.get().season(season)
                .flatMap(SeasonFile::spawn)
                .orElseGet(() -> world.spawn(FurthestBlock.OVERWORLD));
    }
}
