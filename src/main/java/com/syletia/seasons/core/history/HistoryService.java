/*
 * Turns the stored season archive into what players and staff see: recaps, recap books, season
 * history, all-time records, summary rebuilds and export bundles. Every read goes through
 * figures(), which takes the summaries and stamps each player's current privacy choices from the
 * player store onto them, so recap, history and records all see the same hiding rules. The
 * intermission hand-off runs ready() once per season and joined() for each later join, and both
 * record who was handed a book so nobody gets it twice. Bundle writing and verifying run on the
 * serial writer, and their replies are sent back through the global scheduler.
 */
package com.syletia.seasons.core.history;

import com.syletia.seasons.api.PlayerName;
import com.syletia.seasons.api.RecapView;
import com.syletia.seasons.api.SeasonFigures;
import com.syletia.seasons.core.announce.Announcer;
import com.syletia.seasons.core.audit.AuditLog;
import com.syletia.seasons.core.command.ArgumentType;
import com.syletia.seasons.core.command.Arguments;
import com.syletia.seasons.core.command.CommandNode;
import com.syletia.seasons.core.command.CommandSource;
import com.syletia.seasons.core.config.ConfigHolder;
import com.syletia.seasons.core.hall.Gallery;
import com.syletia.seasons.core.hall.SeasonCard;
import com.syletia.seasons.core.log.SeasonsLog;
import com.syletia.seasons.core.message.Message;
import com.syletia.seasons.core.message.Messages;
import com.syletia.seasons.core.player.PlayerRecord;
import com.syletia.seasons.core.player.PlayerStore;
import com.syletia.seasons.core.port.Platform;
import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.port.PlayerRef;
import com.syletia.seasons.core.season.Awards;
import com.syletia.seasons.core.season.Phase;
import com.syletia.seasons.core.season.SeasonState;
import com.syletia.seasons.core.store.SerialWriter;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import org.slf4j.Logger;

/**
 * The front-end work of the archive: the recap the player reads, the book it becomes, and the
 * commands that hang off them. Everything stored lives in {@link Summaries}; this asks it, the
 * lifecycle and the players store together, and hands back something to look at.
 */
public final class HistoryService {
    /**
     * Used only to log a failed bundle write; every other problem is reported to the command
     * source instead.
     */
    private static final Logger LOG = SeasonsLog.get();

    /** Reads recaps, the season history and the records. */
    public static final String PERMISSION_RECAP = "seasons.recap";

    /** Writes and verifies export bundles. */
    public static final String PERMISSION_EXPORT = "seasons.admin.export";

    /** How long after a join the player's recap book is opened. */
    static final Duration OPEN_DELAY = Duration.ofSeconds(4);

    /**
     * Locale.ROOT keeps the month abbreviation in history lines the same whatever the server's
     * default locale is.
     */
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ROOT);

    private final Platform platform;
    private final ConfigHolder config;

    /**
     * The stored seasons: everything here reads figures, finished seasons, the opened sets and
     * rebuilds through this.
     */
    private final Summaries summaries;

    /**
     * Source of each player's privacy flags and last known name; it is read fresh on every call,
     * so a changed opt-out shows up at once.
     */
    private final PlayerStore players;

    /** The live season, for who to open a book for the moment it turns to intermission. */
    private final Supplier<Optional<SeasonState>> state;

    /**
     * Carries the recap-ready broadcast and the message handed to its discord method.
     */
    private final Announcer announcer;

    /**
     * Records successful summary rebuilds and exports under the acting player's name or the
     * console name.
     */
    private final AuditLog audit;

    /**
     * Runs bundle writing and verifying off the calling thread; its futures are finished back on
     * the global scheduler.
     */
    private final SerialWriter writer;

    /**
     * Gives the export time, used both in the bundle file name and inside the bundle.
     */
    private final Clock clock;
    /**
     * Passed through unchanged into every export bundle.
     */
    private final String version;

    /** The configured staff permission, for rebuilding summaries and seeing hidden recaps. */
    private final String adminPermission;

    /**
     * Only stores its collaborators; nothing is read or scheduled until a method is called.
     */
    public HistoryService(
            Platform platform,
            ConfigHolder config,
            Summaries summaries,
            PlayerStore players,
            Supplier<Optional<SeasonState>> state,
            Announcer announcer,
            AuditLog audit,
            SerialWriter writer,
            Clock clock,
            String version,
            String adminPermission) {
        this.platform = platform;
        this.config = config;
        this.summaries = summaries;
        this.players = players;
        this.state = state;
        this.announcer = announcer;
        this.audit = audit;
        this.writer = writer;
        this.clock = clock;
        this.version = version;
        this.adminPermission = adminPermission;
    }

    /**
     * Fetched on each use rather than kept, so a config reload changes messages without rebuilding
     * the service.
     */
    private Messages messages() {
        return config.get().messages();
    }

    /** The whole archive, for the history screen and the recap screen. */
    public List<SeasonFigures> figures() {
        // Indexing the records by id first makes the privacy lookup a map hit per player instead
        // of a scan of the store per player.
        Map<PlayerId, PlayerRecord> records = new HashMap<>();
        players.all().forEach(r -> records.put(r.id(), r));
        List<SeasonFigures> out = new ArrayList<>();
        for (SeasonFigures season : summaries.all()) out.add(withPrivacy(season, records));
        return out;
    }

    /** Stamps each player's opt-outs onto their figures at read time, from the player records. */
    private static SeasonFigures withPrivacy(SeasonFigures season, Map<PlayerId, PlayerRecord> records) {
        // Rebuilds the figures with every field copied across, changing only the player list.
        return new SeasonFigures(
                season.season(),
                season.firstSeen(),
                season.lastSeen(),
                season.slayer(),
                season.dragonAt(),
                season.firsts(),
                season.awards(),
                season.totals(),
                season.ranked(),
                season.players().stream()
                        .map(p -> {
                            // A player with no record in the store is treated as hiding neither
                            // from leaderboards nor from recaps.
                            Optional<PlayerRecord> r = Optional.ofNullable(records.get(new PlayerId(p.player().id())));
                            return p.withPrivacy(
                                    r.map(PlayerRecord::leaderboardHidden).orElse(false),
                                    r.map(PlayerRecord::recapHidden).orElse(false));
                        })
                        .toList(),
                season.written());
    }

    /** A season's recap for a player, or nothing if there isn't one to show. */
    public Optional<Recaps.Recap> recap(UUID player, int season) {
        // Loads the whole archive because Recaps.of is given every season alongside the chosen
        // one; an unknown season number gives an empty result.
        List<SeasonFigures> all = figures();
        return all.stream().filter(s -> s.season() == season).findFirst().flatMap(s -> Recaps.of(s, all, player, messages()));
    }

    /** The recap with the visibility decision applied. */
    public Optional<RecapView> recapView(UUID player, int season) {
        return recap(player, season).map(Recaps.Recap::view);
    }

    /** The player's one closing line for a season's card, if their recap can be seen. */
    public Optional<Message> cardLine(PlayerId player, int season) {
        // Goes through the full recap, so a player who has no recap for the season also gets no
        // card line.
        return recap(player.uuid(), season).flatMap(r -> Recaps.cardLine(r, messages()));
    }

    // --- The hand-off -----------------------------------------------------------------

    /** The season's recaps exist: announce it, and open the book for whoever is online now. */
    public void ready(int season) {
        // Runs once a season's recaps exist: the announcement and the book opening each have their
        // own config switch.
        Messages messages = messages();
        String number = Integer.toString(season);
        // With announcements off, books can still open; the two switches are independent.
        if (config.get().config().recaps().announce()) {
            announcer.broadcast("recap.ready", "season", number);
            announcer.discord(List.of(messages.get("recap.ready-discord", "season", number)));
        }
        if (!config.get().config().recaps().openBook()) return;
        // Collects only players who were actually handed a book, so someone with no figures in
        // this season is not marked as opened.
        Set<UUID> opened = new HashSet<>();
        for (PlayerRef online : platform.players().online()) {
            if (open(online.id(), season)) opened.add(online.id().uuid());
        }
        // Marked in one batch; joined() later reads this set, so these players are not offered the
        // book again on rejoining.
        if (!opened.isEmpty()) summaries.markOpened(season, opened);
    }

    /** Offers the season's recap when someone joins during the intermission and hasn't had it opened yet. */
    public void joined(PlayerRef player) {
        // Books are offered on join only while the live season is in intermission and book opening
        // is on; at any other phase joining does nothing here.
        Optional<SeasonState> now = state.get();
        if (now.isEmpty()
                || !(now.get().phase() instanceof Phase.Intermission)
                || !config.get().config().recaps().openBook()) return;
        int season = now.get().season();
        // Only someone who was here for it has one to open — not a brand-new player, not a returner
        // who slept through the seal.
        if (summaries.get(season).flatMap(s -> s.player(player.id().uuid())).isEmpty()) return;
        // Skip players whose book was already opened for this season.
        summaries.opened(season).thenAccept(opened -> {
            // Runs when the opened set arrives, possibly after the join itself, which is why the
            // player's presence is checked again before opening.
            if (opened.contains(player.id().uuid())) return;
            // The delay gives the joining player a few seconds before the book appears.
            platform.scheduler().runGlobalLater(OPEN_DELAY, () -> {
                // A player who left during the delay is neither given a book nor marked, so the
                // next join tries again.
                if (platform.players().find(player.id()).isEmpty()) return; // gone again already
                // Marks only this one player, and only if a recap was found and the book was
                // opened.
                if (open(player.id(), season)) summaries.markOpened(season, Set.of(player.id().uuid()));
            });
        });
    }

    /** Hands the player their recap book, unless there is no recap for them. */
    private boolean open(PlayerId player, int season) {
        // Reports true only when a book was actually handed over, which is what both callers use
        // to decide whom to mark as opened.
        Optional<Recaps.Recap> recap = recap(player.uuid(), season);
        if (recap.isEmpty()) return false;
        book(player, recap.get());
        return true;
    }

    /**
     * The title names the recap's player and season, so a staff member viewing someone else's
     * recap sees whose it is.
     */
    private void book(PlayerId viewer, Recaps.Recap recap) {
        Messages messages = messages();
        platform.players()
                .openBook(
                        viewer,
                        messages.get(
                                "card.title",
                                "name", recap.view().player().name(),
                                "season", Integer.toString(recap.view().season())),
                        messages.get("card.author"),
                        Recaps.pages(recap, messages));
    }

    // --- The commands -----------------------------------------------------------------

    /** The nodes this feature adds to {@code /seasons}. */
    public List<CommandNode> nodes() {
        // Builds the subcommands as a tree: recap takes an optional season, and a player name only
        // after a season; summary rebuild needs the configured admin permission; export takes
        // either the literal verify with a file name, or a season word. Season numbers below one
        // are rejected by the argument type before any handler runs.
        return List.of(
                CommandNode.literal("recap")
                        .permission(PERMISSION_RECAP)
                        .executes(this::recapCommand)
                        .then(CommandNode.argument("season", ArgumentType.integer(1, Integer.MAX_VALUE))
                                .executes(this::recapCommand)
                                .then(CommandNode.argument("player", ArgumentType.word())
                                        .executes(this::recapCommand)))
                        .build(),
                CommandNode.literal("history")
                        .permission(PERMISSION_RECAP)
                        .executes(this::history)
                        .build(),
                CommandNode.literal("records")
                        .permission(PERMISSION_RECAP)
                        .executes(this::records)
                        .build(),
                CommandNode.literal("summary")
                        .permission(adminPermission)
                        .then(CommandNode.literal("rebuild")
                                .then(CommandNode.argument("season", ArgumentType.integer(1, Integer.MAX_VALUE))
                                        .executes(this::rebuild)))
                        .build(),
                CommandNode.literal("export")
                        .permission(PERMISSION_EXPORT)
                        .then(CommandNode.literal("verify")
                                .then(CommandNode.argument("name", ArgumentType.word()).executes(this::verify)))
                        .then(CommandNode.argument("which", ArgumentType.word())
                                .suggests((source, input) -> {
                                    // Suggests all first, then every stored season number in
                                    // archive order.
                                    List<String> out = new ArrayList<>();
                                    out.add("all");
                                    summaries.all().forEach(s -> out.add(Integer.toString(s.season())));
                                    return out;
                                })
                                .executes(this::export))
                        .build());
    }

    // --- The recap, and the book it becomes ---------------------------------------------------------

    void recapCommand(CommandSource source, Arguments arguments) {
        // Works out whose recap and which season, refuses when the target is hidden from this
        // viewer, then shows it as a book to a player or as plain lines to the console.
        Messages messages = messages();
        // Both arguments are optional; season can be given without a player, but the tree never
        // gives a player without a season.
        Optional<String> named = arguments.optionalString("player");
        OptionalInt season = arguments.values().containsKey("season")
                ? OptionalInt.of(arguments.integer("season"))
                : OptionalInt.empty();

        Optional<PlayerId> who;
        String name;
        // The first player record matches whose last known name, or whose uuid text, equals the
        // typed word ignoring case.
        if (named.isPresent()) {
            // Matched by last known name or by uuid.
            Optional<PlayerRecord> record = players.all().stream()
                    .filter(r -> r.lastName().equalsIgnoreCase(named.get())
                            || r.id().uuid().toString().equalsIgnoreCase(named.get()))
                    .findFirst();
            who = record.map(PlayerRecord::id);
            // When nobody matches, the typed word is kept for the reply so the message can name
            // what was asked for.
            name = record.map(PlayerRecord::lastName).orElse(named.get());
        } else {
            // With no player named, the target is the sender; from the console there is none, and
            // the name stays empty.
            who = source.player();
            name = who.flatMap(id -> platform.players().find(id))
                    .map(PlayerRef::name)
                    .orElse("");
        }
        // No target: a name that matched nobody gets the no-player reply, with ? when no season
        // was given, and the console without a name gets the console reply.
        if (who.isEmpty()) {
            source.reply(named.isPresent()
                    ? messages.get(
                            "recap.no-player",
                            "season",
                            season.isPresent() ? Integer.toString(season.getAsInt()) : "?",
                            "name",
                            name)
                    : messages.get("recap.console"));
            return;
        }
        PlayerId player = who.get();

        int which;
        if (season.isPresent()) {
            which = season.getAsInt();
        } else {
            // The most recent season this player has figures in.
            Optional<SeasonFigures> latest = summaries.all().stream()
                    .filter(s -> s.player(player.uuid()).isPresent())
                    .reduce((a, b) -> b);
            if (latest.isEmpty()) {
                source.reply(messages.get("recap.none-yet"));
                return;
            }
            // reduce keeps the last matching entry, so latest means the last season in
            // summaries.all() order that lists this player.
            which = latest.get().season();
        }

        // Empty both when the season is not stored and when Recaps.of finds nothing to show for
        // this player.
        Optional<Recaps.Recap> recap = recap(player.uuid(), which);
        String number = Integer.toString(which);
        if (recap.isEmpty()) {
            // The sender looking for their own recap gets the plain none reply; asking about
            // someone else gets the reply that names them.
            source.reply(source.player().equals(Optional.of(player))
                    ? messages.get("recap.none", "season", number)
                    : messages.get("recap.no-player", "season", number, "name", name));
            return;
        }
        boolean own = source.player().equals(Optional.of(player));
        // The console has no player, so it counts as admin and can see hidden recaps.
        boolean admin =
                source.player().map(id -> platform.permissions().has(id, adminPermission)).orElse(true);
        // A hidden recap is refused only when the viewer is neither its owner nor an admin.
        if (!own && !admin && recap.get().view().hidden()) {
            source.reply(messages.get("recap.private", "name", recap.get().view().player().name()));
            return;
        }
        // Players are handed the book; the console has nothing to open a book in, so each card's
        // text is sent as its own line.
        if (source.player().isPresent()) book(source.player().get(), recap.get());
        else recap.get().view().cards().forEach(card -> source.reply(new Message("<text>", Map.of("text", card.text()))));
    }

    // --- History ----------------------------------------------------------------------

    void history(CommandSource source, Arguments arguments) {
        // Lists each stored season with its dates, player count, first-timers and dragon line,
        // then one line of awards under it.
        Messages messages = messages();
        List<SeasonFigures> all = figures();
        if (all.isEmpty()) {
            source.reply(messages.get("history.none"));
            return;
        }
        source.reply(messages.get("history.header"));
        // Day example: a dragon killed two and a half days after firstSeen gives toDays 2, shown
        // as day 3; the max keeps a kill timed at or before firstSeen at day 1.
        for (SeasonFigures season : all) {
            // The dragon's day is counted from the season's first day, starting at day one.
            String dragon = season.slayer()
                    .flatMap(s -> season.dragonAt()
                            .map(at -> (String) messages.text(
                                    "history.dragon",
                                    "day",
                                    Long.toString(Math.max(1, Duration.between(season.firstSeen(), at)
                                                    .toDays() + 1)),
                                    "name",
                                    s.name())))
                    .orElse("");
            // The dragon placeholder is an empty string when the season has no slayer or no
            // recorded dragon time, so the line still renders.
            source.reply(messages.get(
                    "history.line",
                    "season", Integer.toString(season.season()),
                    "from", day(season.firstSeen()),
                    "to", day(season.lastSeen()),
                    "players", Integer.toString(season.players().size()),
                    "firsts", Integer.toString(season.firsts().size()),
                    "dragon", dragon));

            // One line under the season listing each award and its winners.
            List<String> awards = new ArrayList<>();
            // Each award reads as its localized name, then its winners joined by commas, so ties
            // show every winner.
            for (SeasonFigures.Award award : season.awards()) {
                awards.add(Awards.name(messages, award.id())
                        + ": "
                        + String.join(
                                ", ", award.winners().stream().map(PlayerName::name).toList()));
            }
            // A season with no awards gets no awards line at all.
            if (!awards.isEmpty()) {
                source.reply(messages.get("history.awards", "awards", String.join(" · ", awards)));
            }
        }
    }

    /**
     * Shows, for each placing in Recaps.PLACINGS, the single best value across every season, with
     * who reached it and when.
     */
    void records(CommandSource source, Arguments arguments) {
        Messages messages = messages();
        List<SeasonFigures> all = figures();

        /*
         * The best figure anyone reached in any season for each placing, leaving out imported rows
         * and players who hide from leaderboards.
         */
        List<Message> lines = new ArrayList<>();
        for (String figure : Recaps.PLACINGS) {
            // Starting at zero means a placing where nobody ever scored above zero produces no
            // line.
            long best = 0;
            String who = "";
            int when = 0;
            for (SeasonFigures season : all) {
                for (SeasonFigures.PlayerFigures p : season.players()) {
                    if (p.imported() || p.leaderboardHidden()) continue;
                    // Strictly greater keeps the first holder on a tie, in archive order and then
                    // player order.
                    if (p.figure(figure) > best) {
                        best = p.figure(figure);
                        who = p.player().name();
                        when = season.season();
                    }
                }
            }
            // Without this, an empty archive or all-zero figures would print record lines with an
            // empty name and season 0.
            if (best > 0) {
                lines.add(messages.get(
                        "history.record",
                        "figure",
                        capital(Recaps.figureName(messages, figure)),
                        "value",
                        Recaps.value(messages, figure, best),
                        "name",
                        who,
                        "season",
                        Integer.toString(when)));
            }
        }
        // The header is sent only when at least one record line exists.
        if (lines.isEmpty()) {
            source.reply(messages.get("history.records-none"));
            return;
        }
        source.reply(messages.get("history.records-header"));
        lines.forEach(source::reply);
    }

    // --- Maintenance ------------------------------------------------------------------

    void rebuild(CommandSource source, Arguments arguments) {
        // Recomputes one finished season's summary and reports the new player count.
        Messages messages = messages();
        int season = arguments.integer("season");
        String number = Integer.toString(season);
        // A season that has not finished cannot be rebuilt, and the rebuild is never started for
        // it.
        if (!summaries.finished().contains(season)) {
            source.reply(messages.get("summary.not-finished", "season", number));
            return;
        }
        summaries.rebuild(season).whenComplete((built, failure) -> {
            // An IllegalStateException from the rebuild is reported as busy; any other failure is
            // shown with its message, and a missing message shows as null.
            if (failure instanceof IllegalStateException) {
                source.reply(messages.get("summary.busy", "season", number));
            } else if (failure != null) {
                source.reply(
                        messages.get("summary.failed", "season", number, "error", String.valueOf(failure.getMessage())));
            } else {
                // Only a successful rebuild is audited; failures are only replied to.
                audit.record(actor(source), "summary-rebuild", "season-" + number, "ok", "");
                source.reply(messages.get(
                        "summary.rebuilt", "season", number, "players", Integer.toString(built.players().size())));
            }
        });
    }

    // --- Export -----------------------------------------------------------------------

    /** Where export bundles are written, and where they are looked up to verify. */
    public Path exports() {
        // The exports folder under the platform's config directory; verify looks names up here as
        // well.
        return platform.storage().configDirectory().resolve("exports");
    }

    void export(CommandSource source, Arguments arguments) {
        Messages messages = messages();
        // Lower-cased so ALL is accepted as well as all.
        String which = arguments.string("which").toLowerCase(Locale.ROOT);

        OptionalInt season;
        if (which.equals("all")) {
            season = OptionalInt.empty();
        } else {
            try {
                // Any other word must parse as a number; text like abc gets the unknown-season
                // reply.
                season = OptionalInt.of(Integer.parseInt(which));
            } catch (NumberFormatException e) {
                source.reply(messages.get("export.unknown-season", "season", which));
                return;
            }
            // Accepts a season that is finished or has a stored summary; only when both fail is it
            // refused.
            if (summaries.finished().stream().noneMatch(s -> s == season.getAsInt())
                    && summaries.get(season.getAsInt()).isEmpty()) {
                // An unknown season is refused rather than exported empty.
                source.reply(messages.get("export.unknown-season", "season", which));
                return;
            }
        }

        // Each gallery file in the bundle, mapped to its season.
        Map<String, Integer> galleries = new HashMap<>();
        // Key example: a gallery with id spawn becomes galleries/spawn.yml mapped to that
        // gallery's season, for the bundle writer to pick files by season.
        for (Gallery gallery : config.get().allGalleries()) {
            galleries.put("galleries/" + gallery.id() + ".yml", gallery.season());
        }

        // Read once so the file name and the time given to the bundle agree exactly.
        Instant now = clock.instant();
        // Stamped in the server's own zone, so the name reads as local time; e.g. season 3 becomes
        // seasons-s3- plus the stamp plus .zip, and everything becomes seasons-all- plus the
        // stamp.
        String stamp = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss", Locale.ROOT)
                .format(now.atZone(ZoneId.systemDefault()));
        String file = "seasons-" + (season.isPresent() ? "s" + season.getAsInt() : "all") + "-" + stamp + ".zip";
        Path out = exports().resolve(file);
        // Bundle contents are read from the world data directory.
        Path root = platform.storage().worldDataDirectory();

        // The started reply goes out before the work is submitted, since writing can take a while.
        source.reply(messages.get(
                "export.started",
                "which",
                season.isPresent()
                        ? messages.text("export.season", "season", Integer.toString(season.getAsInt()))
                        : messages.text("export.all")));

        // The actor name is taken now, on the calling thread, rather than inside the completion
        // callback.
        String actor = actor(source);
        // Bundles.write runs on the serial writer; the completion handler is then run through
        // runGlobal so replies and audit happen on the global thread.
        writer.submit(() -> Bundles.write(root, out, season, galleries, version, now))
                .whenCompleteAsync(
                        (written, failure) -> {
                            // A failed write is logged with its stack trace and also reported to
                            // the sender; nothing is audited.
                            if (failure != null) {
                                LOG.error("Can't write the Seasons bundle {}", file, failure);
                                source.reply(
                                        messages.get("export.failed", "error", String.valueOf(failure.getMessage())));
                                return;
                            }
                            // The audit entry records the file name and how many files went into
                            // it.
                            audit.record(actor, "export", file, "ok", written.files() + " files");
                            // The reply gives a path under plugins/Seasons/exports, the bare file
                            // name, the file count and the size from size().
                            source.reply(messages.get(
                                    "export.done",
                                    "file",
                                    "plugins/Seasons/exports/" + file,
                                    "name",
                                    file,
                                    "files",
                                    Integer.toString(written.files()),
                                    "size",
                                    size(written.bytes())));
                        },
                        platform.scheduler()::runGlobal); // back on the global thread, to speak from
    }

    /** Reads a bundle end to end and checks it, reporting at most five problems. */
    void verify(CommandSource source, Arguments arguments) {
        // The name is resolved inside the exports folder; a name that resolves to no bundle gets
        // the missing reply and no background work.
        Messages messages = messages();
        String name = arguments.string("name");
        Optional<Path> bundle = Bundles.named(exports(), name);
        if (bundle.isEmpty()) {
            source.reply(messages.get("export.missing", "name", name, "dir", "plugins/Seasons/exports"));
            return;
        }
        // An IOException becomes a check with zero files and its message as the one problem, so it
        // is reported as broken rather than as a failure.
        writer.submit(() -> {
                    try {
                        return Bundles.verify(bundle.get());
                    } catch (IOException e) {
                        return new Bundles.Check(0, List.of(String.valueOf(e.getMessage())));
                    }
                })
                .whenCompleteAsync(
                        (check, failure) -> {
                            // Uses the resolved file's name, which can differ from what was typed.
                            String shown = bundle.get().getFileName().toString();
                            if (failure != null || !check.whole()) {
                                // A thrown failure becomes its single message; otherwise the
                                // check's own problems are listed.
                                List<String> problems =
                                        failure != null ? List.of(String.valueOf(failure.getMessage())) : check.problems();
                                // Capped at five: with eight problems only the first five are
                                // joined with semicolons.
                                source.reply(messages.get(
                                        "export.broken",
                                        "name",
                                        shown,
                                        "problems",
                                        String.join("; ", problems.subList(0, Math.min(5, problems.size())))));
                            } else {
                                source.reply(messages.get(
                                        "export.verified", "name", shown, "files", Integer.toString(check.files())));
                            }
                        },
                        platform.scheduler()::runGlobal);
    }

    // --- Small helpers ----------------------------------------------------------------

    private String actor(CommandSource source) {
        // A player sender is named by their current name; the console, or a player no longer
        // found, gets the configured console name.
        return source.player()
                .flatMap(id -> platform.players().find(id))
                .map(PlayerRef::name)
                .orElse(messages().text("config.console-name"));
    }

    /**
     * Converted in the server's default zone, matching the zone used for export stamps.
     */
    private static String day(Instant at) {
        return DAY.format(LocalDate.ofInstant(at, ZoneId.systemDefault()));
    }

    /**
     * Upper-cases only the first character, so kills becomes Kills; empty text is returned as is.
     */
    private static String capital(String text) {
        return text.isEmpty() ? text : text.substring(0, 1).toUpperCase(Locale.ROOT) + text.substring(1);
    }

    /**
     * Under one MiB it shows whole kilobytes rounded down with a floor of one, through
     * SeasonCard.group: 500 bytes shows 1 KB and 300000 shows 292 KB.
     */
    private static String size(long bytes) {
        if (bytes < 1024 * 1024) return SeasonCard.group(Math.max(1, bytes / 1024)) + " KB";
        // From one MiB up it shows one decimal: 5000000 bytes is 4.77 MiB, shown as 4.8 MB.
        return String.format(Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024));
    }
}
