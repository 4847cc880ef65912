package com.syletia.seasons.core.season;

import com.syletia.seasons.core.announce.Announcer;
import com.syletia.seasons.core.config.ConfigSnapshot;
import com.syletia.seasons.core.log.DebugArea;
import com.syletia.seasons.core.log.SeasonsLog;
import com.syletia.seasons.core.player.SeasonEntry;
import com.syletia.seasons.core.port.Platform;
import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.port.PlayerRef;
import com.syletia.seasons.core.port.Position;
import com.syletia.seasons.core.store.Journal;
import com.syletia.seasons.core.store.JournalEntry;
import com.syletia.seasons.core.store.JournalRecovery;

import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.BiPredicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/**
 * What launching a season does: the reasons to refuse, the world made ready, the players delivered, the launch
 * announced.
 */
public final class LaunchSequence implements SeasonService.Launcher {

    private static final Logger LOG = SeasonsLog.get();

    private final Platform platform;
    private final Supplier<ConfigSnapshot> config;
    private final Announcer announcer;
    private final SeasonEntry entry;
    private final Supplier<Set<PlayerId>> busy;
    private final BiPredicate<PlayerId, Integer> unsettled;
    private final Optional<Journal> journal;
    private final Runnable dragonFlag;
    private final Executor serverThread;

    public LaunchSequence(
            Platform platform,
            Supplier<ConfigSnapshot> config,
            Announcer announcer,
            SeasonEntry entry,
            Supplier<Set<PlayerId>> busy,
            BiPredicate<PlayerId, Integer> unsettled,
            Optional<Journal> journal,
            Runnable dragonFlag) {
        this.platform = platform;
        this.config = config;
        this.announcer = announcer;
        this.entry = entry;
        this.busy = busy;
        this.unsettled = unsettled;
        this.journal = journal;
        this.dragonFlag = dragonFlag;
        this.serverThread = platform.scheduler()::runGlobal;
    }

    /**
     * What keeps {@code nextSeason} from launching — a bundle key naming the reason — or empty when nothing does.
     * The checks run in order: no spawn, a spawn in a missing dimension, a spawn inside a zone or the hall, busy
     * players, and an online player not yet settled for the ended season.
     */
    @Override
    public Optional<String> refusal(int nextSeason) {
        final var spawn = entry.spawn(nextSeason);
        if (spawn.isEmpty()) {
            return Optional.of("launch.no-spawn");
        }
        if (!platform.world().dimensionExists(spawn.get().dimension())) {
            return Optional.of("launch.bad-dimension");
        }
        if (config.get().season(nextSeason)
                .flatMap(holding -> holding.zoneHoldingSpawn())
                .isPresent()) {
            return Optional.of("launch.spawn-in-zone");
        }
        if (config.get().inHall(spawn.get())) {
            return Optional.of("launch.spawn-in-hall");
        }
        if (!busy.get().isEmpty()) {
            return Optional.of("launch.busy");
        }
        final int ended = nextSeason - 1;
        if (platform.players().online().stream().anyMatch(p -> unsettled.test(p.id(), ended))) {
            return Optional.of("launch.not-archived");
        }
        return Optional.empty();
    }

    /** Show the death tally for the season now beginning. */
    @Override
    public void showDeaths(SeasonState current) {
        final var number = Integer.toString(current.season());
        platform.players().deathsObjective(
                "seasons_deaths_s" + current.season(),
                config.get().messages().get("launch.deaths", "season", number),
                config.get().config().deaths().display());
    }

    /**
     * Carry the launch out: load the landing area, send everyone online into the season, announce it. A failure of
     * any step is left to the returned future.
     */
    @Override
    public CompletableFuture<Void> apply(SeasonState launched) {
        final int season = launched.season();
        final var number = Integer.toString(season);
        final Position spawn = entry.spawn(season)
                .orElseThrow(() -> new IllegalStateException("Season " + season + " has no spawn"));

        // Make the season spawn the world spawn when configured.
        if (config.get().config().launch().setWorldSpawn()) {
            platform.world().setSpawn(spawn);
        }
        dragonFlag.run();
        showDeaths(launched);
        // The coordinates go to admins only; the broadcast and the Discord line below carry none.
        announcer.adminsNote(
                DebugArea.COMMANDS, "seasons.admin.season",
                "launch.loading", "x", Integer.toString(spawn.blockX()),
                "y", Integer.toString(spawn.blockY()), "z", Integer.toString(spawn.blockZ()));

        final int sent = platform.players().online().size();
        return platform.world()
                .loadChunk(spawn)
                .thenComposeAsync(
                        loaded -> CompletableFuture.allOf(platform.players().online().stream()
                                .map(PlayerRef::id)
                                .map(player -> entry.enter(player, season))
                                .toArray(CompletableFuture[]::new)),
                        serverThread)
                .thenRunAsync(() -> {
                    LOG.info(
                            "Season {} launched: {} sent to the new spawn",
                            season,
                            sent == 1 ? "1 player" : sent + " players");
                    announcer.broadcast("launch.done", "season", number);
                    announcer.discord("launch.discord", "season", number);
                    compactJournal();
                }, serverThread);
    }

    /** Compact the journal, keeping only the steps of operations still open. */
    private void compactJournal() {
        if (journal.isEmpty()) {
            return;
        }
        final Set<Long> open = JournalRecovery.openOperations(journal.get().entries()).stream()
                .flatMap(operation -> operation.steps().stream())
                .map(JournalEntry::sequence)
                .collect(Collectors.toSet());
        journal.get().compact(entry -> open.contains(entry.sequence()))
                .whenComplete((kept, failure) -> {
                    if (failure != null) {
                        LOG.error("Can't compact the journal after launch", failure);
                    } else {
                        SeasonsLog.debug(DebugArea.ARCHIVE, "Compacted the journal after launch; {} entries still open", kept);
                    }
                });
    }
}
