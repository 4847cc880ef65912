/*
 * Keeps the season's dragon state in step with the fight. Hit events build a damage list held in
 * memory and written to the SeasonService once a second, and the death event picks a slayer,
 * stores a Kill, records a SeasonFirst and plays the fanfare. When the egg is to be handed over, a
 * repeating watch polls the portal, then take, clearAndReturn and handOver move the kill through
 * TAKING, RETURNED and GIVEN, each step saved, journalled or written before the next begins. start
 * re-enters that chain from the saved egg state. bind must come before anything that writes state,
 * or seasons() throws.
 */
package com.syletia.seasons.core.dragon;

import com.syletia.seasons.core.announce.Announcer;
import com.syletia.seasons.core.archive.VaultFiles;
import com.syletia.seasons.core.audit.AuditLog;
import com.syletia.seasons.core.config.ConfigSnapshot;
import com.syletia.seasons.core.config.SeasonsConfig;
import com.syletia.seasons.core.log.SeasonsLog;
import com.syletia.seasons.core.message.Message;
import com.syletia.seasons.core.port.DragonEvents;
import com.syletia.seasons.core.port.NeutralItem;
import com.syletia.seasons.core.port.Platform;
import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.port.PlayerRef;
import com.syletia.seasons.core.port.Position;
import com.syletia.seasons.core.port.ScheduledTask;
import com.syletia.seasons.core.scenario.CrashPoint;
import com.syletia.seasons.core.scenario.CrashPoints;
import com.syletia.seasons.core.season.DragonState;
import com.syletia.seasons.core.season.Phase;
import com.syletia.seasons.core.season.SeasonFirst;
import com.syletia.seasons.core.season.SeasonService;
import com.syletia.seasons.core.season.SeasonState;
import com.syletia.seasons.core.store.Journal;
import com.syletia.seasons.core.store.JournalKind;
import com.syletia.seasons.core.store.SerialWriter;
import com.syletia.seasons.core.vault.Vault;

import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.IntConsumer;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * The season's fight with the Ender Dragon. While it fights, tracks who has dealt it what damage;
 * when it dies, records the slayer, celebrates, and — when configured — watches for the dragon egg
 * on the exit portal, takes it off and hands it to the slayer through the Returned page and the Vault.
 * <p>
 * Each step is recorded before the next is taken, so a restart part-way through the handover is
 * finished when the dragon starts again.
 */
public final class Dragon implements DragonEvents {

    /**
     * How often the exit portal is checked for the egg.
     */
    public static final Duration WATCH_EVERY = Duration.ofSeconds(1);

    /**
     * How many checks to make for the egg before deciding it is missing.
     */
    public static final int WATCH_CHECKS = 30; // 30 seconds

    /**
     * Fireworks burst this many blocks above the exit portal block; FIREWORKS shots are spaced
     * FIREWORK_GAP apart, so five shots land at 0, 600, 1200, 1800 and 2400 ms.
     */
    private static final double FIREWORK_HEIGHT = 12;
    private static final int FIREWORKS = 5;
    private static final Duration FIREWORK_GAP = Duration.ofMillis(600);
    /**
     * Damage is gathered in memory and written at most once per interval by save, so heavy hit
     * traffic costs one state update a second.
     */
    private static final Duration SAVE_EVERY = Duration.ofSeconds(1);
    private static final Logger LOG = SeasonsLog.get();

    private final Platform platform;
    private final Supplier<ConfigSnapshot> config;
    private final Announcer announcer;
    private final AuditLog audit;
    /**
     * died chooses WAITING only when both the journal and the vault are present; otherwise the egg
     * is left on the portal.
     */
    private final Optional<Journal> journal;
    private final Optional<Vault> vault;
    private final VaultFiles vaults;
    /**
     * Vault file writes go through this writer, and their results are resumed on serverThread
     * before state is touched.
     */
    private final SerialWriter writer;
    private final CrashPoints crash;
    private final Clock clock;
    private final Executor serverThread;

    /**
     * Set by bind; until then state() reads empty and any write through seasons() throws
     * IllegalStateException.
     */
    private @Nullable SeasonService seasons;
    /**
     * In-memory damage list for the current dragon, seeded from saved state in start, persisted by
     * save and emptied on death.
     */
    private Optional<DragonState.Fight> fight = Optional.empty();
    /**
     * Set by each counted hit and cleared by save and died, so the periodic save writes only when
     * damage changed.
     */
    private boolean unsaved;
    /**
     * Both tasks are nulled when cancelled, so a second stop or stopWatching does nothing.
     */
    private @Nullable ScheduledTask saver;
    private @Nullable ScheduledTask watcher;

    public Dragon(Platform platform, Supplier<ConfigSnapshot> config, Announcer announcer, AuditLog audit,
                  Optional<Journal> journal, Optional<Vault> vault, VaultFiles vaults, SerialWriter writer,
                  CrashPoints crash, Clock clock) {
        this.platform = platform;
        this.config = config;
        this.announcer = announcer;
        this.audit = audit;
        this.journal = journal;
        this.vault = vault;
        this.vaults = vaults;
        this.writer = writer;
        this.crash = crash;
        this.clock = clock;
        // State-changing continuations of journal, writer and vault futures run through the global
        // scheduler, bringing them back to the server thread.
        this.serverThread = platform.scheduler()::runGlobal;
    }

    /**
     * Defaults to a no-op so died can call it even if bindSlain was never used.
     */
    private IntConsumer slain = season -> { };

    /**
     * Called with the season number the moment that season's dragon is slain by a player.
     */
    public void bindSlain(IntConsumer next) {
        this.slain = next;
    }

    /**
     * Must be called before start or any event that writes state.
     */
    public void bind(SeasonService service) {
        this.seasons = service;
    }

    // ----- lifecycle -----

    public void start() {
        // Restores the saved hit list, so a fight interrupted by a restart carries on counting
        // from the last save.
        var current = state();
        this.fight = current.flatMap(s -> s.dragon().fight());

        // Started even with no season yet; save checks counting() each tick and writes nothing
        // until there is one.
        saver = platform.scheduler().runGlobalRepeating(SAVE_EVERY, this::save);

        if (current.isEmpty()) return;
        // Settles the flag and secures a dealt-with kill first, the same work done when the End
        // loads, before resuming any egg handover below.
        endLoaded();

        var kill = current.get().dragon().kill();
        // died records a no-player kill as PORTAL, so only a kill with a slayer can have an egg in
        // flight.
        if (kill.isPresent() && kill.get().slayer().isPresent()) {
            switch (kill.get().egg()) {
                case WAITING -> watch(current.get().season(), kill.get());
                // Mid-handoff when the server stopped: the egg write may or may not have gone through.
                case TAKING -> recoverTaking(current.get().season(), kill.get());
                // Other egg states need no resuming; secure in endLoaded has already dealt with
                // them.
                default -> { }
            }
        }
    }

    public void stop() {
        // Write out who has dealt what damage before anything else.
        save();
        if (saver != null) {
            saver.cancel();
            saver = null;
        }
        stopWatching();
        // Drops a handed-over egg's portal position on the way down, as on an End save.
        endSaved();
    }

    /**
     * A new season has just been opened. When the config wants a fresh egg every season, clear the
     * dragon's previously-killed flag so this season's first kill drops an egg.
     */
    public void launched() {
        var cfg = config.get().config();
        if (!cfg.dragon().newEggEachSeason()) return;

        // On success any earlier pending mark is cleared too, so a stale one can't trigger a later
        // clear.
        if (platform.dragonFight().setPreviouslyKilled(false)) {
            update(d -> d.withFlagPending(false));
        } else {
            // The flag couldn't be cleared yet. Remember it is owed; endLoaded clears it.
            update(d -> d.withFlagPending(true));
            announcer.admins("seasons.admin.season", "dragon.flag-pending");
        }
    }

    // ----- per-loaded-world work -----

    /**
     * The End has loaded. Settles a previously-killed flag that launch couldn't clear, or clears one
     * found set while this season's first kill still owes an egg, then secures a dealt-with kill.
     */
    @Override
    public void endLoaded() {
        // Settle a launch's still-owed clear first.
        boolean pending = state().map(s -> s.dragon().flagPending()).orElse(false);
        // setPreviouslyKilled is attempted only when a clear is owed; a failed attempt leaves
        // flagPending set and falls through to the check below.
        if (pending && platform.dragonFight().setPreviouslyKilled(false)) {
            LOG.info("The End loaded: cleared the dragon's previously-killed flag, as launch asked");
            update(d -> d.withFlagPending(false));
        } else if (awaitingEgg() && platform.dragonFight().previouslyKilled()
            // A flag set before this season's first kill would swallow the dragon's egg.
            && platform.dragonFight().setPreviouslyKilled(false)) {
            LOG.warn("The End loaded with the dragon's previously-killed flag set though nobody has killed this season's dragon; cleared it so the first kill drops an egg");
            // The 0 fallback only feeds the audit text; awaitingEgg already required a state.
            var n = state().map(SeasonState::season).orElse(0);
            audit.record("Seasons", "dragon", "Season " + n, "flag-cleared",
                "the End loaded with it set before this season's first kill");
        }
        // secure returns at once while there is no kill or the egg is WAITING, so it doesn't undo
        // the clears above for a season still owed its egg.
        secure();
    }

    /**
     * True while this season's first dragon kill is owed an egg: the config wants a fresh egg each
     * season, nobody has killed this season's dragon, and the season has been launched.
     */
    private boolean awaitingEgg() {
        // counting() also requires the Active phase, so a season not yet active or already over is
        // never treated as owed.
        return config.get().config().dragon().newEggEachSeason() && counting()
            && state().flatMap(SeasonState::launchedAt).isPresent();
    }

    // ----- status -----

    /**
     * The dragon lines of the season status: who slew it and where the egg is, or whether an egg
     * is still to be dropped.
     */
    public List<Message> status() {
        var messages = config.get().messages();
        var lines = new ArrayList<Message>();
        var current = state();
        // No season gives an empty list, never null.
        if (current.isEmpty()) return lines;

        // An unknown gateway count shows as ? rather than a number.
        String gateways = platform.dragonFight().gateways().isPresent()
            ? Integer.toString(platform.dragonFight().gateways().getAsInt()) : "?";

        var kill = current.get().dragon().kill();
        if (kill.isPresent()) {
            // A kill with no slayer has its own line; otherwise the egg state is shown in lower
            // case, e.g. WAITING as waiting.
            lines.add(kill.get().slayer().isPresent()
                ? messages.get("status.dragon-slain",
                "name", kill.get().name(),
                "egg", kill.get().egg().name().toLowerCase(Locale.ROOT),
                "gateways", gateways)
                : messages.get("status.dragon-slain-nobody", "gateways", gateways));
        } else if (!config.get().config().dragon().newEggEachSeason()) {
            // Without newEggEachSeason the status doesn't try to predict an egg.
            lines.add(messages.get("status.dragon-alive", "gateways", gateways));
        } else if (platform.dragonFight().exitPortal().isEmpty()) {
            // Nothing loaded yet. Saying "no egg" here would be a guess.
            lines.add(messages.get("status.dragon-unloaded"));
        } else if (platform.dragonFight().previouslyKilled()) {
            // With the flag still set, the next kill would drop no egg.
            lines.add(messages.get("status.dragon-no-egg", "gateways", gateways));
        } else {
            // Portal loaded and flag clear: the next kill will drop an egg.
            lines.add(messages.get("status.dragon-egg", "gateways", gateways));
        }
        return lines;
    }

    // ----- clearing the portal -----

    /**
     * Forgets where a handed-over egg stood on the portal.
     */
    @Override
    public void endSaved() {
        var kill = state().flatMap(s -> s.dragon().kill());
        // Only RETURNED or GIVEN kills lose their position; a TAKING kill needs eggAt for
        // recoverTaking, and WAITING and MISSING kills are stored without one.
        if (kill.isPresent() && handedOver(kill.get()) && kill.get().eggAt().isPresent()) {
            // withEgg keeps the egg state and only empties its position.
            update(d -> d.withKill(kill.get().withEgg(kill.get().egg(), Optional.empty())));
        }
    }

    /**
     * Once the kill is dealt with and no egg is awaited, keeps the dragon's previously-killed flag
     * set, and takes an egg the vault already holds off the portal if it is back there after a restart.
     */
    private void secure() {
        var kill = state().flatMap(s -> s.dragon().kill());
        // A WAITING kill is still being watched, so the flag and portal are left to the watch and
        // take.
        if (kill.isEmpty() || kill.get().egg() == DragonState.Egg.WAITING) return;

        // Make sure the flag is set; nothing more can be done if it can't be.
        if (!platform.dragonFight().previouslyKilled() && !platform.dragonFight().setPreviouslyKilled(true)) {
            return;
        }
        // The egg is removed only when the vault already holds it, using the saved position; a
        // TAKING kill skips this and is finished by recoverTaking.
        if (handedOver(kill.get()) && kill.get().eggAt().isPresent()
                && platform.dragonFight().removeEgg(kill.get().eggAt().get())) {
            LOG.warn("Took the dragon egg the vault already holds off the portal after a restart");
            audit.record("Seasons", "egg", kill.get().name(), "removed",
                "Season " + state().map(SeasonState::season).orElse(0) + ": back on the portal after a restart, though the vault already had it");
        }
        // Once removed, the saved position is no longer needed, so endSaved drops it.
        endSaved();
    }

    private static boolean handedOver(DragonState.Kill kill) {
        // RETURNED means on the Returned page and GIVEN means delivered from the Vault; both count
        // as the slayer already having the egg.
        return kill.egg() == DragonState.Egg.RETURNED || kill.egg() == DragonState.Egg.GIVEN;
    }

    // ----- the fight -----

    /**
     * Tracks damage dealt to the season's dragon while its kill is still to come. A different dragon
     * starts the list again, and blows that land after the kill are ignored.
     */
    @Override
    public void hurt(UUID dragon, PlayerId player, double dealt) {
        // Zero or negative damage is ignored, so it can't add a player to the list.
        if (!counting() || dealt <= 0) return;

        // A hit on a different dragon UUID starts a new list, so damage to an earlier dragon never
        // counts toward this one.
        var now = fight.filter(f -> f.dragon().equals(dragon))
            .orElseGet(() -> new DragonState.Fight(dragon, List.of()));
        // The field is replaced with the Fight that hit returns.
        fight = Optional.of(now.hit(player, dealt));
        unsaved = true;
    }

    @Override
    public void died(UUID dragon, Optional<PlayerId> finalBlow) {
        if (!counting()) return;

        // counting() has just proved a state exists, so orElseThrow can't throw here.
        var current = state().orElseThrow();
        int season = current.season();

        // Only damage to this same dragon is used for the fallback slayer.
        var fought = fight.filter(f -> f.dragon().equals(dragon));
        // The game's final blow wins; otherwise whoever dealt the most damage.
        var slayer = finalBlow.or(() -> fought.flatMap(DragonState.Fight::mostDamage));
        // The kill written below ends counting, so the list and save flag are dropped now.
        fight = Optional.empty();
        unsaved = false;

        if (slayer.isEmpty()) {
            // Recorded so it isn't blamed on a player later.
            update(d -> d.withKill(new DragonState.Kill(Optional.empty(), "", clock.instant(),
                DragonState.Egg.PORTAL, Optional.empty(), Optional.empty())));
            audit.record("Seasons", "dragon", "Season " + season, "slain", "by no player");
            return;
        }

        var who = slayer.get();
        // Tries the online player's name, then the known name, then the id as text.
        String name = name(who);
        // Previously-killed dragons don't drop eggs, so no egg watch, vault handoff.
        var egg = platform.dragonFight().previouslyKilled()
                ? DragonState.Egg.NONE
                : config.get().config().dragon().eggTo() == SeasonsConfig.EggTo.PORTAL
                || journal.isEmpty() || vault.isEmpty()
                // With no journal the handover can't be recorded, and without a Vault there's nowhere to give it to.
                ? DragonState.Egg.PORTAL
                : DragonState.Egg.WAITING;

        // Written down before the announcements, so the kill is on record first.
        var before = egg == DragonState.Egg.WAITING ? platform.dragonFight().eggOnPortal() : Optional.<Position>empty();
        // eggBefore holds an egg already on the portal at the kill, so the watch won't mistake it
        // for this dragon's; it is empty unless the egg is WAITING.
        var kill = new DragonState.Kill(slayer, name, clock.instant(), egg, before, Optional.empty());
        // Recording the kill makes counting() false, so further hurts and deaths this season are
        // ignored from here on.
        update(d -> d.withKill(kill));
        // Also recorded as the season's dragon first, which giveAgain later reads to find the
        // slayer.
        seasons().addFirst(new SeasonFirst(season, "dragon", "", who, name, kill.at()));
        // Listeners hear of the kill only after it is in state.
        slain.accept(season);

        audit.record("Seasons", "dragon", name, "slain",
            "Season " + season + (finalBlow.isPresent() ? ", final blow" : ", most damage"));
        LOG.info("Season {}'s dragon slain by {}", season, name);
        fanfare(name, season);

        // PORTAL and NONE leave the egg where the game put it.
        if (egg == DragonState.Egg.WAITING) {
            watch(season, kill);
        }
    }

    /**
     * Whether the season is active and its dragon not yet killed.
     */
    private boolean counting() {
        var current = state();
        return current.isPresent()
            && current.get().phase() instanceof Phase.Active
            && current.get().dragon().kill().isEmpty();
    }

    private void fanfare(String name, int season) {
        var messages = config.get().messages();
        // Every online player gets the title; the subtitle carries the slayer's name.
        for (var player : platform.players().online()) {
            platform.players().celebrate(player.id(),
                messages.get("dragon.title"),
                messages.get("dragon.subtitle", "name", name));
        }

        // No fireworks when the portal position isn't known.
        platform.dragonFight().exitPortal().ifPresent(portal -> {
            // Above the centre of the exit portal.
            var above = Position.of(portal.dimension(),
                portal.blockX() + 0.5, portal.blockY() + FIREWORK_HEIGHT, portal.blockZ() + 0.5);
            // Shot i is scheduled at i times the gap, the first one right away.
            for (int i = 0; i < FIREWORKS; i++) {
                platform.scheduler().runGlobalLater(FIREWORK_GAP.multipliedBy(i),
                    () -> platform.players().fireworks(above));
            }
        });

        announcer.broadcast("dragon.slain", "name", name);
        announcer.discord("dragon.discord", "name", name, "season", Integer.toString(season));
    }

    // ----- watching the egg -----

    /**
     * Polls the exit portal for the egg, taking it once it appears, or marking it missing after
     * {@link #WATCH_CHECKS} checks.
     */
    private void watch(int season, DragonState.Kill kill) {
        // Cancels any earlier watch so only one poller runs.
        stopWatching();
        // The egg stays guarded from the start of the watch until the watch ends or the handover
        // lowers the guard.
        platform.dragonFight().guardEgg(true);

        // A one-element array lets the lambda count checks across runs.
        int[] checks = {0};
        this.watcher = platform.scheduler().runGlobalRepeating(WATCH_EVERY, () -> {
            var now = state().flatMap(s -> s.dragon().kill());
            // Stops when the season has moved on or the kill is no longer WAITING, for example
            // already TAKING or MISSING.
            if (state().map(SeasonState::season).orElse(0) != season
                || now.isEmpty() || now.get().egg() != DragonState.Egg.WAITING) {
                stopWatching();
                // Unless a handover is under way, the guard has no business being up.
                if (now.isEmpty() || now.get().egg() != DragonState.Egg.TAKING) {
                    platform.dragonFight().guardEgg(false);
                }
                return;
            }

            // An egg already on the portal before the kill isn't this dragon's egg.
            var egg = platform.dragonFight().eggOnPortal()
                .filter(at -> !kill.eggBefore().map(before -> same(before, at)).orElse(false));
            // The watch stops before take, so the next tick can't start a second handover.
            if (egg.isPresent()) {
                stopWatching();
                // Passes the freshly read kill rather than the one captured at the start, so
                // fields changed since are kept.
                take(season, now.get(), egg.get());
                return;
            }

            // Pre-incremented, so the 30th empty check ends the watch, about 30 seconds in.
            if (++checks[0] >= WATCH_CHECKS) {
                stopWatching();
                platform.dragonFight().guardEgg(false);
                // The egg becomes MISSING with no position; the guard is already down.
                update(d -> d.withKill(now.get().withEgg(DragonState.Egg.MISSING, Optional.empty())));
                audit.record("Seasons", "egg", kill.name(), "missing", "Season " + season);
                announcer.admins("seasons.admin.season", "dragon.egg-missing",
                    "season", Integer.toString(season), "name", kill.name());
            }
        });
    }

    private void stopWatching() {
        if (watcher != null) {
            watcher.cancel();
            watcher = null;
        }
    }

    // ----- the handoff -----

    private void take(int season, DragonState.Kill kill, Position at) {
        // The position is saved with TAKING, so a restart can finish the handover at the same
        // spot.
        var taking = kill.withEgg(DragonState.Egg.TAKING, Optional.of(at));
        update(d -> d.withKill(taking));
        PlayerId slayer = taking.slayer().orElseThrow();

        // Journalled once the TAKING state is saved, then the egg is cleared and returned on the
        // server thread.
        seasons().afterSave(() -> journal.orElseThrow()
            .append(JournalKind.EGG_DELIVERED, slayer, season, payload(season, at))
            .thenRunAsync(() -> {
                // Reached after the journal entry is written and before the egg is cleared.
                crash.reached(CrashPoint.EGG_JOURNALLED, slayer);
                // recovery is false here: a failed removal means the egg was moved, and players
                // are told of the award.
                clearAndReturn(season, taking, at, false);
            }, serverThread).exceptionally(failure -> {
                // A failed journal write leaves the kill at TAKING, which start resumes through
                // recoverTaking.
                LOG.error("Handing over Season {}'s dragon egg stopped", season, failure);
                return null;
            }));
    }

    private void clearAndReturn(int season, DragonState.Kill kill, Position at, boolean recovery) {
        PlayerId slayer = kill.slayer().orElseThrow();

        boolean gone = platform.dragonFight().removeEgg(at);
        // Down whether the removal worked or not.
        platform.dragonFight().guardEgg(false);

        // Someone moved the egg first: mark it MISSING and tell the admins.
        if (!gone && !recovery) {
            // Only outside recovery: after a restart the egg may already have been removed, so a
            // failed removal isn't treated as moved.
            update(d -> d.withKill(kill.withEgg(DragonState.Egg.MISSING, Optional.empty())));
            audit.record("Seasons", "egg", kill.name(), "moved", "Season " + season);
            announcer.admins("seasons.admin.season", "dragon.egg-moved",
                "season", Integer.toString(season), "name", kill.name());
            return;
        }

        crash.reached(CrashPoint.EGG_CLEARED, slayer);
        // The egg goes on the slayer's Returned page before it can be handed to them.
        writer.submit(() -> vaults.addReturned(slayer, egg(season, kill.name()), clock.instant(), Optional.of(ref(season))))
            .thenRunAsync(() -> {
            // RETURNED keeps eggAt, so secure can take a reappearing egg off that spot after a
            // restart; endSaved drops it later.
            update(d -> d.withKill(kill.withEgg(DragonState.Egg.RETURNED, kill.eggAt())));
            audit.record("Seasons", "egg", kill.name(), "returned", "Season " + season
                + (gone ? ": taken off the portal" : ": already off the portal"));

            // A handover finished after a restart is done quietly, with no broadcast or Discord
            // message.
            if (!recovery) {
                String seasonText = Integer.toString(season);
                announcer.broadcast("dragon.egg-awarded", "name", kill.name(), "season", seasonText);
                announcer.discord("dragon.egg-awarded-discord", "name", kill.name(), "season", seasonText);
            }

            // handOver waits until RETURNED is saved, so the vault delivery never runs ahead of
            // the record.
            seasons().afterSave(() -> handOver(season, kill));
        }, serverThread).exceptionally(failure -> {
            // On failure the kill stays TAKING, and start resumes it on the next run.
            LOG.error("Can't put Season {}'s dragon egg on the Returned page", season, failure);
            return null;
        });
    }

    private void handOver(int season, DragonState.Kill kill) {
        PlayerId slayer = kill.slayer().orElseThrow();
        crash.reached(CrashPoint.EGG_RETURNED, slayer);

        // Without a vault, or with the slayer offline, the egg stays on the Returned page.
        if (vault.isEmpty() || platform.players().find(slayer).isEmpty()) return;

        // deliver's boolean tells whether the egg reached the player; only then does the kill
        // become GIVEN.
        vault.get().deliver(slayer, ref(season),
                "dragon.egg-given", "dragon.egg-returned")
            .thenAcceptAsync(given -> {
                // The season check stops a late result from marking a newer season's kill.
                if (given && state().map(SeasonState::season).orElse(0) == season) {
                    // Reads the kill from the current state rather than the captured one, so only
                    // its egg state changes.
                    update(d -> d.withKill(d.kill().map(k -> k.withEgg(DragonState.Egg.GIVEN, k.eggAt())).orElseThrow()));
                }
            }, serverThread);
    }

    private void recoverTaking(int season, DragonState.Kill kill) {
        PlayerId slayer = kill.slayer().orElseThrow();
        // Keep the egg guarded while the handover is finished.
        platform.dragonFight().guardEgg(true);

        // Asks the vault files whether this season's egg reference was already delivered.
        writer.submit(() -> vaults.delivered(slayer, ref(season)))
            .thenAcceptAsync(delivered -> {
                LOG.warn("Finishing handing over Season {}'s dragon egg after a restart", season);
                if (delivered) {
                    // The egg is already in the vault.
                    update(d -> d.withKill(kill.withEgg(DragonState.Egg.RETURNED, kill.eggAt())));
                    // secure then takes the egg off the portal at eggAt if it is still there, and
                    // drops the position.
                    secure();
                    platform.dragonFight().guardEgg(false);
                } else {
                    // recovery is true, so an egg already gone still counts as done; take always
                    // saves eggAt with TAKING, so orElseThrow holds.
                    clearAndReturn(season, kill, kill.eggAt().orElseThrow(), true);
                }
            }, serverThread).exceptionally(failure -> {
                LOG.error("Can't finish handing over Season {}'s dragon egg", season, failure);
                return null;
            });
    }

    // ----- writing -----

    /**
     * Writes the hit list out if anything has changed since the last write.
     */
    private void save() {
        // counting() stops a stale list from overwriting state after the kill.
        if (unsaved && counting()) {
            // Copied to a local so the lambda captures the current value.
            var now = fight;
            update(d -> d.withFight(now));
        }
        // Cleared even when not counting, so a list left over after the kill isn't retried every
        // second.
        unsaved = false;
    }

    /**
     * Applies a change to the season's dragon state.
     */
    private void update(UnaryOperator<DragonState> change) {
        seasons().updateDragon(change);
    }

    private Optional<SeasonState> state() {
        // Empty before bind rather than throwing, so read paths and event handlers do nothing that
        // early.
        return seasons == null ? Optional.empty() : seasons.state();
    }

    private SeasonService seasons() {
        if (seasons == null) {
            throw new IllegalStateException("Dragon used before bind");
        }
        return seasons;
    }

    private String name(PlayerId player) {
        return platform.players().find(player).map(PlayerRef::name)
            .or(() -> platform.players().knownName(player))
            .orElse(player.toString());
    }

    // ----- the egg -----

    /**
     * The Vault reference for a season's dragon egg.
     */
    static String ref(int season) {
        // For season 3 this is egg-s3; giveAgain adds its own suffix so repeat gifts don't clash
        // with it.
        return "egg-s" + season;
    }

    /**
     * The egg as an item, named for the season and its slayer.
     */
    NeutralItem egg(int season, String slayer) {
        var messages = config.get().messages();
        String number = Integer.toString(season);
        // Name and lore text come from messages with the season and slayer filled in.
        return platform.dragonFight().eggItem(
            messages.get("dragon.egg-name", "season", number),
            messages.get("dragon.egg-lore", "season", number, "name", slayer));
    }

    // ----- giving it again -----

    /**
     * The outcome of giving a season's dragon egg again.
     */
    public sealed interface GiveResult {
        /**
         * Refused: {@code no-vault} (no vault to put it in) or {@code no-slayer} (nobody is recorded
         * as having slain that season's dragon). Nothing was given.
         */
        record Refused(String key) implements GiveResult {
        }

        /**
         * Done: the egg is in the vault, and {@code inHand} tells whether it was delivered to the
         * player straight away.
         */
        record Given(PlayerId player, String name, String slayer, boolean inHand) implements GiveResult {
        }
    }

    /**
     * Gives a season's dragon egg again, to {@code to}, defaulting to the season's recorded slayer.
     */
    public CompletableFuture<GiveResult> giveAgain(int season, Optional<PlayerId> to, Optional<String> toName, String actor) {
        var current = state();
        // The slayer comes from the season's dragon first, not the kill record.
        var slain = current.flatMap(s -> s.firsts(season).stream()
                .filter(f -> f.key().equals("dragon"))
                .findFirst());
        if (slain.isEmpty()) {
            // Nobody is recorded as having slain this dragon.
            return CompletableFuture.completedFuture(new GiveResult.Refused("no-slayer"));
        }
        if (vault.isEmpty()) {
            // With no vault there is nowhere to give it to.
            return CompletableFuture.completedFuture(new GiveResult.Refused("no-vault"));
        }
        // An explicit recipient overrides the slayer; if to is given without toName, the slayer's
        // name is still reported.
        PlayerId player = to.orElse(slain.get().player());
        String name = toName.orElse(slain.get().name());

        // Each giving gets its own reference.
        String ref = ref(season) + "-again-" + UUID.randomUUID();

        // The item names the original slayer even when given to someone else.
        var egg = egg(season, slain.get().name());
        // returnItem puts the egg in the player's vault under the fresh reference; delivery is
        // then tried only for online players.
        return vault.get().returnItem(player, egg,
                "Season " + season + " dragon egg, given again by " + actor, Optional.of(ref))
            .thenComposeAsync(done -> {
                audit.record(actor, "egg-give", name, "ok",
                    "Season " + season + ", slain by " + slain.get().name());
                // An offline player finds it in the vault when they next join.
                if (platform.players().find(player).isEmpty()) {
                    // Becomes inHand false in the result.
                    return CompletableFuture.completedFuture(false);
                }
                return vault.get().deliver(player, ref, "dragon.egg-given-again", "dragon.egg-returned");
            }, serverThread)
            .thenApply(inHand -> new GiveResult.Given(player, name, slain.get().name(), inHand));
    }

    // ----- recording where the egg is -----

    /**
     * {@code s<season>@<dimension>/<x>,<y>,<z>}
     */
    private static String payload(int season, Position at) {
        // For season 4 at block 10,64,-3 this gives s4@, then the dimension, then /10,64,-3.
        return String.format(Locale.ROOT, "s%d@%s/%d,%d,%d",
            season, at.dimension(), at.blockX(), at.blockY(), at.blockZ());
    }

    private static boolean same(Position a, Position b) {
        // Compares dimension and block coordinates only, so any two positions inside the same
        // block match.
        return a.dimension().equals(b.dimension())
            && a.blockX() == b.blockX() && a.blockY() == b.blockY() && a.blockZ() == b.blockZ();
    }
}
