/*
 * Decides and carries out player movement into and out of the Hall. Commands, link triggers, bed
 * clicks and platform intents all lead into enter, enterFlying, adminGo or returnTo, which save or
 * consume a return point, teleport asynchronously and finish their state changes on the global
 * scheduler. A repeating sweep, started by start(), polls every online player to catch walking in
 * or out, exits, closed cells and standing links, and counts down each player's arrival grace. The
 * per-player maps and sets are shared by intents, the sweep and the completions. Membership in
 * moving marks a player mid-teleport, and every other path leaves that player alone until the
 * completion removes them. bindLinks must run before start(), because the sweep reads the link
 * registry and an unbound read throws.
 */
package com.syletia.seasons.core.hall;

import com.syletia.seasons.core.config.ConfigHolder;
import com.syletia.seasons.core.config.SeasonsConfig;
import com.syletia.seasons.core.event.Decision;
import com.syletia.seasons.core.event.Intent;
import com.syletia.seasons.core.log.DebugArea;
import com.syletia.seasons.core.log.SeasonsLog;
import com.syletia.seasons.core.message.Message;
import com.syletia.seasons.core.message.Messages;
import com.syletia.seasons.core.player.PlayerRecord;
import com.syletia.seasons.core.player.PlayerStore;
import com.syletia.seasons.core.port.BlockInfo;
import com.syletia.seasons.core.port.GameMode;
import com.syletia.seasons.core.port.Platform;
import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.port.PlayerRef;
import com.syletia.seasons.core.port.Position;
import com.syletia.seasons.core.port.ScheduledTask;
import com.syletia.seasons.core.season.HumanTime;
import com.syletia.seasons.core.season.Phase;
import com.syletia.seasons.core.season.SeasonState;
import com.syletia.seasons.core.season.Stage;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Moves players between the live season and the Hall of Fame: visiting, leaving, following links,
 * keeping a sealed Hall closed, and returning a departing player to where they left from.
 *
 * <p>A visiting player's return point is saved first and held until they come back; see
 * {@link #savedReturn}.
 */
public final class HallVisits {

    /**
     * Written to only when a return point cannot be persisted before a visit.
     */
    private static final Logger LOG = SeasonsLog.get();
    /** How often the presence sweeper runs, to catch walking in on foot. */
    private static final Duration SWEEP = Duration.ofMillis(500);

    private final Platform platform;
    private final ConfigHolder config;
    private final HallService halls;
    private final HallAudit audit;
    private final PlayerStore players;
    /**
     * Granted the configured arrival immunity after every successful arrival, whether into or out
     * of the Hall.
     */
    private final com.syletia.seasons.core.guard.Immunity immunity;
    private final Clock clock;
    /**
     * Maps a season number to that season's spawn; spawn() asks it for the current season, and
     * seasonSpawn(int) exposes it directly.
     */
    private final IntFunction<Optional<Position>> seasonSpawn;
    /**
     * Built in the constructor from the platform's global scheduler, so every async save and
     * teleport completion below runs through that scheduler before it touches the plain HashMaps
     * and sets.
     */
    private final Executor serverThread;
    /** Reads the live season state, bound after construction. */
    private Supplier<Optional<SeasonState>> state = Optional::empty;

    /** The dimension whose world spawn is the last fallback when no season spawn exists. */
    private static final String OVERWORLD = "minecraft:overworld";
    /**
     * Compared with Intent.UseItem's item id; a match while sealed is refused.
     */
    private static final String ENDER_PEARL = "minecraft:ender_pearl";
    /**
     * Compared with Intent.Consume's item id and refused with the same message as a pearl.
     */
    private static final String CHORUS_FRUIT = "minecraft:chorus_fruit";

    /**
     * Whether a position is in a zone locked for the player (the reason is its unlock time). Bound
     * through {@link #bindZones}; until then nothing is locked.
     */
    private java.util.function.BiFunction<PlayerId, Position, Optional<String>> locked = (p, at) -> Optional.empty();

    /** Whether a player is held in place and may not be moved. Until wired, always free. */
    private java.util.function.Predicate<PlayerId> held = id -> false;

    /** The link each player currently stands on, so a link fires once per arrival, not once per sweep. */
    private final java.util.Map<PlayerId, String> standingOnLink = new java.util.HashMap<>();

    /** Players who have just arrived, and for how many sweeps they are safe from standing links. */
    private final java.util.Map<PlayerId, Integer> arrivalGrace = new java.util.HashMap<>();

    /** The Hall's own doorways, bound at startup. */
    private @Nullable LinkService links;

    private static final double STEP = 4.0;

    // --- Rate limit: last time each player attempted entry ---
    private final java.util.Map<PlayerId, Instant> lastAttempt = new java.util.HashMap<>();
    // --- Cooldown: last time each player actually entered ---
    private final java.util.Map<PlayerId, Instant> lastVisit = new java.util.HashMap<>();
    /** Last time a player took damage — feeds the {@code no-damage-for} entry check. */
    private final java.util.Map<PlayerId, Instant> lastDamage = new java.util.HashMap<>();

    /**
     * Where each player goes back, held only when the stored {@link PlayerRecord} can't be found.
     */
    private final java.util.Map<PlayerId, PlayerRecord.HallReturn> returnsWithoutRecord = new java.util.HashMap<>();
    /** Players mid-teleport, so nothing acts on them twice. */
    private final java.util.Set<PlayerId> moving = new java.util.HashSet<>();

    /** Players last seen inside the Hall. */
    private final java.util.Set<PlayerId> inside = new java.util.HashSet<>();
    /** Players the sweeper has seen at all this session, so a stale return is dropped once per login. */
    private final java.util.Set<PlayerId> known = new java.util.HashSet<>();
    /** Where each player was last seen outside the Hall — where a ride into the Hall is sent back to. */
    private final java.util.Map<PlayerId, Position> lastOutside = new java.util.HashMap<>();
    /**
     * Null until start(); stop() before start() does nothing.
     */
    private @Nullable ScheduledTask sweeper;

    /** The other rule modules, bound once they exist; until then that part of the rule is off. */
    private @Nullable Interactions interactions;
    /**
     * Read into a local in exchanging(), so the null check and the call see the same value even if
     * bindPolicy runs in between.
     */
    private @Nullable Exchange exchange;

    /**
     * Assembles the visits module with its collaborators, using the platform's global scheduler as
     * the executor for completions. {@code seasonSpawn} finds a season's spawn.
     */
    public HallVisits(Platform platform, ConfigHolder config, HallService halls, HallAudit audit,
            PlayerStore players, com.syletia.seasons.core.guard.Immunity immunity, Clock clock,
            IntFunction<Optional<Position>> seasonSpawn) {
        this.platform = platform;
        this.config = config;
        this.halls = halls;
        this.audit = audit;
        this.players = players;
        this.immunity = immunity;
        this.clock = clock;
        this.seasonSpawn = seasonSpawn;
        // A method reference, so each submitted completion is handed to runGlobal rather than run
        // on the thread that completed the future.
        this.serverThread = platform.scheduler()::runGlobal;
    }

    /** Lets a player sneak-click their bed to visit the Hall. */
    public static final String PERMISSION_VISIT = "seasons.hof.visit";
    /** Skips the entry checks and the cooldown. */
    public static final String PERMISSION_ANYWHERE = "seasons.hof.anywhere";

    /** Lets a player leave a sealed Hall freely. */
    public static final String PERMISSION_ROAM = "seasons.hof.roam";

    /**
     * Whether this player skips the entry checks: with {@code seasons.hof.anywhere}, or per
     * {@code entry.anywhere} — always, never, or once the active season's stage is open.
     */
    boolean skipsChecks(PlayerId player) {
        // The permission is checked before the configuration, so it wins even when entry.anywhere
        // is NEVER.
        if (platform.permissions().has(player, PERMISSION_ANYWHERE)) return true;
        return switch (config.get().config().hof().entry().anywhere()) {
            case ALWAYS -> true;
            case NEVER -> false;
            // True only when a season state exists, its phase is Active and the stage is OPEN; an
            // empty state, a countdown or any other stage gives false.
            case AFTER_HOMECOMING -> state.get()
                    .map(s -> s.phase() instanceof Phase.Active a && a.stage() == Stage.OPEN)
                    .orElse(false);
        };
    }

    /** Binds the live season state. */
    public void bind(Supplier<Optional<SeasonState>> state) {
        this.state = state;
    }

    /** Binds the check for players held in place. */
    public void bindHold(java.util.function.Predicate<PlayerId> held) {
        this.held = held;
    }

    /** Binds the link registry. */
    public void bindLinks(LinkService links) {
        this.links = links;
    }

    /** The bound registry; an unbound read is a wiring error. */
    private LinkService links() {
        // Throws NullPointerException with this message on use before bindLinks; the sweep reaches
        // this through linkUnder for any online player who is not moving.
        return Objects.requireNonNull(links, "links are bound at startup");
    }

    /** Binds the zone locks. Until then everything is unlocked. */
    public void bindZones(BiFunction<PlayerId, Position, Optional<String>> locked) {
        // The returned text becomes the "until" placeholder in the locked-zone refusals of away
        // and adminGo.
        this.locked = locked;
    }

    /** Starts the background sweeper that detects walking in and out and standing on links. */
    public void start() {
        // Runs sweep every 500 milliseconds on the global scheduler until stop() cancels it.
        sweeper = platform.scheduler().runGlobalRepeating(SWEEP, this::sweep);
    }

    /** Stops the background sweeper. */
    public void stop() {
        // The handle is not cleared, so calling stop() twice cancels the same task twice.
        if (sweeper != null) sweeper.cancel();
    }

    /** Records that {@code player} took damage, opening the {@code no-damage-for} entry window. */
    public void damaged(PlayerId player) {
        // Overwrites the previous stamp, so the no-damage-for window always counts from the most
        // recent hit.
        lastDamage.put(player, clock.instant());
    }

    /**
     * Sends {@code player} into the Hall: no argument goes to the Hall Entry, a season number to
     * that season's gallery entry, and a player name to that player's cell.
     */
    public void visit(PlayerId player, Optional<String> target) {
        // With no season state, every command visit is refused before any attempt is spent.
        if (state.get().isEmpty()) {
            tell(player, "hof.visit.not-yet");
            return;
        }
        // attempt runs first, so a player who is mid-teleport still has this attempt stamped
        // against the rate limit.
        if (!attempt(player) || moving.contains(player)) return;
        // An empty result has already told the player why, so this just stops.
        Optional<Position> destination = destination(player, target);
        if (destination.isEmpty()) return;
        // Command visits need a bed and save a return point, unlike link and flying entries.
        enter(player, destination.get(), true, true);
    }

    /** Sends {@code player} to a gallery's entry point. */
    public void visitGallery(PlayerId player, Gallery gallery) {
        if (state.get().isEmpty()) {
            tell(player, "hof.visit.not-yet");
            return;
        }
        if (!attempt(player) || moving.contains(player)) return;
        // A gallery without an entry point does nothing and sends no message.
        halls.galleryEntry(gallery).ifPresent(at -> enter(player, at, true, true));
    }

    /**
     * Spends one entry attempt against the rate limit. Returns whether the attempt may proceed.
     */
    private boolean attempt(PlayerId player) {
        SeasonsConfig.Hof.Entry rules = config.get().config().hof().entry();
        Instant now = clock.instant();
        Instant attempted = lastAttempt.get(player);
        // Example with a 2-second rate limit: an attempt stamped at 10.0 s refuses one at 11.5 s,
        // and the refusal leaves the stamp unchanged, so the wait is not extended; an attempt at
        // exactly 12.0 s passes, because isBefore is strict.
        if (attempted != null && now.isBefore(attempted.plus(rules.rateLimit()))) {
            tell(player, "hof.entry.rate-limit");
            return false;
        }
        lastAttempt.put(player, now);
        return true;
    }

    /**
     * Enters the Hall after the cooldown, the entry checks and the return-safety check.
     *
     * <p>{@code needsBed} is passed to the entry checks. {@code returnable} saves the spot the player
     * left from so leaving goes back there.
     */
    private void enter(final PlayerId player, final Position destination, final boolean needsBed,
            final boolean returnable) {
        SeasonsConfig.Hof.Entry rules = config.get().config().hof().entry();
        Instant now = clock.instant();
        Position at = platform.players().position(player);
        // Already in the Hall: just move them.
        if (halls.inHall(at)) {
            moveTo(player, destination, "hof.visit.arrived");
            return;
        }
        final boolean anywhere = skipsChecks(player);
        // Cooldown first, so the player knows the clock is what's blocking them.
        Instant visited = lastVisit.get(player);
        // A zero or negative cooldown switches this check off. Example: cooldown 60 s, last visit
        // at 10:00:00, now 10:00:45, so 15 s remain and are shown through HumanTime.
        if (!anywhere && rules.cooldown().isPositive() && visited != null
                && now.isBefore(visited.plus(rules.cooldown()))) {
            Duration left = Duration.between(now, visited.plus(rules.cooldown()));
            tell(player, "hof.entry.cooldown", "time", HumanTime.duration(messages(), left));
            return;
        }
        // The checks run even for players who skip them, and only the result is ignored; the
        // hostile search here is a fixed 8×5×8 box, separate from the return-safety radius.
        Optional<EntryChecks.Failure> failed = EntryChecks.check(rules, new EntryChecks.Situation(at,
                        platform.players().movement(player), blocks(), platform.players().bed(player),
                        platform.entities().hostiles(at, 8, 5, 8), Optional.ofNullable(lastDamage.get(player)), now),
                needsBed);
        if (!anywhere && failed.isPresent()) {
            tell(player, "hof.entry." + failed.get().key(),
                    failed.get().placeholders().toArray(String[]::new));
            return;
        }
        // Refuse before saving a return point that would not be safe to come back to.
        var returnSafety = config.get().config().hof().returnSafety();
        // The configured return-safety radius is used for all three axes of the hostile search.
        int radius = returnSafety.hostileRadius();
        Optional<String> unsafe = ReturnSafety.unsafe(at, blocks(), hostiles(at, radius), radius);
        // Non-returnable entries skip this test, since they save no return that would later need
        // to be safe.
        if (!anywhere && returnable && unsafe.isPresent()) {
            tell(player, "hof.entry.unsafe", "reason",
                    messages().text("hof.unsafe." + unsafe.get()));
            return;
        }
        // modeOutside records survival instead of the Hall's own adventure switch. When the entry
        // is not returnable, back is empty and the write below clears any earlier saved return.
        Optional<PlayerRecord.HallReturn> back = returnable
                ? Optional.of(new PlayerRecord.HallReturn(at, modeOutside(player)))
                : Optional.empty();
        // Added before the save starts, so the sweep and intents ignore the player until the
        // completion removes them.
        moving.add(player);
        // The teleport waits for the write to persist, so a failed save leaves the player where
        // they are, with no durable return and no move.
        saveReturn(player, back).whenCompleteAsync((saved, failure) -> {
            moving.remove(player);
            if (failure != null) {
                LOG.error("Couldn't save where {} left from, so they stay", player, failure);
                tell(player, "hof.visit.failed");
                return;
            }
            // The cooldown starts once the save succeeds, before the teleport's outcome is known.
            lastVisit.put(player, clock.instant());
            // If the teleport fails, the return just saved is cleared again.
            moveTo(player, destination, "hof.visit.arrived", () -> saveReturn(player, Optional.empty()));
        }, serverThread);
    }

    /**
     * Enters through a link area crossed while moving: the entry checks with two of the rules
     * switched off, no bed needed, no cooldown check and no return saved.
     */
    private void enterFlying(final PlayerId player, final Position destination) {
        SeasonsConfig.Hof.Entry configured = config.get().config().hof().entry();
        // A copy of the configured rules with the second and seventh components forced to false
        // and every other component kept.
        var rules = new SeasonsConfig.Hof.Entry(
                configured.anywhere(), false, configured.bedDistance(), configured.anyBed(),
                configured.noHostiles(), configured.noDamageFor(), false, configured.noHazards(),
                configured.cooldown(), configured.rateLimit());
        Position at = platform.players().position(player);
        // Already inside: moved straight there, with no checks and no cooldown stamp.
        if (halls.inHall(at)) {
            moveTo(player, destination, "hof.visit.arrived");
            return;
        }
        final boolean anywhere = skipsChecks(player);
        Optional<EntryChecks.Failure> failed = EntryChecks.check(rules, new EntryChecks.Situation(at,
                        platform.players().movement(player), blocks(), platform.players().bed(player),
                        platform.entities().hostiles(at, 8, 5, 8), Optional.ofNullable(lastDamage.get(player)),
                        clock.instant()),
                false);
        if (!anywhere && failed.isPresent()) {
            tell(player, "hof.entry." + failed.get().key(),
                    failed.get().placeholders().toArray(String[]::new));
            return;
        }
        // Flying entries ignore the cooldown but still stamp it, so a command visit soon after is
        // held back by it.
        lastVisit.put(player, clock.instant());
        // No return is saved or cleared here, so whatever was saved before stays in place.
        moveTo(player, destination, "hof.visit.arrived");
    }

    /** Resolves where {@code /hof visit} sends {@code player} for this argument, without moving them. */
    private Optional<Position> destination(PlayerId player, Optional<String> target) {
        // No argument means the Hall spawn; an unset spawn is reported to the player.
        if (target.isEmpty()) {
            Optional<Position> spawn = hallEntry();
            if (spawn.isEmpty()) tell(player, "hof.visit.no-spawn");
            return spawn;
        }
        String text = target.get();
        // A number alone reads as a season; nothing else can.
        if (text.chars().allMatch(Character::isDigit) && !text.isEmpty() && text.length() < 9) {
            var season = Integer.parseInt(text);
            // The first visitable gallery of that season that has an entry.
            var pool = halls.visitableGalleries(season);
            // Takes the first gallery in the order visitableGalleries returns that has an entry
            // point.
            Optional<Gallery> bound = pool.stream().filter(g -> g.entry().isPresent()).findFirst();
            if (bound.isPresent()) return halls.galleryEntry(bound.get());
            // No visitable gallery gives no-season; galleries without entries give no-entry, and
            // holders of seasons.admin.hof also get the first gallery's id.
            if (pool.isEmpty()) tell(player, "hof.visit.no-season", "season", text);
            else {
                tell(player, "hof.visit.no-entry", "season", text);
                if (platform.permissions().has(player, "seasons.admin.hof"))
                    tell(player, "hof.visit.no-entry-next", "gallery", pool.get(0).id());
            }
            return Optional.empty();
        }
        // A name: go to that player's spot in the Hall.
        var owner = platform.players().findByName(text).map(PlayerRef::id).or(() ->
                players.all().stream().filter(r -> r.lastName().equalsIgnoreCase(text))
                        .map(PlayerRecord::id).findFirst());
        if (owner.isEmpty()) {
            tell(player, "hof.unknown-player", "name", text);
            return Optional.empty();
        }
        // The owner's cell in the newest season gallery that has one.
        var absent = halls.galleries().stream()
                .filter(g -> g.kind() == Gallery.Kind.SEASON)
                .sorted(java.util.Comparator.comparingInt(Gallery::season).reversed())
                .flatMap(g -> g.cellOf(owner.get()).map(c -> new HallService.CellRef(g, c)).stream())
                .findFirst();
        // A cell can exist and still have no arrival point, which is reported the same as having
        // no cell.
        Optional<Position> arrival = absent.flatMap(halls::arrival);
        if (arrival.isEmpty()) {
            tell(player, "hof.visit.no-cell", "name", text);
            return arrival;
        }
        // With bounds access the visitor lands at the gallery entry instead, if it has one.
        if (absent.get().gallery().access(config.get().config())
                == SeasonsConfig.CellAccess.BOUNDS)
            return halls.galleryEntry(absent.get().gallery()).or(() -> arrival);
        return arrival;
    }

    /**
     * Resolves the target the same way as visit, then moves through adminGo: no season-state
     * check, no rate limit and no entry checks.
     */
    public void adminGoTo(PlayerId player, String target) {
        destination(player, Optional.of(target)).ifPresent(to -> adminGo(player, to));
    }

    /** The spawn of the given season, if it has one. */
    public Optional<Position> seasonSpawn(int season) {
        return seasonSpawn.apply(season);
    }

    /** The Hall spawn point when one is set, or {@code Optional.empty()} while none is configured. */
    public Optional<Position> hallEntry() {
        return halls.hallSpawn();
    }

    /**
     * Follows {@code link} for one player, spending an entry attempt and applying the link's
     * refusals and the entry checks.
     *
     * <p>{@code afterAnArea} marks a link area the player has just moved into.
     */
    public void takeLink(final PlayerId player, final HallLayout.Link link) {
        // The public path is never after an area, so Hall destinations go through enter, not
        // enterFlying.
        takeLink(player, link, false);
    }

    private void takeLink(final PlayerId player, final HallLayout.Link link, final boolean afterAnArea) {
        // Short-circuit order: an attempt is spent only when the player is neither held nor
        // moving.
        if (held.test(player) || moving.contains(player) || !attempt(player)) return;
        // Links taken this way always use the ENTRY level: refusals and entry checks, without a
        // bed.
        follow(player, link, afterAnArea, LinkChecks.ENTRY);
    }

    /** How much of the approach a link checks. */
    public enum LinkChecks {
        /** No checks — the player is moved straight there. */
        NONE,
        /** The link's own refusals and the entry checks, without a bed. */
        ENTRY,
        /** The link's own refusals and every entry check, bed included. */
        FULL
    }

    /** Follows {@code link}, applying the checks {@code checks} asks for. */
    public void follow(final PlayerId player, final HallLayout.Link link, final boolean afterAnArea,
            final LinkChecks checks) {
        // Checked again because follow is public and can be reached without takeLink.
        if (moving.contains(player) || held.test(player)) return;
        // The refusal value is a message key; NONE skips the link's own refusals entirely.
        Optional<String> refused = checks == LinkChecks.NONE ? Optional.empty() : links().refused(player, link);
        if (refused.isPresent()) {
            tell(player, refused.get());
            return;
        }
        // The ops-only notice is only informational, and the link is still followed.
        if (checks != LinkChecks.NONE && links().passedOnlyAsOp(player, link)) tell(player, "hof.link.ops-only");
        if (link.to().isEmpty()) {
            tell(player, "hof.link.nowhere");
            return;
        }
        // Each resolved kind sends the player somewhere different, or explains why it doesn't.
        switch (links().resolve(link.to().get())) {
            case LinkService.Resolved.Nowhere(String key, List<String> placeholders) ->
                    tell(player, key, placeholders.toArray(String[]::new));
            // Back works only from inside the Hall, and it goes through leave with its
            // saved-return and between-seasons rules.
            case LinkService.Resolved.Back ignored -> {
                if (halls.inHall(platform.players().position(player))) leave(player);
                else tell(player, "hof.link.no-return");
            }
            // The Hall target needs both a season state and a configured Hall spawn.
            case LinkService.Resolved.Hall hall -> {
                if (state.get().isEmpty()) {
                    tell(player, "hof.visit.not-yet");
                    return;
                }
                Optional<Position> spawn = hallEntry();
                if (spawn.isEmpty()) {
                    tell(player, "hof.visit.no-spawn");
                    return;
                }
                into(player, spawn.get(), afterAnArea, checks);
            }
            case LinkService.Resolved.There(Position to) -> {
                // Inside the Hall goes through entry; outside goes through the leaving rules.
                if (halls.inHall(to)) {
                    if (state.get().isEmpty()) {
                        tell(player, "hof.visit.not-yet");
                        return;
                    }
                    into(player, to, afterAnArea, checks);
                } else away(player, to);
            }
        }
    }

    /** Moves to a destination inside the Hall through the rule its {@link LinkChecks} asks. */
    private void into(final PlayerId player, final Position to, final boolean afterAnArea,
            final LinkChecks checks) {
        // NONE goes straight through adminGo. An area crossing uses enterFlying whatever the
        // level. Otherwise enter needs a bed only at FULL, and it saves a return only when
        // links.returnToLink is set.
        if (checks == LinkChecks.NONE) adminGo(player, to);
        else if (afterAnArea) enterFlying(player, to);
        else enter(player, to, checks == LinkChecks.FULL,
                config.get().config().hof().links().returnToLink());
    }

    /**
     * Follows a link to a place outside the Hall: refused between seasons unless the player roams,
     * and refused while the destination is locked.
     */
    private void away(final PlayerId player, final Position to) {
        // An empty state gives false here, so it counts as not between seasons and the move is
        // allowed; between seasons means any phase other than Active or Countdown.
        if (state.get().map(s -> !playing(s)).orElse(false) && !roams(player)) {
            tell(player, "hof.link.between-seasons");
            return;
        }
        Optional<String> until = locked.apply(player, to);
        if (until.isPresent()) {
            tell(player, "hof.link.locked", "until", until.get());
            return;
        }
        // Sent through returnTo with a return built for the target, so it gets chunk loading, the
        // safety check and the fallbacks; on landing, send's forgetReturn also clears the player's
        // real saved return.
        returnTo(player, new PlayerRecord.HallReturn(to, modeOutside(player)), "hof.link.arrived");
    }

    /**
     * The mode the player has outside the Hall: survival when the Hall switched them to adventure,
     * else their current mode.
     */
    private GameMode modeOutside(PlayerId player) {
        GameMode mode = platform.players().gameMode(player);
        // Example: adventure mode set by the Hall, with halls.switched true, reports survival; a
        // player who was already in adventure and was not switched reports adventure.
        return mode == GameMode.ADVENTURE && halls.switched(player)
                ? GameMode.SURVIVAL : mode;
    }

    /** Undoes the Hall's adventure-mode switch, if any. */
    private void restoreMode(PlayerId player) {
        // Computed before forgetSwitched runs, because afterwards an adventure player would no
        // longer be reported as survival.
        GameMode mode = modeOutside(player);
        if (platform.players().gameMode(player) != mode) platform.players().setGameMode(player, mode);
        halls.forgetSwitched(player);
    }

    /** A click on a link block follows the link; clicks on other blocks pass through. */
    private Optional<Decision> linkClick(Intent.UseBlock use) {
        Optional<LinkService.Indexed> hit = links().blockAt(use.block());
        if (hit.isEmpty()) return none();
        // An on-block trigger that does not react to clicks lets the click through untouched.
        if (hit.get().trigger() instanceof HallLayout.Trigger.OnBlock on && !on.kind().clicked()) return none();
        // Only the main-hand event follows the link, so one click does not spend two attempts;
        // both hands' events are still denied.
        if (use.mainHand()) takeLink(use.player(), hit.get().link());
        return Optional.of(new Decision.Deny(Optional.empty()));
    }

    /** The link whose standing trigger covers {@code at}, if any. */
    private Optional<HallLayout.Link> linkUnder(Position at) {
        return links().standingIn(at).map(LinkService.Indexed::link);
    }

    /** The exit areas of the Hall layout and of every gallery. */
    private List<Bounds> exitAreas() {
        // A fresh list, so adding each gallery's exits never changes the layout's own list.
        List<Bounds> areas = new ArrayList<>(halls.layout().areas().exits());
        for (Gallery gallery : halls.galleries()) areas.addAll(gallery.areas().exits());
        return areas;
    }

    /**
     * Handles a move that crosses into an exit area (returning the player) or into a link area
     * (following the link).
     */
    private void crossings(PlayerId player, Position from, Position to) {
        if (moving.contains(player) || held.test(player)) return;
        // Exit areas apply only to players without bypass whose move starts or ends in the Hall.
        if (!bypasses(player) && (halls.inHall(from) || halls.inHall(to))) {
            for (Bounds area : exitAreas()) {
                // Fires only when the step enters the box from outside, so moving about inside an
                // exit area does not return the player again.
                if (!area.contains(from) && crosses(area, from, to)) {
                    // Deferred to the scheduler; a player with no saved return is not moved.
                    later(() -> {
                        if (moving.contains(player)) return;
                        savedReturn(player).ifPresent(back ->
                                returnTo(player, back, "hof.leave.returned"));
                    });
                    // Returning here also skips the link areas for this move.
                    return;
                }
            }
        }
        for (LinkService.Indexed indexed : links().areas()) {
            HallLayout.Link link = indexed.link();
            // Entries from areas() are cast to Area triggers to get their boxes.
            Bounds area = ((HallLayout.Trigger.Area) indexed.trigger()).box();
            if (area.contains(from) || !crosses(area, from, to)) continue;
            // The link the player already stands on is skipped, so a move and the sweep do not
            // both fire it.
            if (link.id().equals(standingOnLink.get(player))) continue;
            // During grace the rest of the areas are skipped and nothing is recorded.
            if (inGrace(player)) return;
            // Recorded before deferring, so the sweep's steppedOnLink sees the same id and does
            // not fire the link a second time.
            standingOnLink.put(player, link.id());
            // afterAnArea is true, so a Hall destination is entered through enterFlying.
            later(() -> takeLink(player, link, true));
            return;
        }
    }

    /**
     * Whether this step crosses the box — tested along the path travelled, so a fast move cannot
     * skip over it. Checked at two heights above the feet.
     */
    static boolean crosses(final Bounds area, final Position from, final Position to) {
        // A step whose ends are in another dimension from the box never crosses it.
        if (!area.dimension().equals(from.dimension()) || !area.dimension().equals(to.dimension())) {
            return false;
        }
        // The segment is tested 0.1 and 1.5 blocks above the feet, so a box touched only at
        // upper-body height still counts.
        for (double lift : new double[] {0.1, 1.5}) {
            if (segment(area, from.x(), from.y() + lift, from.z(), to.x(), to.y() + lift, to.z())) {
                return true;
            }
        }
        return false;
    }

    /** Slab test: does the segment pass through the box, end to end. */
    private static boolean segment(Bounds area, double fx, double fy, double fz, double tx, double ty, double tz) {
        // Clips the segment start + t·delta, for t from 0 to 1, against each axis slab; any t left
        // in [enter, exit] is inside the box.
        double[] start = {fx, fy, fz};
        double[] delta = {tx - fx, ty - fy, tz - fz};
        double[] min = {area.minX(), area.minY(), area.minZ()};
        // Block bounds are inclusive, so the far edge is one past the last block.
        double[] max = {area.maxX() + 1, area.maxY() + 1, area.maxZ() + 1};
        double enter = 0;
        double exit = 1;
        for (int axis = 0; axis < 3; axis++) {
            // A near-zero delta is parallel to this slab, so the start must lie within it, both
            // faces included, or there is no hit.
            if (Math.abs(delta[axis]) < 1.0e-9) {
                if (start[axis] < min[axis] || start[axis] > max[axis]) return false;
                continue;
            }
            // The t values where the line meets the two faces; min and max sort them, because a
            // negative delta reverses them.
            double near = (min[axis] - start[axis]) / delta[axis];
            double far = (max[axis] - start[axis]) / delta[axis];
            // Example: x from 0 to 4 against minX 2, maxX 2 gives faces 2 and 3, t 0.5 and 0.75,
            // so the interval survives; x from 0 to 1 gives t 2 and 3, enter 2 > exit 1, so there
            // is no hit.
            enter = Math.max(enter, Math.min(near, far));
            exit = Math.min(exit, Math.max(near, far));
            if (enter > exit) return false;
        }
        return true;
    }

    /**
     * Sends a player to any resolved location, skipping the entry checks.
     */
    public void adminGo(PlayerId player, Position to) {
        // Unlike visit, there is no season-state check, rate limit or entry check, only the
        // mid-teleport guard.
        if (moving.contains(player)) return;
        Position at = platform.players().position(player);
        boolean from = halls.inHall(at);
        if (halls.inHall(to)) {
            // From inside to inside: moved directly, and the return from the first entry stays in
            // place.
            if (from) {
                moveTo(player, to, "hof.tp.arrived");
                return;
            }
            // Entering from outside saves a return first, for the same reason as enter, but
            // without the return-safety test.
            var back = Optional.of(new PlayerRecord.HallReturn(at, modeOutside(player)));
            moving.add(player);
            saveReturn(player, back).whenCompleteAsync((saved, failure) -> {
                moving.remove(player);
                // A failed save tells the player and leaves them in place.
                if (failure != null) {
                    tell(player, "hof.visit.failed");
                    return;
                }
                // A failed teleport clears the return just saved.
                moveTo(player, to, "hof.tp.arrived", () -> saveReturn(player, Optional.empty()));
            }, serverThread);
            return;
        }
        // Leaving the Hall between seasons still needs the roam permission here; a move that
        // starts outside the Hall is not affected.
        if (from && state.get().map(s -> !playing(s)).orElse(false) && !roams(player)) {
            tell(player, "hof.tp.between-seasons");
            return;
        }
        // Locked zones apply to administrative moves out of the Hall as well.
        Optional<String> until = locked.apply(player, to);
        if (until.isPresent()) {
            tell(player, "hof.link.locked", "until", until.get());
            return;
        }
        moving.add(player);
        // Outside targets are teleported directly, with no chunk preload and no safety fallback,
        // unlike returnTo.
        platform.players().teleportSafely(player, to).whenCompleteAsync((moved, failure) -> {
            moving.remove(player);
            if (failure != null || !Boolean.TRUE.equals(moved)) {
                tell(player, "hof.visit.failed");
                return;
            }
            // Only a move that started in the Hall ends the visit: it clears tracking, restores
            // the mode and forgets the return.
            if (from) {
                inside.remove(player);
                restoreMode(player);
                forgetReturn(player);
            }
            // Opens the grace period and marks the link under the landing spot, so landing on a
            // link does not fire it.
            arrived(player);
            immunity.grant(player, config.get().config().hof().arrivalImmunity());
            tell(player, "hof.tp.arrived");
        }, serverThread);
    }

    /**
     * Moves the player to {@code destination} and tells them {@code message} only once the teleport
     * succeeded. {@code onFail} runs when the teleport fails — used to roll back a saved return.
     *
     * <p>Arrival also opens the link grace window and grants arrival immunity.
     */
    private void moveTo(PlayerId player, Position destination, String message) {
        // No rollback: used where no return was saved just before.
        moveTo(player, destination, message, () -> {});
    }

    private void moveTo(PlayerId player, Position destination, String message, Runnable onFail) {
        // Every caller passes a Hall position, so a successful arrival below always marks the
        // player inside.
        moving.add(player);
        platform.players().teleportSafely(player, destination).whenCompleteAsync((moved, failure) -> {
            moving.remove(player);
            if (failure != null || !Boolean.TRUE.equals(moved)) {
                // Runs before the failure message, so a return saved just before the move is
                // already cleared when the player is told.
                onFail.run();
                tell(player, "hof.visit.failed");
                return;
            }
            inside.add(player);
            // Dropped, so the sweep does not treat a stale outside position as the player walking
            // in.
            lastOutside.remove(player);
            arrived(player);
            immunity.grant(player, config.get().config().hof().arrivalImmunity());
            tell(player, message);
        }, serverThread);
    }

    /**
     * Leaves the Hall for the saved return, or else for the season spawn when so configured;
     * otherwise it only explains.
     */
    public void leave(PlayerId player) {
        if (moving.contains(player)) return;
        // Position, not the inside set, decides whether the player is visiting.
        if (!halls.inHall(platform.players().position(player))) {
            tell(player, "hof.leave.not-visiting");
            return;
        }
        // A saved return always wins, even between seasons.
        Optional<PlayerRecord.HallReturn> back = savedReturn(player);
        if (back.isPresent()) {
            returnTo(player, back.get(), "hof.leave.returned");
            return;
        }
        // Between seasons, a player with nowhere saved stays and is pointed to the entry.
        if (state.get().map(s -> !playing(s)).orElse(false) && !roams(player)) {
            tell(player, "hof.leave.to-entry");
            return;
        }
        // Without a saved return, the configuration may send them to the season's spawn point.
        if (config.get().config().hof().leaveWithoutSpot()
                == SeasonsConfig.LeaveWithoutSpot.SEASON_SPAWN) {
            // spawn() may fall back to the overworld spawn; a spawn that lies inside the Hall is
            // not used.
            Position spawn = spawn();
            if (!halls.inHall(spawn)) {
                returnTo(player, new PlayerRecord.HallReturn(spawn, modeOutside(player)), "hof.leave.to-spawn");
                return;
            }
        }
        tell(player, "hof.leave.no-return");
    }

    /**
     * Walks {@code player} back to a saved return point, telling them {@code messageKey} only once
     * the move actually lands. A player who logged out on the way is left alone.
     */
    private void returnTo(PlayerId player, PlayerRecord.HallReturn back, String messageKey) {
        // Added before the chunk loads, so the whole wait counts as mid-teleport and the sweep
        // leaves the player alone.
        moving.add(player);
        // Load the chunks around the return point before checking and teleporting.
        Position saved = back.at();
        List<CompletableFuture<Void>> chunks = new ArrayList<>();
        // Loads the four corners 8 blocks out in x and z at the saved height. Example: a spot at
        // (100, 64, -20) loads around (92, -28), (92, -12), (108, -28) and (108, -12).
        for (int dx : new int[] {-8, 8}) {
            for (int dz : new int[] {-8, 8}) {
                chunks.add(platform.world().loadChunk(
                        Position.of(saved.dimension(), saved.x() + dx, saved.y(), saved.z() + dz)));
            }
        }
        // handleAsync runs even when a chunk load fails; the failure is ignored and the safety
        // check goes ahead.
        CompletableFuture.allOf(chunks.toArray(CompletableFuture[]::new)).handleAsync((loaded, failure) -> {
            // The player may have logged out while the chunks came in.
            if (platform.players().find(player).isEmpty()) {
                moving.remove(player);
                return null;
            }
            Destination where = safeDestination(player, back, messageKey);
            send(player, back, where);
            return null;
        }, serverThread);
    }

    /** Where a return actually lands, and what the player is told — the saved spot, or the fallback. */
    private record Destination(Position at, com.syletia.seasons.core.message.Message message) {}

    /**
     * The saved spot when it is safe; otherwise the first configured fallback that yields a place,
     * and the season spawn when none does.
     */
    private Destination safeDestination(PlayerId player, PlayerRecord.HallReturn back, String messageKey) {
        var rules = config.get().config().hof().returnSafety();
        int radius = rules.hostileRadius();
        var blocks = blocks();
        Position saved = back.at();
        Optional<String> unsafe = ReturnSafety.unsafe(
                saved, blocks, hostiles(saved, radius), radius);
        // A safe saved spot keeps the caller's own message key.
        if (unsafe.isEmpty()) {
            return new Destination(saved, messages().get(messageKey));
        }
        String reason = messages().text("hof.unsafe." + unsafe.get());
        // Fallbacks are tried in configured order, and the first that yields a position wins.
        for (SeasonsConfig.ReturnFallback fallback : rules.fallbacks()) {
            Optional<Position> option = switch (fallback) {
                // The respawn point is used only if it passes the same safety test.
                case BED -> platform.players().respawnPoint(player).filter(bed ->
                        ReturnSafety.unsafe(bed, blocks, hostiles(bed, radius), radius).isEmpty());
                // The hostile search for a nearby spot reaches 8 blocks further than the safety
                // radius around the saved spot.
                case NEARBY -> ReturnSafety.nearest(
                        saved, blocks, hostiles(saved, radius + 8), radius);
                // SPAWN always yields a position, so any fallbacks listed after it are never
                // reached.
                case SPAWN -> Optional.of(spawn());
            };
            if (option.isPresent()) {
                // The message key comes from the enum name; for example BED gives hof.leave.bed.
                String key = "hof.leave." + fallback.name().toLowerCase(Locale.ROOT);
                return new Destination(option.get(), messages().get(key, "reason", reason));
            }
        }
        // Reached when no fallback is configured or none yields a position.
        return new Destination(spawn(), messages().get("hof.leave.spawn", "reason", reason));
    }

    /** The current season's spawn, else the overworld spawn. */
    private Position spawn() {
        // An empty state, or a season with no spawn, falls back to the overworld world spawn.
        return state.get()
                .flatMap(s -> seasonSpawn.apply(s.season()))
                .orElseGet(() -> platform.world().spawn(OVERWORLD));
    }

    /**
     * Teleports {@code player} to the chosen destination, restores the saved game mode, drops the
     * held return and sends the destination's message.
     */
    private void send(PlayerId player, PlayerRecord.HallReturn back, Destination where) {
        // Goes to the chosen destination, which may be a fallback, while the mode still comes from
        // the saved return.
        platform.players().teleportSafely(player, where.at()).whenCompleteAsync((moved, failure) -> {
            // Cleared on either outcome, so a failed return leaves the player free to try again.
            moving.remove(player);
            if (failure != null || !Boolean.TRUE.equals(moved)) {
                // On failure the saved return is kept, so a later leave can retry it.
                tell(player, "hof.leave.failed");
                return;
            }
            inside.remove(player);
            arrived(player);
            immunity.grant(player, config.get().config().hof().arrivalImmunity());
            // The mode is set only when it differs from the current one.
            if (platform.players().gameMode(player) != back.mode()) {
                platform.players().setGameMode(player, back.mode());
            }
            // A return that landed clears the record, so a player is never returned twice.
            forgetReturn(player);
            platform.players().sendMessage(player, where.message());
        }, serverThread);
    }

    /**
     * A player has stepped out of the Hall other than through a return. A sealed Hall sends them to
     * their saved return, or back to the Hall Entry between seasons; otherwise a player really
     * outside is let go.
     */
    private void leftHall(PlayerId player) {
        // Removed first, so a later sweep does not see the player leave a second time.
        inside.remove(player);
        // A player mid-teleport is already being handled by that move.
        if (moving.contains(player)) return;
        // Bypassing players are let out freely, and any leftover return is dropped.
        if (bypasses(player)) {
            dropStaleReturn(player);
            return;
        }
        // Sealed and without roam: sent back to the saved return if there is one.
        if (kept() && !roams(player)) {
            Optional<PlayerRecord.HallReturn> back = savedReturn(player);
            if (back.isPresent()) {
                returnTo(player, back.get(), "hof.leave.left-hall");
                return;
            }
            // With no saved return, only the between-seasons case pulls the player back to the
            // Hall Entry; during a season they stay outside.
            if (state.get().map(s -> !playing(s)).orElse(false)) {
                hallEntry().ifPresent(entry ->
                        moveTo(player, entry, "hof.leave.to-entry"));
            }
            return;
        }
        // Still in the Hall by now: nothing left.
        if (halls.inHall(platform.players().position(player))) {
            inside.add(player);
            return;
        }
        // A genuine walk-out ends the visit's return and mode switch without moving the player.
        dropStaleReturn(player);
        restoreMode(player);
        tell(player, "hof.leave.walked-out");
    }

    /** Whether the Hall keeps players in: always, during an intermission, or not at all. */
    private boolean kept() {
        // An empty state counts as not between seasons, so INTERMISSION does not seal it.
        boolean between = state.get().map(s -> !playing(s)).orElse(false);
        return switch (config.get().config().hof().sealed()) {
            case ALWAYS -> true;
            case NEVER -> false;
            case INTERMISSION -> between;
        };
    }

    /** Decides a player's intent against the Hall's rules; empty when the Hall has no say. */
    public Optional<Decision> decide(Intent intent) {
        PlayerId player = intent.player();
        return switch (intent) {
            // Link blocks take precedence; a bed click is considered only when no link handled the
            // click.
            case Intent.UseBlock use -> linkClick(use).or(() -> bedClick(use));
            // Dropping is allowed where an exchange permits it.
            case Intent.DropItem drop -> sealed(player) && exchanging(platform.players().position(player))
                    ? none()
                    : sealed(player) ? Optional.of(Decision.deny(message("hof.sealed.no-drop"))) : none();
            // Sealed pickups are denied silently unless the player stands in a cell they may take
            // items out of, or the exchange allows items at the item's position.
            case Intent.PickupItem pickup -> sealed(player) && !decoratingHere(player)
                    && !exchanging(pickup.item())
                    ? Optional.of(new Decision.Deny(Optional.empty())) : none();
            case Intent.UseItem use -> use.item().equals(ENDER_PEARL) && sealed(player)
                    ? Optional.of(Decision.deny(message("hof.sealed.no-pearl"))) : none();
            case Intent.Consume eat -> eat.item().equals(CHORUS_FRUIT) && sealed(player)
                    ? Optional.of(Decision.deny(message("hof.sealed.no-pearl"))) : none();
            // Mounting is restricted only while sealed; mayMount then decides.
            case Intent.Mount mount -> sealed(player) && !mayMount(mount)
                    ? Optional.of(Decision.deny(message("hof.sealed.no-riding"))) : none();
            case Intent.Teleport tp -> teleported(tp);
            case Intent.Move move -> moved(move);
            // Other intents are left to other rules.
            default -> none();
        };
    }

    /** Binds the interaction and exchange rules; until bound they are off. */
    public void bindPolicy(Interactions interactions, Exchange exchange) {
        this.interactions = interactions;
        this.exchange = exchange;
    }

    /** Whether the exchange allows items at {@code at}. */
    private boolean exchanging(Position at) {
        Exchange bound = exchange;
        return bound != null && bound.allows(at);
    }

    /**
     * Whether this rider may mount: a cushion in the player's own build area or where sitting is
     * allowed, anything else only if rideable and riding is allowed.
     */
    private boolean mayMount(Intent.Mount mount) {
        Interactions bound = interactions;
        // With no interaction rules bound, only cushions may be mounted.
        if (bound == null) return mount.cushion();
        // A cushion may be used in the player's own take-out cell, or wherever the SIT interaction
        // is allowed.
        if (mount.cushion()) {
            return decoratingHere(mount.player())
                    || bound.allows(mount.player(), Interactions.Kind.SIT, mount.at());
        }
        // Anything else needs both a rideable type and the RIDE interaction at that spot.
        return Interactions.rideable(mount.type())
                && bound.allows(mount.player(), Interactions.Kind.RIDE, mount.at());
    }

    /** Sneak-clicking a bed with an empty hand is the shortcut in; anything else passes through. */
    private Optional<Decision> bedClick(Intent.UseBlock use) {
        // The shortcut needs a bed, sneaking and an empty hand; any other click passes through.
        if (!use.bed() || !use.sneaking() || !use.emptyHand()) return none();
        // Only the main-hand event with the visit permission starts a visit, which then goes
        // through visit's own checks.
        if (use.mainHand() && platform.permissions().has(use.player(), PERMISSION_VISIT)) {
            visit(use.player(), Optional.empty());
        }
        // The click is consumed either way.
        return Optional.of(new Decision.Deny(Optional.empty()));
    }

    /**
     * Handles a teleport touching the Hall: the plugin's own teleports pass, closed cells are
     * refused, pearls and chorus fruit are refused, and other teleports in or out are tracked.
     */
    private Optional<Decision> teleported(Intent.Teleport tp) {
        PlayerId player = tp.player();
        boolean from = halls.inHall(tp.from());
        boolean into = halls.inHall(tp.to());
        // The plugin's own teleports are never refused.
        if (tp.kind() == Intent.TeleportKind.SEASONS) {
            if (!into) inside.remove(player);
            return none();
        }
        // Checked before the Hall and bypass tests, so bypass does not open a closed cell unless
        // halls.mayBeIn allows it.
        Optional<Decision> cell = closedCell(player, tp.from(), tp.to());
        if (cell.isPresent()) return cell;
        // A teleport touching neither end of the Hall is none of its business.
        if (!from && !into) return none();
        if (bypasses(player)) return none();
        // Pearls and chorus fruit touching the Hall are always refused. An attempt to leave a
        // sealed Hall this way still queues leftHall, which sends a player without roam who has a
        // saved return to that return.
        if (tp.kind() == Intent.TeleportKind.PEARL || tp.kind() == Intent.TeleportKind.CHORUS) {
            if (from && !into && kept()) later(() -> leftHall(player));
            return Optional.of(Decision.deny(message("hof.sealed.no-pearl")));
        }
        // Leaving by any other teleport is tracked, and the leaving rules are deferred.
        if (from && !into) {
            inside.remove(player);
            later(() -> leftHall(player));
        } else if (!from) {
            enteredOtherwise(player, tp.from());
        }
        return none();
    }

    /** Handles a move: link and exit crossings, closed cells, and walking in or out of the Hall. */
    private Optional<Decision> moved(Intent.Move move) {
        PlayerId player = move.player();
        // Crossings run first, but they only queue work and never decide the move.
        crossings(player, move.from(), move.to());
        Optional<Decision> cell = closedCell(player, move.from(), move.to());
        if (cell.isPresent()) return cell;

        boolean from = halls.inHall(move.from());
        boolean into = halls.inHall(move.to());
        // A move that stays on one side, or a bypassing player, needs nothing more.
        if (from == into || bypasses(player)) return none();
        // Stepping out is handled later by leftHall, after the move has gone through.
        if (from) {
            inside.remove(player);
            later(() -> leftHall(player));
        } else if (platform.players().movement(player).riding()) {
            // Riding into the Hall is refused.
            return Optional.of(Decision.deny(message("hof.sealed.no-riding")));
        } else {
            // Walking in may save the starting position as the return point.
            enteredOtherwise(player, move.from());
        }
        return none();
    }

    /**
     * Refuses, and records in the audit, a step into a cell the player may not be in.
     */
    private Optional<Decision> closedCell(PlayerId player, Position from, Position to) {
        Optional<HallService.CellRef> entered = halls.cellAt(to);
        // Moves that start inside the same cell are not checked, so someone already in it is never
        // trapped.
        if (entered.isEmpty() || entered.get().cell().contains(from)) return none();
        if (halls.mayBeIn(player, entered.get())) return none();
        // Audits under the known name, or the id's string form when no name is known, with block
        // coordinates.
        audit.record(platform.players().knownName(player).orElse(player.toString()),
                "hall-blocked", entered.get().key(), "enter",
                to.blockX() + ", " + to.blockY() + ", " + to.blockZ());
        return Optional.of(Decision.deny(message("hof.cell.closed")));
    }

    /**
     * Entered the Hall without a visit: during a season, saves where they came from unless a return
     * is already saved.
     */
    private void enteredOtherwise(PlayerId player, Position from) {
        // Always marked inside, even when no return is saved.
        inside.add(player);
        // An empty state counts as between seasons here, the opposite of away and leave, so no
        // return is saved before any season exists.
        if (moving.contains(player) || savedReturn(player).isPresent()
                || state.get().map(s -> !playing(s)).orElse(true)) return;
        saveReturn(player, Optional.of(
                new PlayerRecord.HallReturn(from, modeOutside(player))));
    }

    /**
     * Checks every online player: notices walking in and out of the Hall, exits, closed cells and
     * standing links, and ages the arrival grace.
     */
    void sweep() {
        Set<PlayerId> online = new HashSet<>();
        for (PlayerRef ref : platform.players().online()) {
            PlayerId player = ref.id();
            online.add(player);
            Position at = platform.players().position(player);
            boolean in = halls.inHall(at);
            // Recorded before the moving check, so even positions during a teleport update where
            // the player was last outside.
            if (!in) lastOutside.put(player, at);
            if (moving.contains(player)) continue;
            // First sighting this session outside the Hall: a saved return is stale.
            if (known.add(player) && !in) dropStaleReturn(player);
            boolean was = inside.contains(player);
            if (in && !was) {
                inside.add(player);
                // Null when the player was never seen outside this session, or when moveTo cleared
                // it on a teleport in.
                Position from = lastOutside.remove(player);
                if (from != null && !bypasses(player)) {
                    // Riding in is refused; a short step in counts as walking in.
                    if (platform.players().movement(player).riding()) {
                        // Riding in is undone by moving the player back to their last outside
                        // position.
                        moveOut(player, from);
                    } else if (near(from, at)) {
                        enteredOtherwise(player, from);
                    }
                }
            } else if (!in && was) {
                leftHall(player);
            } else if (in && onExit(at) && !bypasses(player)) {
                savedReturn(player).ifPresent(back ->
                        returnTo(player, back, "hof.leave.returned"));
            } else if (in && config.get().config().cells().moveOut()) {
                moveOutOfClosedCell(player, at);
            }
            // Runs on every sweep for every player not skipped above; steppedOnLink itself ignores
            // players who are moving.
            steppedOnLink(player, at);
        }
        // Pruned to online players, so someone who logs out and back in starts fresh, with no
        // leftover link, grace, tracking or mid-teleport mark.
        standingOnLink.keySet().retainAll(online);
        arrivalGrace.keySet().retainAll(online);
        // Example: a 1200 ms grace gives 3 sweeps, counted down 2, 1, 0, and removed at 0 on the
        // third sweep.
        arrivalGrace.replaceAll((id, left) -> left - 1);
        arrivalGrace.values().removeIf(left -> left <= 0);
        inside.retainAll(online);
        known.retainAll(online);
        lastOutside.keySet().retainAll(online);
        moving.retainAll(online);
    }

    /**
     * Moves a player standing in a cell they may not be in to that cell's gallery entry.
     */
    private void moveOutOfClosedCell(PlayerId player, Position at) {
        // Only a cell the player may not be in triggers the move.
        Optional<HallService.CellRef> cell = halls.cellAt(at);
        if (cell.isEmpty() || halls.mayBeIn(player, cell.get())) return;
        // A gallery without an entry point leaves the player in place.
        halls.galleryEntry(cell.get().gallery()).ifPresent(entry -> moveTo(player, entry, "hof.cell.moved-out"));
    }

    /** Puts a player who rode into the Hall back where they were last seen outside. */
    private void moveOut(PlayerId player, Position from) {
        moving.add(player);
        // The completion runs on success or failure alike: the player is released, untracked
        // inside and told about riding either way.
        platform.players().teleportSafely(player, from).whenCompleteAsync((moved, failure) -> {
            moving.remove(player);
            inside.remove(player);
            tell(player, "hof.sealed.no-riding");
        }, serverThread);
    }

    /**
     * Marks a player as just arrived: their grace begins, and the link they stand on counts as
     * already stepped on.
     */
    private void arrived(PlayerId player) {
        // Rounded up. Example: 1200 ms of grace over 500 ms sweeps gives 3.
        long sweeps = Math.ceilDiv(
                config.get().config().links().arrivalGrace().toMillis(), SWEEP.toMillis());
        // A zero grace creates no entry, so inGrace stays false.
        if (sweeps > 0) arrivalGrace.put(player, (int) sweeps);
        // The link under the landing spot counts as already stepped on, so arriving on a link does
        // not fire it.
        linkUnder(platform.players().position(player)).ifPresentOrElse(
                link -> standingOnLink.put(player, link.id()),
                () -> standingOnLink.remove(player));
    }

    /** Fires a link on the sweep it is stepped onto, and never again while still standing on it. */
    private void steppedOnLink(PlayerId player, Position at) {
        // A moving player is treated as standing on no link, which clears their standing mark.
        Optional<HallLayout.Link> link = moving.contains(player) ? Optional.empty() : linkUnder(at);
        if (link.isEmpty()) {
            standingOnLink.remove(player);
            return;
        }
        // Nothing is recorded during grace, so a different link reached during grace fires on the
        // first sweep after it ends.
        if (inGrace(player)) return;
        // put returns the previous id; the link fires only when that differs from this one.
        if (!link.get().id().equals(standingOnLink.put(player, link.get().id()))) {
            takeLink(player, link.get());
        }
    }

    private boolean inGrace(PlayerId player) {
        return arrivalGrace.containsKey(player);
    }

    /** Whether two positions are in the same dimension and at most four blocks apart. */
    private static boolean near(Position from, Position at) {
        if (!from.dimension().equals(at.dimension())) return false;
        double dx = from.x() - at.x();
        double dy = from.y() - at.y();
        double dz = from.z() - at.z();
        // The squared distance is compared with 16, which is 4 squared. Example: (0, 64, 0) to (3,
        // 64, 3) gives 9 + 9 = 18, so not near.
        return dx * dx + dy * dy + dz * dz <= 16.0;
    }

    /**
     * Whether {@code at} is in an exit area, or on an exit point — exactly, or one block above it.
     */
    private boolean onExit(Position at) {
        List<Position> points = new ArrayList<>(halls.layout().exits());
        for (Gallery gallery : halls.galleries()) points.addAll(gallery.exits());
        // Exit areas are tested before the single exit points.
        if (exitAreas().stream().anyMatch(area -> area.contains(at))) return true;

        for (Position exit : points) {
            if (!exit.dimension().equals(at.dimension())) continue;
            if (exit.blockX() != at.blockX() || exit.blockZ() != at.blockZ()) continue;
            // Same block column, with the feet on the exit block or one above it. Example: an exit
            // at y 70 matches a player at block y 70 or 71.
            if (exit.blockY() == at.blockY() || exit.blockY() == at.blockY() - 1) return true;
        }
        return false;
    }

    /** Whether the Hall's restrictions apply to this player: inside the Hall and not bypassing. */
    private boolean sealed(PlayerId player) {
        // Current position is what counts, so a player outside the Hall is never restricted.
        return halls.inHall(platform.players().position(player)) && !bypasses(player);
    }

    /** Whether {@code player} stands in a cell they may take items out of. */
    private boolean decoratingHere(PlayerId player) {
        return halls.cellAt(platform.players().position(player))
                .filter(cell -> halls.canTakeOut(player, cell))
                .isPresent();
    }

    /** Whether this player may leave a sealed Hall freely. */
    private boolean roams(PlayerId player) {
        // Lets a player leave a sealed Hall and move out of it between seasons.
        return platform.permissions().has(player, PERMISSION_ROAM);
    }

    /** Whether this player bypasses the Hall's rules. */
    private boolean bypasses(PlayerId player) {
        // Bypass skips the sealing, exit, walk-in and riding rules, but not closed cells.
        return platform.permissions().has(player, "seasons.hof.bypass");
    }

    /** Whether a season is active or counting down. */
    private static boolean playing(SeasonState state) {
        // Any other phase counts as between seasons.
        return state.phase() instanceof Phase.Active
                || state.phase() instanceof Phase.Countdown;
    }

    /**
     * Each player's return point and pre-visit mode, from the durable store; a player with no
     * stored record falls back to an in-memory copy for the session.
     */
    public Optional<PlayerRecord.HallReturn> savedReturn(PlayerId player) {
        // When a stored record exists, only its return counts, and any in-memory copy is ignored.
        Optional<PlayerRecord> record = players.find(player);
        return record.isPresent()
                ? record.get().hallReturn()
                : Optional.ofNullable(returnsWithoutRecord.get(player));
    }

    /**
     * Saves (or clears, with an empty {@code back}) a player's return.
     *
     * <p>When a stored record exists the return is written to it; when one doesn't it's held in
     * memory for the session instead. Returns a future that completes once the write has persisted,
     * or fails if it cannot, so the caller can stop rather than continue on state that isn't durable.
     */
    private CompletableFuture<Void> saveReturn(PlayerId player, Optional<PlayerRecord.HallReturn> back) {
        Optional<PlayerRecord> record = players.find(player);
        if (record.isEmpty()) {
            back.ifPresentOrElse(
                    spot -> returnsWithoutRecord.put(player, spot),
                    () -> returnsWithoutRecord.remove(player));
            // The in-memory path completes at once and cannot fail.
            return CompletableFuture.completedFuture(null);
        }
        // The caller receives the store's write future and decides whether to wait for it.
        return players.putNow(record.get().withHallReturn(back));
    }

    /** A visit ended: no return, no adventure-mode switch. */
    private void forgetReturn(PlayerId player) {
        // Clears both storage paths and the switch flag; the stored write is not waited for.
        returnsWithoutRecord.remove(player);
        halls.forgetSwitched(player);
        Optional<PlayerRecord> record = players.find(player);
        if (record.isPresent()) {
            players.putNow(record.get().withHallReturn(Optional.empty())
                    .withHallAdventure(false));
        }
    }

    /** Drops a saved return of a player who is outside the Hall. */
    private void dropStaleReturn(PlayerId player) {
        // Writes only when something is saved, so repeated calls cost nothing.
        if (savedReturn(player).isPresent()) {
            SeasonsLog.debug(DebugArea.HALL,
                    "Dropping {}'s saved Hall return: they are outside the Hall", player);
            // The clearing write is not waited for.
            saveReturn(player, Optional.empty());
        }
    }

    // --- Platform + message helpers ---

    /** The live block reader, for the entry and return-safety checks. */
    private Function<Position, BlockInfo> blocks() {
        // Reads live blocks at call time, not a snapshot.
        return platform.world()::block;
    }

    /** The hostile mobs within {@code radius} of {@code around}. */
    private List<Position> hostiles(Position around, int radius) {
        // Searches a cube with the same radius on all three axes.
        return platform.entities().hostiles(around, radius, radius, radius);
    }

    private void later(Runnable task) {
        // Hands the task to the global scheduler instead of running it inside the current handler.
        platform.scheduler().runGlobal(task);
    }

    /** An empty decision: the Hall has no say. */
    private static Optional<Decision> none() {
        // Returned by decide whenever the Hall has no say.
        return Optional.empty();
    }

    /** The message for a key with no placeholders. */
    private Message message(String key) {
        return messages().get(key);
    }

    private void tell(PlayerId player, String key, String... placeholders) {
        // Placeholders are passed on as given, in name and value pairs.
        platform.players().sendMessage(player, messages().get(key, placeholders));
    }

    private Messages messages() {
        // Read from the current configuration on each call, so a reload changes the messages at
        // once.
        return config.get().messages();
    }
}
