/*
 * Builds the /season command tree and carries out each command against the season service, the
 * hall and dealer, the archivers, the journal and the config holder, replying to the sender with
 * messages read from the live config. root wires every literal or argument node to a method
 * reference taking the source and parsed arguments. Each handler reads its arguments, checks the
 * recorded season state, then either replies at once or starts asynchronous work whose outcome is
 * handed back through platform.scheduler().runGlobal before any reply. Refusals from the season
 * service all pass through refuse, which names the current and next season. bindHelp and bindNotes
 * replace the default help and the empty note suppliers, so they belong before the first command
 * runs.
 */
package com.syletia.seasons.core;

import com.syletia.seasons.core.announce.Announcer;
import com.syletia.seasons.core.archive.ArchiveFiles;
import com.syletia.seasons.core.archive.Archiver;
import com.syletia.seasons.core.archive.Unarchiver;
import com.syletia.seasons.core.archive.VaultFiles;
import com.syletia.seasons.core.audit.AuditLog;
import com.syletia.seasons.core.command.ArgumentType;
import com.syletia.seasons.core.command.Arguments;
import com.syletia.seasons.core.command.CommandHelp;
import com.syletia.seasons.core.command.CommandNode;
import com.syletia.seasons.core.command.CommandSource;
import com.syletia.seasons.core.command.Flags;
import com.syletia.seasons.core.config.ConfigHolder;
import com.syletia.seasons.core.config.ConfigLoader;
import com.syletia.seasons.core.config.ConfigProblem;
import com.syletia.seasons.core.config.ConfigSnapshot;
import com.syletia.seasons.core.config.SeasonFile;
import com.syletia.seasons.core.config.SeasonsConfig;
import com.syletia.seasons.core.config.ZonedTimes;
import com.syletia.seasons.core.dragon.Dragon;
import com.syletia.seasons.core.hall.Dealer;
import com.syletia.seasons.core.hall.HallService;
import com.syletia.seasons.core.hall.Museum;
import com.syletia.seasons.core.log.SeasonsLog;
import com.syletia.seasons.core.map.MapPublisher;
import com.syletia.seasons.core.message.Message;
import com.syletia.seasons.core.message.Messages;
import com.syletia.seasons.core.player.FurthestTracker;
import com.syletia.seasons.core.player.LoginPlan;
import com.syletia.seasons.core.player.LoginService;
import com.syletia.seasons.core.player.PlayerRecord;
import com.syletia.seasons.core.player.PlayerStore;
import com.syletia.seasons.core.player.Roster;
import com.syletia.seasons.core.port.Capability;
import com.syletia.seasons.core.port.Platform;
import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.port.PlayerRef;
import com.syletia.seasons.core.port.Position;
import com.syletia.seasons.core.season.Awards;
import com.syletia.seasons.core.season.FirstsTracker;
import com.syletia.seasons.core.season.HumanTime;
import com.syletia.seasons.core.season.Phase;
import com.syletia.seasons.core.season.SeasonEvent;
import com.syletia.seasons.core.season.SeasonFirst;
import com.syletia.seasons.core.season.SeasonMachine;
import com.syletia.seasons.core.season.SeasonService;
import com.syletia.seasons.core.season.SeasonState;
import com.syletia.seasons.core.season.Stage;
import com.syletia.seasons.core.season.Transition;
import com.syletia.seasons.core.store.Journal;
import com.syletia.seasons.core.store.JournalHealth;
import com.syletia.seasons.core.store.JournalRecovery;
import com.syletia.seasons.core.store.SerialWriter;
import com.syletia.seasons.core.zone.Upcoming;
import com.syletia.seasons.core.zone.Zone;
import com.syletia.seasons.core.zone.Zones;

import java.time.Clock;
import java.time.DateTimeException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.function.LongSupplier;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * The <code>/season</code> admin commands. Every command's name and required permission live on
 * its node.
 */
final class SeasonCommands {
    /**
     * The flag words that Flags.parse matches. Each command passes only the set it accepts, so a
     * flag that is valid for one command is reported as unknown by another. For example, --now
     * given to launch is named back to the sender and nothing runs.
     */
    private static final String DRY_RUN = "--dry-run";
    private static final String ALL = "--all";
    private static final String LATE = "--late";
    private static final String NOW = "--now";
    private static final String FORCE = "--force";
    private static final String RESTART = "--restart";

    /**
     * One shared logger, used for what commands changed and for failures read back from
     * asynchronous work.
     */
    private static final Logger LOG = SeasonsLog.get();

    /**
     * The services {@code /season} drives, gathered into one record.
     */
    record Services(
            Optional<Archiver> archiver,
            Optional<Unarchiver> unarchiver,
            Optional<JournalRecovery> recovery,
            PlayerStore players,
            FurthestTracker furthest,
            Optional<LoginService> login,
            ArchiveFiles archives,
            VaultFiles vaults,
            HallService hall,
            LongSupplier petsWaiting,
            MapPublisher map,
            AuditLog audit,
            Roster roster,
            Dragon dragon,
            Zones zones,
            Museum museum,
            Dealer dealer) {}

    private final Platform platform;
    private final String version;
    /**
     * Used for every "now" comparison: countdowns, whether a scheduled end is in the past, and the
     * default time of a recorded first.
     */
    private final Clock clock;
    private final SeasonService seasons;
    private final Announcer announcer;
    /**
     * Read through get() on every use rather than cached, so a reload swaps the config and
     * messages for every later command, including callbacks that finish after the swap.
     */
    private final ConfigHolder config;
    private final ConfigLoader loader;
    /**
     * Runs config loads off the server thread for reload and validate; the results are then moved
     * back to the server thread.
     */
    private final SerialWriter writer;
    /**
     * Empty when the journal could not be opened. journalError then carries the reason that status
     * shows, and journalStatus falls back to "not opened" when no reason was given.
     */
    private final Optional<Journal> journal;
    private final Optional<String> journalError;
    /**
     * Problems found at startup. They are listed at the end of every status and are never
     * refreshed by reload, because this list is set only in the constructor.
     */
    private final List<ConfigProblem> startupProblems;
    private final Services services;

    /**
     * The command help; a stand-in with the default messages until {@link #bindHelp} is called.
     */
    private CommandHelp help =
            new CommandHelp(Messages::defaults, (source, node) -> true, () -> false);

    /**
     * Replaces the help used after init, end and launch --dry-run succeed, so these commands give
     * their follow-up hints from the bound help. Until this is called, the help built in the field
     * initializer is used, with default messages and a check that allows every node.
     */
    void bindHelp(CommandHelp next) {
        this.help = next;
    }

    /**
     * Extra lines <code>/season status</code> ends with. Empty until bound.
     */
    private Supplier<List<Message>> statusNotes = List::of;

    /**
     * Extra lines <code>/season launch --dry-run</code> ends with. Empty until bound.
     */
    private Supplier<List<Message>> launchNotes = List::of;

    /** How many entries <code>/season audit</code> shows. */
    static final int AUDIT_LINES = 10;

    /**
     * Both suppliers are called each time status or launch --dry-run runs, never here, so the
     * lines they return can change between calls without rebinding.
     */
    void bindNotes(Supplier<List<Message>> status, Supplier<List<Message>> launch) {
        this.statusNotes = status;
        this.launchNotes = launch;
    }

    /**
     * Takes every collaborator at construction. Only startupProblems is copied, and List.copyOf
     * also rejects null elements, so a caller's later changes to its list never show up in status.
     */
    SeasonCommands(Platform platform,
                   String version,
                   Clock clock,
                   SeasonService seasons,
                   Announcer announcer,
                   ConfigHolder config,
                   ConfigLoader loader,
                   SerialWriter writer,
                   Optional<Journal> journal,
                   Optional<String> journalError,
                   List<ConfigProblem> startupProblems,
                   Services services) {
        this.platform = platform;
        this.version = version;
        this.clock = clock;
        this.seasons = seasons;
        this.announcer = announcer;
        this.config = config;
        this.loader = loader;
        this.writer = writer;
        this.journal = journal;
        this.journalError = journalError;
        this.startupProblems = List.copyOf(startupProblems);
        this.services = services;
    }

    /**
     * Builds the tree from the top. The caller's branches are added first, and every built-in
     * branch comes after them. Each top-level literal carries the permission its whole branch
     * needs. Every season argument is bounded from 1 to Integer.MAX_VALUE, so a season of zero or
     * less never reaches a handler. Greedy "options" arguments take the rest of the line, so that
     * several flags arrive in one string for Flags.parse.
     */
    CommandNode root(List<CommandNode> more) {
        CommandNode.Builder root = CommandNode.literal("season");
        // Branches the caller adds, as peers of the ones below.
        more.forEach(root::then);
        // players accepts three shapes: no argument, a season with an optional filter, or a filter
        // alone. All three go to the same method, which tests for each argument by key.
        return root.then(CommandNode.literal("status").permission("seasons.admin.season").executes(this::status))
                .then(CommandNode.literal("info").permission("seasons.info").executes(this::info))
                .then(CommandNode.literal("init").permission("seasons.admin.season").then(CommandNode.argument(
                        "season",
                         ArgumentType.integer(1, Integer.MAX_VALUE)).executes(this::init)))
                .then(CommandNode.literal("schedule").permission("seasons.admin.season")
                        .then(CommandNode
                                .literal("end")
                                .then(CommandNode.argument("time", ArgumentType.greedy()).executes(
                                        this::scheduleEnd)))
                        .then(CommandNode.literal("show").executes(this::scheduleShow))
                        .then(CommandNode.literal("clear").executes(this::scheduleClear)))
                .then(
                CommandNode.literal("players").permission("seasons.admin.season").executes(
                        this::players).then(CommandNode.argument("season",
                                    ArgumentType.integer(1, Integer.MAX_VALUE)).executes(
                                    this::players).then(CommandNode.argument("which", ArgumentType.word())
                                    .suggests((source, typed) -> java.util.List.of("online", "archived", "pending"))
                                    .executes(this::players)))
                        .then(CommandNode.argument("which", ArgumentType.word()).suggests(
                                (source, typed) -> java.util.List.of("online", "archived", "pending"))
                                .executes(
                                        this::players)))
                .then(CommandNode.literal("list").permission("seasons.admin.season").executes(this::list))
                .then(CommandNode.literal("end").permission("seasons.admin.season").executes(this::end).then(
                        CommandNode.argument("options", ArgumentType.greedy()).executes(this::end)))
                .then(CommandNode.literal("launch").permission("seasons.admin.season").executes(this::launch).then(
                        CommandNode.argument("options", ArgumentType.greedy()).executes(this::launch)))
                .then(CommandNode.literal("audit").permission("seasons.admin.config").executes(this::audit).then(
                        CommandNode.argument("player", ArgumentType.word()).executes(this::audit)))
                .then(CommandNode.literal("firsts").permission("seasons.admin.season").executes(this::firsts)
                        .then(CommandNode.literal("add").then(
                                CommandNode.argument("season", ArgumentType.integer(1, Integer.MAX_VALUE))
                                        .then(CommandNode.argument("key", ArgumentType.word()).suggests(
                                                        (s, t) -> PAST_FIRSTS)
                                                .then(CommandNode
                                                        .argument("player", ArgumentType.word())
                                                        .executes(this::firstAdd)
                                                        .then(CommandNode.argument(
                                                                "time",
                                                                ArgumentType.greedy()).executes(this::firstAdd))))))
                        .then(CommandNode.literal("remove").then(
                                CommandNode.argument("season", ArgumentType.integer(1, Integer.MAX_VALUE)).then(
                                        CommandNode.argument("key", ArgumentType.word()).suggests((s, t) -> PAST_FIRSTS)
                                                .executes(this::firstRemove))))
                        .then(CommandNode.argument("season", ArgumentType.integer(1, Integer.MAX_VALUE)).executes(
                                this::firsts)))
                // Gives a season's dragon egg out again.
                .then(CommandNode.literal("egg").permission("seasons.admin.season").then(
                        CommandNode.literal("give").then(
                                CommandNode.argument("season", ArgumentType.integer(1, Integer.MAX_VALUE))
                                        .executes(this::eggGive)
                                        .then(CommandNode.argument("player", ArgumentType.word()).executes(
                                                this::eggGive)))))
                .then(
                CommandNode.literal("archive").permission("seasons.admin.season").then(
                        CommandNode.argument("player", ArgumentType.word()).executes(this::archive)))
                .then(CommandNode.literal("unarchive").permission("seasons.admin.season").then(
                        CommandNode.argument("player", ArgumentType.word()).then(CommandNode.argument(
                                        "season",
                                        ArgumentType.integer(1, Integer.MAX_VALUE)).executes(this::unarchive)
                                .then(CommandNode.argument("options", ArgumentType.greedy()).executes(
                                        this::unarchive)))))
                // Retries one named player's open journal operations.
                .then(CommandNode.literal("reprocess").permission("seasons.admin.season").then(
                        CommandNode.argument("player", ArgumentType.word()).executes(this::reprocess)
                                .then(CommandNode.argument("options", ArgumentType.greedy()).executes(
                                        this::reprocess))))
                .then(CommandNode.literal("decorate").permission("seasons.admin.season")
                        .then(CommandNode.literal("open").executes(this::decorateOpen))
                        .then(CommandNode.literal("close").executes(this::decorateClose))
                        .then(CommandNode.literal("status").executes(this::decorateStatus))
                        .then(CommandNode.literal("deal").executes(this::decorateDeal).then(
                                CommandNode.argument("options", ArgumentType.greedy()).executes(
                                        this::decorateDeal)))
                        .then(CommandNode.literal("final").executes(this::decorateFinal).then(
                                // greedy: a word argument would stop at the space after --dry-run
                                CommandNode.argument("options", ArgumentType.greedy())
                                        .suggests((s, t) -> java.util.List.of(DRY_RUN)).executes(
                                        this::decorateFinal)))
                        .then(CommandNode.literal("redeal").executes(this::decorateRedeal).then(
                                CommandNode.argument("options", ArgumentType.greedy()).executes(
                                        this::decorateRedeal)))
                        .then(CommandNode.literal("undeal").executes(this::decorateUndeal).then(
                                CommandNode.argument("options", ArgumentType.greedy()).executes(
                                        this::decorateUndeal))))
                .then(CommandNode.literal("cancel").permission("seasons.admin.season").executes(this::cancel))
                .then(CommandNode.literal("reload").permission("seasons.admin.config").executes(this::reload))
                .then(CommandNode.literal("validate").permission("seasons.admin.config").executes(this::validate))
                .build();
    }

    // ---------------------------------------------------------------- the commands

    void status(CommandSource source, Arguments arguments) {
        // Messages are fetched once and reused for the whole reply, so every line of one status
        // report comes from the same config snapshot.
        Messages messages = messages();
        String name = platform.name();
        source.reply(messages.get("status.header", "version", version, "platform", name));

        // A state load error is reported before the season lines. The season lines can still
        // follow when a state is present as well.
        seasons.loadError().ifPresent(error -> source.reply(messages.get("status.unreadable", "error", error)));

        Optional<SeasonState> state = seasons.state();
        if (state.isEmpty()) {
            source.reply(messages.get("status.no-season"));
        } else {
            SeasonState current = state.get();
            source.reply(messages.get("status.season", "season", Integer.toString(current.season())));
            source.reply(messages.get("status.phase", "phase", phase(messages, current)));
            plannedEnd(source, "status", current);
            // Only a running end countdown has an end time to count down to. The time left is
            // measured against the injected clock at the moment of the report.
            if (current.phase() instanceof Phase.Countdown countdown) {
                Duration left = Duration.between(clock.instant(), countdown.endsAt());
                source.reply(messages.get("status.countdown", "time", HumanTime.clock(left)));
            }
            // An interrupted countdown is shown in the server's default zone, the same zone the
            // other status times use.
            current.countdownInterrupted().ifPresent(
                    at -> source.reply(messages.get("status.interrupted", "time",
                            HumanTime.time(at.atZone(ZoneId.systemDefault())))));
        }

        // Archive counts, pets waiting, the furthest player and failed recoveries.
        Optional<SeasonState> present = state;
        // The player lines need a recorded season, because they count archives relative to it.
        present.ifPresent(now -> playerStatus(source, messages, now));
        // The dragon, the hall's cells, dealing problems and zone unlock countdowns.
        if (present.isPresent()) {
            services.dragon().status().forEach(source::reply);
            // The shortfall line is held back while decorating is open. When the hall is shut and
            // short by, for example, 3 cells, the sender sees a single cells-short line with count
            // 3.
            int shortOf = services.hall().cellsShort(present.get().season());
            if (shortOf > 0 && !present.get().decorating().open()) {
                source.reply(messages.get("status.cells-short", "count", Integer.toString(shortOf)));
            }
            // Each problem is a message key suffix with its placeholder values already paired in
            // order, passed through as a String array.
            for (Map.Entry<String, List<String>> problem : services.dealer().problems()) {
                // A shortfall is left to the cells-short line.
                if (!problem.getKey().equals("short")) {
                    // The key is built from the problem name, so every problem name the dealer
                    // reports needs a matching decorate.problem message.
                    source.reply(messages.get("decorate.problem." + problem.getKey(),
                            problem.getValue().toArray(String[]::new)));
                }
            }
            // Zones still counting down to unlock.
            services.zones().countdowns().forEach((target, left) -> source.reply(messages.get(
                    "status.unlock-countdown", "target", target, "time", HumanTime.clock(left))));
        }
        // Players archived through a season the server has not finished.
        present.ifPresent(now -> recordsAhead(messages, now, services.players()).forEach(source::reply));

        // Journal health comes after the season and player lines and before the config problems.
        journalStatus(source, messages);

        // The galleries the live config leaves out, each with its problem.
        for (Map.Entry<String, List<ConfigProblem>> gallery
                : config.get().galleriesLeftOut().entrySet()) {
            // A gallery can be left out for more than one reason, and each reason gets its own
            // line.
            for (ConfigProblem problem : gallery.getValue()) {
                source.reply(galleryLeftOut(messages, gallery.getKey(), problem));
            }
        }
        // Marker settings left out, each with its problem.
        for (ConfigProblem problem : config.get().markersLeftOut()) {
            source.reply(markersLeftOut(messages, problem));
        }
        // The Hall of Fame's own left-out problems.
        for (ConfigProblem problem : config.get().hallLeftOut()) {
            source.reply(hallLeftOut(messages, problem));
        }
        // The startup problems are shown even when a later reload fixed them, because they are
        // captured only at construction.
        for (ConfigProblem problem : startupProblems) {
            source.reply(messages.get("status.config-problem", "problem", problem.describe(messages)));
        }
        // Bound notes come after every config problem and before the platform capability lines.
        statusNotes.get().forEach(source::reply);

        // With no gaps, one all-clear line is sent. Otherwise there is one line per missing
        // capability, and the all-clear is not sent.
        Set<Capability> gaps = platform.capabilities().gaps();
        if (gaps.isEmpty()) {
            source.reply(messages.get("status.capabilities-ok", "platform", name));
        }
        for (Capability gap : gaps) {
            source.reply(
                    messages.get("status.capability-gap", "platform", name, "capability", gap.name()));
        }

        // The switch covers every Status variant without a default, so adding a variant will not
        // compile until it is given a line here.
        MapPublisher.Status status = services.map().status();
        source.reply(switch (status) {
            case MapPublisher.Status.NotInstalled n -> messages.get("status.map-none");
            case MapPublisher.Status.Waiting w -> messages.get("status.map-waiting", "map",
                    services.map().name());
            case MapPublisher.Status.Published p -> messages.get("status.map-published", "map",
                    services.map().name(), "markers", Integer.toString(p.markers()), "maps",
                    Integer.toString(p.maps()));
        });
    }

    /**
     * Shows the season, its phase and planned end, the sender's own cell and archive standing, and
     * what is coming apart from the end.
     */
    void info(CommandSource source, Arguments arguments) {
        // With no season recorded, the sender gets the no-season line and a usage hint, and
        // nothing about cells or upcoming moments.
        Messages messages = messages();
        Optional<SeasonState> state = seasons.state();
        if (state.isEmpty()) {
            source.reply(messages.get("info.no-season"));
            source.reply(messages.get("info.idle", "usage", "<season>"));
            return;
        }
        SeasonState current = state.get();
        // The season number and phase text are the same as in status, including the decorating
        // note that phase adds.
        source.reply(messages.get("info.season", "season", Integer.toString(current.season())));
        source.reply(messages.get("info.phase", "phase", phase(messages, current)));
        // The "info" prefix selects the info.planned-end and info.no-planned-end keys rather than
        // the status ones.
        plannedEnd(source, "info", current);
        // A player also sees their own cell and archive standing; a console has neither.
        if (source.player().isPresent()) {
            // The cell is looked up for the current season only. A cell the player held in an
            // earlier season does not count here.
            Optional<HallService.CellRef> cell = services.hall().cellOf(source.player().get(),
                    current.season());
            source.reply(cell
                    .map(ref -> messages.get("info.cell", "cell", ref.cell().id(), "gallery",
                            ref.gallery().id()))
                    .orElseGet(() -> messages.get("info.no-cell")));
            // Adds a line only when archiveStatus has something to say, so a player who has never
            // been archived and is not waiting gets no archive line.
            archiveStatus(source.player().get(), current).ifPresent(source::reply);
        }

        // What is coming, apart from the end.
        List<Upcoming.Moment> coming = services.zones().upcoming().stream()
                .filter(m -> m.kind() != Upcoming.Kind.END)
                .toList();
        // The END moment is dropped because the planned end line already covers it. If only the
        // end is coming, the header is left out too.
        if (!coming.isEmpty()) {
            source.reply(messages.get("coming.header"));
            coming.forEach(m -> source.reply(services.zones().say(m)));
        }
    }

    /** The archiving standing {@code /season info} reports for {@code viewer}, when it has one. */
    private Optional<Message> archiveStatus(PlayerId viewer, SeasonState current) {
        // Both the pending check and the fallback read this one store record, which may be empty
        // for a player never stored.
        Optional<PlayerRecord> record = services.players().find(viewer);
        // Uses the same LoginPlan.decide call as archiveNow, so info reports "waiting" exactly
        // when /season archive would act for this player.
        if (LoginPlan.decide(record, true, current, services.roster().returning(viewer))
                instanceof LoginPlan.Plan.Archive pending) {
            return Optional.of(messages().get("info.archive-waiting", "season",
                    Integer.toString(pending.season())));
        }
        // Otherwise reports the last season archived. A record with archivedThrough of 0, or no
        // record at all, gives nothing.
        return record.filter(r -> r.archivedThrough() > 0)
                .map(r -> messages().get("info.archived", "season", Integer.toString(r.archivedThrough())));
    }

    /**
     * Audit times are formatted to the minute with the proleptic year field "uuuu", in the
     * server's default zone.
     */
    private static final DateTimeFormatter AUDIT_TIME =
            DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm");

    /**
     * Shows the latest audit entries, for everyone or for one player.
     */
    void audit(CommandSource source, Arguments arguments) {
        // The log is read asynchronously; the reply is handed back to the server thread.
        Optional<String> player = arguments.optionalString("player");
        // The reply needs the server thread, so whenComplete hands both the entries and any
        // failure to runGlobal. showAudit then sorts out which of the two arrived.
        services.audit().recent(player, AUDIT_LINES).whenComplete((entries, failure) -> platform.scheduler()
                .runGlobal(() -> showAudit(source, player, entries, failure)));
    }

    /**
     * Runs on the server thread, called only from audit's completion callback. The player argument
     * decides between the everyone wording and the per-player wording.
     */
    private void showAudit(
            CommandSource source,
            Optional<String> player,
            @Nullable List<AuditLog.Entry> entries,
            @Nullable Throwable failure) {
        Messages messages = messages();
        // A failure, or a result with no list, ends the command here with one failed line; the
        // failure is logged with its stack trace.
        if (failure != null || entries == null) {
            LOG.error("Can't read the audit log", failure);
            source.reply(messages.get("audit.failed", "error", String.valueOf(failure)));
            return;
        }
        // An empty result is not a failure. When a name was given, that name appears in the none
        // line.
        if (entries.isEmpty()) {
            source.reply(player.map(name -> messages.get("audit.none-player", "name", name))
                    .orElseGet(() -> messages.get("audit.none")));
            return;
        }
        // The count is the number of entries actually returned, which is at most AUDIT_LINES, not
        // the size of the whole log.
        String count = Integer.toString(entries.size());
        source.reply(player
                .map(name -> messages.get("audit.header-player", "count", count, "name", name))
                .orElseGet(() -> messages.get("audit.header", "count", count)));
        for (AuditLog.Entry entry : entries) {
            // Every entry field goes into the line as it is; only the time is formatted.
            source.reply(messages.get("audit.line",
                    "time", AUDIT_TIME.format(entry.time().atZone(ZoneId.systemDefault())),
                    "actor", entry.actor(), "action", entry.action(), "target", entry.target(),
                    "result", entry.result(), "details", entry.details()));
        }
    }

    /** The firsts that can be added to or removed from a past season. */
    static final List<String> PAST_FIRSTS = List.of("dragon", "nether", "end");

    // ---------------------------------------------------------------- firsts and the egg

    /**
     * Lists a season's firsts, and its awards when it has them.
     */
    void firsts(CommandSource source, Arguments arguments) {
        // Reads the state once, so the number, the firsts and the awards all come from one
        // snapshot.
        Messages messages = messages();
        Optional<SeasonState> current = seasons.state();
        // With no season argument, the current season is used, or 0 when nothing is recorded. With
        // no state, the list is empty, so the sender sees "firsts.none" with season "0".
        int number = arguments.values().containsKey("season")
                ? arguments.integer("season")
                : current.map(SeasonState::season).orElse(0);
        // The current state answers for any season number, past or present. Without a state there
        // is nothing to list.
        List<SeasonFirst> firsts = current.map(s -> s.firsts(number)).orElse(List.of());
        String which = Integer.toString(number);
        // An empty list and a non-empty one both get a heading line; only the key differs.
        if (firsts.isEmpty()) {
            source.reply(messages.get("firsts.none", "season", which));
        } else {
            source.reply(messages.get("firsts.header", "season", which));
        }
        for (SeasonFirst first : firsts) {
            // The "what" text is reduced to plain text, because it is inserted into another
            // message.
            source.reply(messages.get("firsts.line",
                    "name", first.name(), "what", Messages.plain(FirstsTracker.what(messages, first)),
                    "time", HumanTime.time(first.at().atZone(ZoneId.systemDefault()))));
        }

        // Awards follow the firsts only when the state holds awards for that season.
        current.flatMap(s -> s.awards(number)).ifPresent(awards ->
                Awards.lines(messages, awards).forEach(source::reply));
    }

    /**
     * Gives a season's dragon egg out again, to the named player if one is given, and says
     * whether it went into the hand.
     */
    void eggGive(CommandSource source, Arguments arguments) {
        Messages messages = messages();
        // The season was already bounded to at least 1 by the command tree. Whether that season
        // has an egg to give is left to the dragon, which answers with Refused.
        int season = arguments.integer("season");
        String number = Integer.toString(season);
        // Surrounding spaces are stripped before lookup, so a typed name with trailing spaces
        // still matches.
        Optional<String> typed = arguments.optionalString("player").map(String::strip);
        Optional<PlayerId> to = Optional.empty();
        Optional<String> toName = Optional.empty();
        if (typed.isPresent()) {
            // An unknown name stops the command before the dragon is asked. With no name at all,
            // "to" stays empty and the choice of receiver is left to giveAgain.
            to = playerNamed(typed.get());
            if (to.isEmpty()) {
                source.reply(messages.get("dragon.give.unknown-player", "name", typed.get()));
                return;
            }
            // The name the platform knows, else the one typed.
            PlayerId id = to.get();
            // Prefers the online player's current name, then a name seen before, and only then
            // what was typed.
            toName = Optional.of(platform.players().find(id).map(PlayerRef::name)
                    .or(() -> platform.players().knownName(id))
                    .orElse(typed.get()));
        }
        // The result is handled on the server thread. The exceptionally stage is chained after the
        // reply stage, so it receives both a failed give and a failure thrown while replying.
        services.dragon().giveAgain(season, to, toName, actor(source)).thenAcceptAsync(result -> {
            switch (result) {
                // A Refused result carries its own message key suffix, so each refusal reason has
                // its own dragon.give message.
                case Dragon.GiveResult.Refused r ->
                        source.reply(messages.get("dragon.give." + r.key(), "season", number));
                // "inHand" picks between the given wording and the returned wording. The slayer's
                // name is passed in both cases.
                case Dragon.GiveResult.Given g -> source.reply(messages.get(
                        g.inHand() ? "dragon.give.given" : "dragon.give.returned",
                        "name", g.name(), "season", number, "slayer", g.slayer()));
            }
        }, serverThread()).exceptionallyAsync(failure -> {
            // The throwable is turned to text with String.valueOf, so the sender sees its class
            // and message. Returning null ends the chain with no value.
            source.reply(messages.get("dragon.give.failed", "error", String.valueOf(failure)));
            return null;
        }, serverThread());
    }

    /**
     * Records a first for a past season, replacing any earlier one with the same key, and
     * refreshes the museum.
     */
    void firstAdd(CommandSource source, Arguments arguments) {
        Messages messages = messages();
        Optional<SeasonState> current = seasons.state();
        int season = arguments.integer("season");
        String key = arguments.string("key");
        if (current.isEmpty()) {
            source.reply(messages.get("season.none"));
            return;
        }
        // Only seasons already past the current one can be changed. With season 5 current, adding
        // to season 5 or 6 is refused, while 4 goes through.
        if (season >= current.get().season()) {
            source.reply(messages.get("firsts.past-only", "season", Integer.toString(current.get().season())));
            return;
        }
        // The key is checked against PAST_FIRSTS even though suggestions offer only those words,
        // because a typed key is not limited to the suggestions.
        if (!PAST_FIRSTS.contains(key)) {
            source.reply(messages.get("firsts.bad-key", "keys", String.join(", ", PAST_FIRSTS)));
            return;
        }
        String typed = arguments.string("player");
        Optional<PlayerId> player = playerNamed(typed);
        if (player.isEmpty()) {
            source.reply(messages.get("firsts.unknown-player", "name", typed));
            return;
        }
        // The default is the moment the command runs. A blank time argument, spaces only, also
        // keeps this default.
        Instant at = clock.instant();
        Optional<String> time = arguments.optionalString("time").map(String::strip);
        if (time.isPresent() && !time.get().isEmpty()) {
            try {
                // parseWhen throws DateTimeException for a bad ten-character date and
                // IllegalArgumentException from ZonedTimes. Both are caught and end the command
                // with a bad-time line.
                at = parseWhen(time.get());
            } catch (DateTimeException | IllegalArgumentException e) {
                source.reply(messages.get("firsts.bad-time", "time", time.get()));
                return;
            }
        }
        // The name the platform knows, else the one typed.
        String name = platform.players().find(player.get()).map(PlayerRef::name)
                .or(() -> platform.players().knownName(player.get()))
                .orElse(typed);
        // The remove comes before the add, so afterwards the season holds this key once, with the
        // new player and time.
        seasons.removeFirst(season, key);
        seasons.addFirst(new SeasonFirst(season, key, "", player.get(), name, at));
        // The audit detail joins the key and the resolved name, for example "dragon" followed by
        // the player's name.
        services.audit().record(actor(source), "first-add", "season-" + season, "ok", key + " " + name);
        LOG.info("Season {}'s first {} recorded as {} by {}",
                season, key, name, actor(source));
        // A second SeasonFirst with the same fields is built only to describe it, as plain text,
        // in the reply.
        String what = Messages.plain(FirstsTracker.what(messages,
                new SeasonFirst(season, key, "", player.get(), name, at)));
        // The museum is refreshed only after the change is saved. A refresh run before the save
        // would not see the new first.
        source.reply(messages.get("firsts.added", "season", Integer.toString(season),
                "name", name, "what", what));
        // The museum is refreshed once the change is saved.
        seasons.afterSave(() -> services.museum().seasonEnded(season));
    }

    /** Removes a first from a past season's record and refreshes the museum. */
    void firstRemove(CommandSource source, Arguments arguments) {
        Messages messages = messages();
        Optional<SeasonState> current = seasons.state();
        int season = arguments.integer("season");
        String key = arguments.string("key");
        if (current.isEmpty()) {
            source.reply(messages.get("season.none"));
            return;
        }
        // The same past-only rule as firstAdd, checked before looking for the key.
        if (season >= current.get().season()) {
            source.reply(messages.get("firsts.past-only", "season", Integer.toString(current.get().season())));
            return;
        }
        // Any recorded key can be removed, even one outside PAST_FIRSTS, because the check is
        // against the season's own firsts.
        if (current.get().firsts(season).stream().noneMatch(f -> f.key().equals(key))) {
            source.reply(messages.get("firsts.no-first", "season", Integer.toString(season), "key", key));
            return;
        }
        // Removing, auditing, replying and the deferred museum refresh follow the same order as in
        // firstAdd.
        seasons.removeFirst(season, key);
        services.audit().record(actor(source), "first-remove", "season-" + season, "ok", key);
        source.reply(messages.get("firsts.removed", "season", Integer.toString(season), "key", key));
        seasons.afterSave(() -> services.museum().seasonEnded(season));
    }

    /** Resolves what an operator typed to a player id — by UUID, or by name, online or seen before. */
    private Optional<PlayerId> playerNamed(String typed) {
        // A string that parses as a UUID is always taken as an id, even when a player uses that
        // text as a name. It is never looked up by name.
        try {
            // UUID.fromString throws IllegalArgumentException for anything else, and that
            // exception is what sends the text to the name lookups.
            return Optional.of(new PlayerId(UUID.fromString(typed)));
        } catch (IllegalArgumentException notUuid) {
            // Online players first, then names seen before.
            return platform.players().findByName(typed).map(PlayerRef::id)
                    .or(() -> platform.players().knownByName(typed));
        }
    }

    /** A date typed on its own takes midnight in the server's zone; any other ZonedTimes form as typed. */
    private static Instant parseWhen(String text) {
        // Only a ten-character text is read as a bare ISO date. "abcdefghij" also has ten
        // characters, so it reaches LocalDate.parse and fails there with a DateTimeException.
        if (text.length() == 10) {
            // The start of that day in the server's zone, turned into an instant.
            return LocalDate.parse(text).atStartOfDay(ZoneId.systemDefault()).toInstant();
        }
        // Any other length goes to ZonedTimes, which also parses the time for scheduleEnd.
        return ZonedTimes.parse(text).toInstant();
    }

    /**
     * One line naming a gallery the config leaves out, with its problem.
     */
    static Message galleryLeftOut(Messages messages, String gallery, ConfigProblem problem) {
        // The problem text is described in the same Messages as the line that holds it, so both
        // are in one language.
        return messages.get("status.gallery-left-out", "gallery", gallery,
                "problem", problem.describe(messages));
    }

    /**
     * One line for a Hall of Fame problem the config leaves out.
     */
    static Message hallLeftOut(Messages messages, ConfigProblem problem) {
        // Built like galleryLeftOut but without a gallery name; status sends one such line for
        // each problem.
        return messages.get("status.hall-left-out",
                "problem", problem.describe(messages));
    }

    /** One line for a marker setting the config leaves out. */
    static Message markersLeftOut(Messages messages, ConfigProblem problem) {
        // One line per marker problem, in the order the config lists them.
        return messages.get("status.markers-left-out",
                "problem", problem.describe(messages));
    }

    // ---------------------------------------------------------------- the Hall of Fame

    /**
     * {@code /season decorate open}. Opening a hall that is already open is refused, with an offer
     * to deal.
     */
    void decorateOpen(CommandSource source, Arguments arguments) {
        // The switch covers every OpenResult variant, so a new variant will not compile until it
        // is handled here.
        switch (services.hall().open()) {
            // A single owner takes a wording without a count; any other number, zero included,
            // takes the counted wording.
            case HallService.OpenResult.Opened o -> source.reply(o.owners() == 1
                    ? messages().get("decorate.opened-one", "season", season())
                    : messages().get("decorate.opened", "season", season(),
                            "count", Integer.toString(o.owners())));
            // Opening in ranked mode names what the ranking uses.
            case HallService.OpenResult.Ranking r -> source.reply(
                    messages().get("decorate.opened-ranking", "season", season(), "by", r.by()));
            case HallService.OpenResult.Dealing d -> source.reply(
                    messages().get("decorate.opened-dealing", "season", season()));
            // A refusal carries its own message key, and that key is replied with the season
            // number.
            case HallService.OpenResult.Refused refused -> {
                source.reply(messages().get(refused.messageKey(), "season", season()));
                // Only the "already open" refusal leads to a deal offer; every other refusal ends
                // with its own line.
                if (refused.messageKey().equals("decorate.already-open")) {
                    offerDeal(source);
                }
            }
        }
    }

    /**
     * Offers a deal when the hall is open, players are waiting and no deal is running.
     */
    private void offerDeal(CommandSource source) {
        // The offer is made only when a status exists, the hall is open, someone is waiting and no
        // deal is running. An unknown opening time is shown as "?".
        services.dealer().status()
                .filter(s -> s.open() && !s.waiting().isEmpty() && !s.dealing())
                .ifPresent(s -> source.reply(messages().get("decorate.deal-offer",
                        "since", s.openedAt()
                                .map(at -> HumanTime.time(at.atZone(ZoneId.systemDefault())))
                                .orElse("?"),
                        "count", Integer.toString(s.waiting().size()))));
    }

    /** {@code /season decorate status}. */
    void decorateStatus(CommandSource source, Arguments arguments) {
        // The dealer's status is the only source for this report, apart from the problems and the
        // config's final-start setting.
        Messages messages = messages();
        Optional<Dealer.Status> found = services.dealer().status();
        // No status means there is no season to decorate, and the general refusal line is sent.
        if (found.isEmpty()) {
            source.reply(messages.get("decorate.refused", "season", season()));
            return;
        }
        Dealer.Status s = found.get();
        // The season number comes from the dealer's status, not from the state, so the header
        // matches the status it reports.
        String season = Integer.toString(s.season());
        source.reply(messages.get("decorate.status.header", "season", season));
        if (s.open()) {
            source.reply(messages.get("decorate.status.open", "since", s.openedAt()
                    .map(at -> HumanTime.time(at.atZone(ZoneId.systemDefault())))
                    .orElse("?")));
        } else {
            // How the hall opens is turned into a message key suffix with dashed, so each opening
            // mode needs a decorate.opens message.
            source.reply(messages.get("decorate.status.shut",
                    "how", messages.text("decorate.opens." + dashed(s.opens().name()))));
        }
        String assignment = dashed(s.assignment().name());
        // Ranked assignment uses its own line, which shows what players are ranked by. The "by"
        // value is passed to both keys.
        source.reply(messages.get(s.assignment() == SeasonsConfig.CellAssignment.RANKED
                        ? "decorate.status.cells-ranked" : "decorate.status.cells",
                "assignment", assignment, "by", s.rankBy(),
                "owned", Integer.toString(s.owned()), "free", Integer.toString(s.free())));
        // The lay-out, too-small, dealing and dealt lines each appear only when they apply, so a
        // plain open hall shows just the header, open or shut, and cells lines.
        if (s.toLayOut() > 0) {
            source.reply(messages.get("decorate.status.lay-out",
                    "count", Integer.toString(s.toLayOut())));
        }
        if (s.tooSmall() > 0) {
            source.reply(messages.get("decorate.status.too-small",
                    "count", Integer.toString(s.tooSmall())));
        }
        if (s.dealing()) {
            source.reply(messages.get("decorate.status.dealing"));
        }
        if (s.dealtByItself() > 0) {
            source.reply(messages.get("decorate.status.dealt",
                    "count", Integer.toString(s.dealtByItself())));
        }
        // Whether the final build has begun, or when it will.
        if (s.finalStarted()) {
            // A started final build rules out every other final-build line.
            source.reply(messages.get("decorate.status.final-started"));
        } else if (s.finalAt().isPresent()) {
            // The time left until the final build, shown roughly next to the exact time.
            Duration left = Duration.between(clock.instant(), s.finalAt().get());
            source.reply(messages.get("decorate.status.final-at",
                    "time", HumanTime.time(s.finalAt().get().atZone(ZoneId.systemDefault())),
                    "left", HumanTime.roughly(messages, left)));
        // No date yet: said when players are late or the final starts before the end.
        } else if (!s.late().isEmpty()
                || config.get().config().decorating().finalStarts() == SeasonsConfig.FinalStarts.BEFORE_END) {
            // With no date, the unplanned line is said only when some players are late, or when
            // the config starts the final build before the end.
            source.reply(messages.get("decorate.status.final-unplanned"));
        }
        // Late players are listed by name, joined by commas.
        if (!s.late().isEmpty()) {
            source.reply(messages.get("decorate.status.late",
                    "count", Integer.toString(s.late().size()), "names", String.join(", ", s.late())));
        }
        if (s.waiting().isEmpty()) {
            source.reply(messages.get("decorate.status.all-placed"));
        } else {
            // Waiting players get a different wording when the hall is shut, because they cannot
            // place anything yet.
            source.reply(messages.get(s.open() ? "decorate.status.waiting" : "decorate.status.waiting-shut",
                    "count", Integer.toString(s.waiting().size()), "names", String.join(", ", s.waiting())));
        }
        // Dealing problems, except the layout note the counts above already cover.
        for (Map.Entry<String, List<String>> problem : services.dealer().problems()) {
            // "will-lay-out" is skipped because the lay-out count above already says it. Status
            // skips "short" instead.
            if (!problem.getKey().equals("will-lay-out")) {
                source.reply(messages.get("decorate.problem." + problem.getKey(),
                        problem.getValue().toArray(String[]::new)));
            }
        }
    }

    /** An enum constant's name in lower case, with dashes for underscores. */
    private static String dashed(String constant) {
        // Locale.ROOT keeps the lowercasing the same on every server locale. For example,
        // BEFORE_END becomes "before-end".
        return constant.toLowerCase(Locale.ROOT).replace('_', '-');
    }

    /**
     * The decorating commands' flags, read one way everywhere: a word the command does not know
     * is named, and nothing runs.
     */
    private Optional<Flags.Parsed.Ok> decorateFlags(
            CommandSource source, Arguments arguments, Set<String> known) {
        // An absent options argument is passed through as empty, and its parse is anything but
        // Unknown, so a bare command runs with no flags.
        Flags.Parsed parsed = Flags.parse(arguments.optionalString("options"), known);
        // The first word not in "known" is named back to the sender, and the caller returns
        // without running anything.
        if (parsed instanceof Flags.Parsed.Unknown unknown) {
            source.reply(messages().get("decorate.unknown-flag", "flag", unknown.word()));
            return Optional.empty();
        }
        // Any result other than Unknown is taken as Ok.
        return Optional.of((Flags.Parsed.Ok) parsed);
    }

    /** {@code /season decorate deal [--dry-run] [--late]}. */
    void decorateDeal(CommandSource source, Arguments arguments) {
        // Deal accepts --dry-run and --late; any other word stops it in decorateFlags.
        var flags = decorateFlags(source, arguments, Set.of(DRY_RUN, LATE));
        if (flags.isEmpty()) {
            return;
        }
        boolean dryRun = flags.get().has(DRY_RUN);
        // --late is passed straight to the dealer; this method does not check whether anyone is
        // late.
        boolean late = flags.get().has(LATE);
        // Said before the deal starts, when the cells still have to be laid out.
        if (!dryRun && services.dealer().needsPreparing(
                seasons.state().map(SeasonState::season).orElse(0))) {
            // Said only for a live deal, and only when the dealer reports that the current
            // season's cells need preparing. With no state, season 0 is asked about.
            source.reply(messages().get("decorate.deal.laying-out"));
        }
        // The reply is given on the server thread.
        services.dealer().deal(actor(source), dryRun, late).thenAcceptAsync(
                outcome -> replyDeal(source, outcome), serverThread()).exceptionally(this::dealFailed);
    }

    /** {@code /season decorate final [--dry-run]}. */
    void decorateFinal(CommandSource source, Arguments arguments) {
        // Final accepts only --dry-run, so "--late" here is reported as unknown.
        var flags = decorateFlags(source, arguments, Set.of(DRY_RUN));
        if (flags.isEmpty()) {
            return;
        }
        // The dry-run choice is passed on, and every outcome is answered through replyDeal on the
        // server thread.
        services.dealer().startFinal(actor(source), flags.get().has(DRY_RUN))
                .thenAcceptAsync(outcome -> replyDeal(source, outcome), serverThread())
                .exceptionally(this::dealFailed);
    }

    /** {@code /season decorate undeal [--dry-run] [--all]}. */
    void decorateUndeal(CommandSource source, Arguments arguments) {
        // Undeal takes --all as well as --dry-run.
        var flags = decorateFlags(source, arguments, Set.of(DRY_RUN, ALL));
        if (flags.isEmpty()) {
            return;
        }
        // The arguments go to undeal in the order all, then dry run, which is the reverse of the
        // other deal calls.
        services.dealer().undeal(actor(source), flags.get().has(ALL), flags.get().has(DRY_RUN))
                .thenAcceptAsync(outcome -> replyDeal(source, outcome), serverThread())
                .exceptionally(this::dealFailed);
    }

    /** {@code /season decorate redeal [--dry-run]}. */
    void decorateRedeal(CommandSource source, Arguments arguments) {
        var flags = decorateFlags(source, arguments, Set.of(DRY_RUN));
        if (flags.isEmpty()) {
            return;
        }
        // Redeal can give several outcomes, and each one is replied in order.
        boolean dryRun = flags.get().has(DRY_RUN);
        services.dealer().redeal(actor(source), dryRun)
                .thenAcceptAsync(outcomes -> {
                    // Each outcome gets the same lines a single deal would.
                    outcomes.forEach(outcome -> replyDeal(source, outcome));
                    // A dry run that was not refused is followed by what to do next.
                    if (dryRun && !(outcomes.getFirst() instanceof Dealer.Outcome.Refused)) {
                        // Whether the dry run was refused is judged from the first outcome only.
                        source.reply(messages().get("decorate.redeal.then"));
                    }
                }, serverThread()).exceptionally(this::dealFailed);
    }

    /**
     * Runs a continuation on the server thread, so replies are never given from a pool thread.
     */
    private Executor serverThread() {
        // The method reference turns runGlobal into Executor.execute, so the async stages given
        // this executor run their actions through the platform scheduler.
        return platform.scheduler()::runGlobal;
    }

    /** Logs a deal, final, undeal or redeal that failed. */
    private Void dealFailed(Throwable failure) {
        LOG.error("/season decorate failed", failure);
        return null;
    }

    /**
     * Answers one dealer outcome. It is called from the deal, final, undeal and redeal callbacks
     * on the server thread.
     */
    private void replyDeal(CommandSource source, Dealer.Outcome outcome) {
        Messages messages = messages();
        switch (outcome) {
            // Refused and Said both carry a key suffix under "decorate.", and both are filled with
            // the current season.
            case Dealer.Outcome.Refused refused ->
                    source.reply(messages.get("decorate." + refused.key(), "season", season()));
            case Dealer.Outcome.Said said ->
                    source.reply(messages.get("decorate." + said.key(), "season", season()));
            // A deal result holds pairs of player and cell, and each pair gets one line.
            case Dealer.Outcome.Dealt dealt -> {
                // A deal that placed nobody says so.
                if (dealt.cells().isEmpty()) {
                    // Returning here also skips the random-assignment note, because an empty dry
                    // run has nothing to compare.
                    source.reply(messages.get("decorate.deal.none"));
                    return;
                }
                // The count is the number of cells placed, or that would be placed on a dry run.
                source.reply(messages.get(dealt.dryRun()
                        ? "decorate.deal.would" : "decorate.deal.done",
                        "count", Integer.toString(dealt.cells().size())));
                // Names come from the hall, and cells are shown by their key.
                for (Map.Entry<PlayerId, HallService.CellRef> each : dealt.cells()) {
                    source.reply(messages.get("decorate.deal.line",
                            "name", services.hall().nameOf(each.getKey()),
                            "cell", each.getValue().key()));
                }
                // With random assignment, a dry run is not what the real deal will give.
                if (dealt.dryRun() && services.hall().assignment(seasons.state()
                        .map(SeasonState::season).orElse(0)) == SeasonsConfig.CellAssignment.RANDOM) {
                    // Said only after a dry run under random assignment, where the real deal can
                    // place players differently.
                    source.reply(messages.get("decorate.deal.random"));
                }
            }
            // Undeal lists the cells taken back and then the cells kept. Each kept cell carries a
            // reason word that becomes a "decorate.kept." key.
            case Dealer.Outcome.TakenBack back -> {
                source.reply(messages.get(back.dryRun() ? "decorate.undeal.would" : "decorate.undeal.done",
                        "count", Integer.toString(back.taken().size())));
                for (Dealer.Dealt d : back.taken()) {
                    source.reply(messages.get("decorate.undeal.line", "cell", d.cell(), "name",
                            services.hall().nameOf(d.player())));
                }
                // Kept cells are reported for real runs and dry runs alike.
                back.kept().forEach((cell, why) -> source.reply(messages.get("decorate.undeal.kept",
                        "cell", cell, "why", messages.text("decorate.kept." + why))));
            }
        }
    }

    /** {@code /season decorate close}. */
    void decorateClose(CommandSource source, Arguments arguments) {
        // close() returns true only when it closed the hall, and false picks the not-open line.
        source.reply(messages().get(
                services.hall().close() ? "decorate.closed" : "decorate.not-open",
                "season", season()));
    }

    /** Records the given season as the one in progress. */
    void init(CommandSource source, Arguments arguments) {
        // Bounded to at least 1 by the command tree; any other check is left to the season
        // service.
        int season = arguments.integer("season");
        Transition transition = seasons.init(season);
        // A refusal is answered through refuse. Any other transition gets the init.done line with
        // the season read after the change.
        reply(source, transition, "init.done");
        // The log line, the help and marking online players as playing all follow only a Changed
        // transition, not every transition that was not refused.
        if (transition instanceof Transition.Changed) {
            // The season argument is logged along with the sender, or the console.
            LOG.info("Season {} recorded as the season in progress by {}", season, actor(source));
            help.after(source, "season.init");
            // Players online now are marked as playing.
            services.login().ifPresent(login -> login.markPlaying(platform.players().online()));
        }
    }

    /**
     * Records when the running season is planned to end.
     */
    void scheduleEnd(CommandSource source, Arguments arguments) {
        Messages messages = messages();
        ZonedDateTime at;
        try {
            // ZonedTimes.parse signals bad text with IllegalArgumentException. The exception
            // message, or "null" when it has none, goes into the reply.
            at = ZonedTimes.parse(arguments.string("time"));
        } catch (IllegalArgumentException e) {
            source.reply(messages.get("schedule.invalid-time", "error", String.valueOf(e.getMessage())));
            return;
        }
        // A time equal to now counts as past as well, because only a strictly later instant is
        // accepted.
        if (!at.toInstant().isAfter(clock.instant())) {
            source.reply(messages.get("schedule.past"));
            return;
        }
        // The service can still refuse, for example when there is no season. Neither a refusal nor
        // anything before this point is audited.
        Transition transition = seasons.scheduleEnd(at);
        if (transition instanceof Transition.Refused refused) {
            refuse(source, refused);
            return;
        }
        services.audit()
                .record(actor(source), "schedule-set", "season-" + season(), "ok", at.toString());
        // The wording depends on whether the config ends the season by itself at the planned time.
        String key = config.get()
                        .config()
                        .schedule()
                        .autoEnd()
                ? "schedule.done-auto"
                : "schedule.done";
        // The time is given in the zone it was typed in and also in UTC.
        source.reply(messages.get(key,
                "season", season(),
                "time", HumanTime.time(at),
                "utc", HumanTime.time(at, ZoneOffset.UTC)));
        // An end less than seven days away adds a warning. Three days ahead warns; exactly seven
        // days does not.
        if (Duration.between(clock.instant(), at.toInstant()).compareTo(Duration.ofDays(7)) < 0) {
            source.reply(messages.get("schedule.soon"));
        }
    }

    /** Shows the planned end of the running season, if one is set. */
    void scheduleShow(CommandSource source, Arguments arguments) {
        Optional<SeasonState> state = seasons.state();
        if (state.isEmpty()) {
            source.reply(messages().get("season.none"));
            return;
        }
        // Uses the "status" keys, so this command shows the same planned-end line as status.
        plannedEnd(source, "status", state.get());
    }

    /** Clears the running season's planned end. */
    void scheduleClear(CommandSource source, Arguments arguments) {
        // The audit entry and the cleared line follow only a transition that was not refused.
        Transition transition = seasons.clearPlannedEnd();
        if (transition instanceof Transition.Refused refused) {
            refuse(source, refused);
            return;
        }
        services.audit().record(actor(source), "schedule-clear", "season-" + season(), "ok", "");
        source.reply(messages().get("schedule.cleared", "season", season()));
    }

    /**
     * Lists players and their standing in one season — played, archived or pending, and their
     * cell — optionally only those online, archived or pending.
     */
    void players(CommandSource source, Arguments arguments) {
        Messages messages = messages();
        Optional<SeasonState> state = seasons.state();
        if (state.isEmpty()) {
            source.reply(messages.get("season.none"));
            return;
        }
        // With no season argument, the current season is used.
        int season = arguments.values().containsKey("season")
                ? arguments.integer("season")
                : state.get().season();
        Optional<String> which = arguments.optionalString("which");
        // The filter is checked again here, because a word argument accepts any word, not just the
        // suggested ones.
        if (which.isPresent()
                && !java.util.List.of("online", "archived", "pending").contains(which.get())) {
            source.reply(messages.get("players.which"));
            return;
        }
        // Ids are collected first, so each record's online check is a set lookup.
        Set<PlayerId> online = new HashSet<>();
        platform.players().online().forEach(p -> online.add(p.id()));
        // Records are sorted by last known name using String order, which is case-sensitive, so
        // capitalised names come before lower-case ones.
        List<PlayerRecord> records = services.players().all().stream()
                .sorted(Comparator.comparing(PlayerRecord::lastName))
                .toList();
        int shown = 0;
        for (PlayerRecord record : records) {
            boolean played = record.seasons().containsKey(season);
            // Archived means archived through this season or later. A record archived through 3
            // counts as archived for season 2 even if it never played season 2.
            boolean archived = record.archivedThrough() >= season;
            // An absent filter becomes "" and takes the default, so every record is shown.
            boolean keep = switch (which.orElse("")) {
                case "online" -> online.contains(record.id());
                case "archived" -> archived;
                // Pending is a player who played the season but has not been archived through it
                // yet.
                case "pending" -> played && !archived;
                default -> true;
            };
            if (!keep) {
                continue;
            }
            shown++;
            // Seasons played are listed in ascending numeric order. A player with one season gets
            // the singular wording.
            String playedText = record.seasons().isEmpty()
                    ? messages.text("players.none-played")
                    : messages.text(
                            record.seasons().size() == 1 ? "players.played-one" : "players.played",
                            "seasons", String.join(", ",
                                    record.seasons().keySet().stream()
                                            .sorted()
                                            .map(String::valueOf)
                                            .toList()));
            // Archived is checked before played, so a player who played and was archived shows
            // only as archived.
            String status = archived
                    ? messages.text("players.archived", "season", Integer.toString(season))
                    : played
                            ? messages.text("players.pending")
                            : messages.text("players.not-played", "season", Integer.toString(season));
            // A cell is looked up for the chosen season, not always the current one.
            String cell = services.hall().cellOf(record.id(), season)
                    .map(ref -> messages.text("players.cell", "cell", ref.key()))
                    .orElseGet(() -> messages.text("players.no-cell"));
            source.reply(messages.get("players.line",
                    "name", record.lastName(), "played", playedText, "status", status, "cell", cell));
        }
        // The none line means nothing matched the filter, not that the store is empty.
        if (shown == 0) {
            source.reply(messages.get("players.none"));
        }
    }

    /**
     * Lists every season known from the season files, the recorded state or the galleries, with
     * its phase, spawn, galleries and archived player count.
     */
    void list(CommandSource source, Arguments arguments) {
        Messages messages = messages();
        // A TreeSet removes duplicates and lists seasons in ascending order. Seasons come from the
        // season files, the state and the galleries together.
        TreeSet<Integer> numbers = new TreeSet<>(config.get().seasons().keySet());
        seasons.state().ifPresent(s -> numbers.add(s.season()));
        config.get().allGalleries().forEach(g -> numbers.add(g.season()));
        if (numbers.isEmpty()) {
            source.reply(messages.get("season.none"));
            return;
        }
        for (int number : numbers) {
            // Only the recorded season has a phase, and the others get an empty record text.
            String record = seasons.state()
                    .filter(s -> s.season() == number)
                    .map(s -> messages.text("seasons.on-record", "phase", phase(messages, s.phase())))
                    .orElse("");
            // A season with no file, or a file without a spawn, shows the no-spawn text.
            String spawn = config.get().season(number)
                    .flatMap(SeasonFile::spawn)
                    .map(at -> messages.text("seasons.spawn",
                            "at", at.blockX() + ", " + at.blockY() + ", " + at.blockZ()))
                    .orElseGet(() -> messages.text("seasons.no-spawn"));
            List<String> galleries = config.get().allGalleries().stream()
                    .filter(g -> g.season() == number)
                    .map(g -> g.id())
                    .toList();
            String galleryText = galleries.isEmpty()
                    ? messages.text("seasons.no-galleries")
                    : messages.text("seasons.galleries", "galleries", String.join(", ", galleries));
            // Counts players who played this season and are archived through it. Archiving alone
            // is not enough.
            long archived = services.players().all().stream()
                    .filter(r -> r.archivedThrough() >= number && r.seasons().containsKey(number))
                    .count();
            source.reply(messages.get("seasons.line",
                    "season", Integer.toString(number),
                    "record", record,
                    "spawn", spawn,
                    "galleries", galleryText,
                    "archived", Long.toString(archived)));
        }
    }

    /**
     * With a dry run, nothing changes. Without one, the end is applied and logged, and help
     * follows.
     */
    void end(CommandSource source, Arguments arguments) {
        Messages messages = messages();
        // A mistyped flag never runs the live form: name what was not understood and run nothing.
        Flags.Parsed parsed = Flags.parse(arguments.optionalString("options"), Set.of(DRY_RUN, NOW));
        // A mistyped flag such as "--nwo" is named back and nothing ends.
        if (parsed instanceof Flags.Parsed.Unknown unknown) {
            source.reply(messages.get("end.unknown-flag", "flag", unknown.word()));
            return;
        }
        Flags.Parsed.Ok flags = (Flags.Parsed.Ok) parsed;
        boolean now = flags.has(NOW);
        // A dry run returns before anything is counted or changed. --now is still passed on, so
        // the rehearsal matches the chosen form.
        if (flags.has(DRY_RUN)) {
            dryRun(source, now);
            return;
        }
        // Counted before the season ends.
        int online = platform.players().online().size();
        // The count was taken before this call, so the reply gives how many were online when the
        // end began.
        Transition transition = seasons.end(now);
        if (transition instanceof Transition.Refused refused) {
            refuse(source, refused);
            return;
        }
        // Only the immediate end replies here. A countdown is only logged, and the sender gets no
        // reply from this method beyond help.after.
        if (now) {
            source.reply(messages.get("end.now",
                    "season", season(), "count", Integer.toString(online)));
            // season() is read after the end was applied, so it names the season as the state
            // records it now. A count of one gets "player" in the log.
            LOG.info("Season {} ending now, started by {}: archiving {} online {}",
                    season(), actor(source), online, online == 1 ? "player" : "players");
        } else {
            // The countdown length is read from the live config at the time of logging.
            LOG.info("Season {} end countdown started by {}: it ends in {}",
                    season(), actor(source), HumanTime.duration(messages,
                            config.get().config().schedule().endCountdown()));
        }
        // Runs only after a transition that was not refused, because a refusal has already
        // returned.
        help.after(source, "season.end");
    }

    void launch(CommandSource source, Arguments arguments) {
        // Launch accepts only --dry-run.
        Flags.Parsed parsed = Flags.parse(arguments.optionalString("options"), Set.of(DRY_RUN));
        if (parsed instanceof Flags.Parsed.Unknown unknown) {
            source.reply(messages().get("launch.unknown-flag", "flag", unknown.word()));
            return;
        }
        if (((Flags.Parsed.Ok) parsed).has(DRY_RUN)) {
            launchDryRun(source);
            return;
        }
        // A launch that goes through gets no reply from this method; only a refusal is answered.
        if (seasons.launch() instanceof Transition.Refused refused) {
            refuse(source, refused);
        }
    }

    /** Archives one online player, by name. */
    void archive(CommandSource source, Arguments arguments) {
        // The name is passed as typed; archiveNow looks it up among online players only.
        archiveNow(source, arguments.string("player"));
    }

    /**
     * Archives one named online player when their login plan calls for it. {@code /season archive}
     * calls it directly; {@code /season reprocess --restart} calls it once the seasons are put back.
     */
    private void archiveNow(CommandSource source, String name) {
        Messages messages = messages();
        // Without a login service or a recorded season there is no plan to follow, and the sender
        // gets the unavailable line.
        if (services.login().isEmpty() || seasons.state().isEmpty()) {
            source.reply(messages.get("archive.unavailable"));
            return;
        }
        // Only online players are found. Someone who is offline is told so, even if they are known
        // from before.
        Optional<PlayerRef> player = platform.players().findByName(name);
        if (player.isEmpty()) {
            source.reply(messages.get("archive.offline", "name", name));
            return;
        }
        PlayerRef online = player.get();
        // The same decision a login would make. Anything but an Archive plan means there is
        // nothing to archive now.
        LoginPlan.Plan plan = LoginPlan.decide(services.players().find(online.id()), true,
                seasons.state().get(), services.roster().returning(online.id()));
        if (!(plan instanceof LoginPlan.Plan.Archive target)) {
            source.reply(messages.get("archive.nothing", "name", online.name()));
            return;
        }
        // The target season is turned to text before the async call, so the callback does not need
        // the plan.
        String season = Integer.toString(target.season());
        services.login().get().archiveAndMove(online.id(), target)
                .whenComplete((outcome, failure) -> platform.scheduler().runGlobal(() -> {
                    // Messages are fetched again inside the callback, so a reload that finished
                    // during archiving supplies the wording.
                    Messages now = messages();
                    // A thrown failure is reported with its message, or "null" when it has none.
                    if (failure != null) {
                        source.reply(now.get("archive.failed",
                                "name", online.name(), "season", season,
                                "reason", String.valueOf(failure.getMessage())));
                        return;
                    }
                    // The switch covers every Archiver outcome. AlreadyArchived gets the same line
                    // as having nothing to archive.
                    source.reply(switch (outcome) {
                        case Archiver.Outcome.Archived a -> now.get("archive.archived",
                                "name", online.name(), "season", season);
                        case Archiver.Outcome.AlreadyArchived a -> now.get("archive.nothing",
                                "name", online.name());
                        case Archiver.Outcome.Offline o -> now.get("archive.offline",
                                "name", online.name());
                        case Archiver.Outcome.Busy b -> now.get("archive.busy", "name", online.name());
                        case Archiver.Outcome.Failed f -> now.get("archive.failed",
                                "name", online.name(), "season", season, "reason", f.reason());
                    });
                }));
    }

    /**
     * Restores one archived season to a named online player; {@code --force} is passed on to the
     * unarchiver.
     */
    void unarchive(CommandSource source, Arguments arguments) {
        Messages messages = messages();
        String name = arguments.string("player");
        int season = arguments.integer("season");
        // Flags are checked before the unarchiver, so a bad flag is named even when unarchiving is
        // unavailable.
        Flags.Parsed parsed = Flags.parse(arguments.optionalString("options"), Set.of(FORCE));
        if (parsed instanceof Flags.Parsed.Unknown unknown) {
            source.reply(messages.get("unarchive.unknown-flag", "flag", unknown.word()));
            return;
        }
        boolean force = ((Flags.Parsed.Ok) parsed).has(FORCE);
        // Without an unarchiver, nothing more is looked up.
        if (services.unarchiver().isEmpty()) {
            source.reply(messages.get("archive.unavailable"));
            return;
        }
        // The player has to be online, because items are restored to a live player.
        Optional<PlayerRef> player = platform.players().findByName(name);
        if (player.isEmpty()) {
            source.reply(messages.get("unarchive.offline", "name", name));
            return;
        }
        PlayerRef online = player.get();
        String number = Integer.toString(season);
        // The actor's name is resolved on the calling thread, before the async work starts.
        String actor = actor(source);
        // --force is passed to the unarchiver without further checks here. Whether it overrides,
        // for example, a NotEmpty inventory is up to the unarchiver.
        services.unarchiver().get().unarchive(online, season, force, actor)
                .whenComplete((outcome, failure) -> platform.scheduler().runGlobal(() -> {
            Messages now = messages();
            if (failure != null) {
                source.reply(now.get("unarchive.failed",
                        "name", online.name(), "season", number,
                        "reason", String.valueOf(failure.getMessage())));
                return;
            }
            source.reply(switch (outcome) {
                // A restore that displaced items names the file they went to, and how many there
                // were.
                case Unarchiver.Outcome.Restored r -> r.displacedFile().isEmpty()
                        ? now.get("unarchive.done", "name", online.name(), "season", number)
                        : now.get("unarchive.done-displaced",
                                "name", online.name(), "season", number,
                                "count", Integer.toString(r.displacedItems()),
                                "file", r.displacedFile().get().getFileName().toString());
                case Unarchiver.Outcome.Offline o -> now.get("unarchive.offline", "name", online.name());
                case Unarchiver.Outcome.NoArchive a -> now.get("unarchive.no-archive",
                        "name", online.name(), "season", number);
                case Unarchiver.Outcome.NotEmpty e -> now.get("unarchive.not-empty", "name", online.name());
                // Imported has its own line, separate from Restored.
                case Unarchiver.Outcome.Imported i -> now.get("unarchive.imported",
                        "name", online.name(), "season", number);
                // Busy uses the shared archive.busy line, the same as archiveNow.
                case Unarchiver.Outcome.Busy b -> now.get("archive.busy", "name", online.name());
                case Unarchiver.Outcome.Failed f -> now.get("unarchive.failed",
                        "name", online.name(), "season", number, "reason", f.reason());
            });
        }));
    }

    /**
     * Retries a named online player's open journal operations; {@code --restart} instead puts
     * their archived seasons back and archives them afresh.
     */
    void reprocess(CommandSource source, Arguments arguments) {
        Messages messages = messages();
        String name = arguments.string("player");
        // Reprocess takes only --restart.
        Flags.Parsed parsed = Flags.parse(arguments.optionalString("options"), Set.of(RESTART));
        if (parsed instanceof Flags.Parsed.Unknown unknown) {
            source.reply(messages.get("reprocess.unknown-flag", "flag", unknown.word()));
            return;
        }
        // Without journal recovery there is nothing to retry.
        if (services.recovery().isEmpty()) {
            source.reply(messages.get("archive.unavailable"));
            return;
        }
        // Online players by name first, then the player store's last names.
        Optional<PlayerId> id = platform.players().findByName(name)
                .map(PlayerRef::id)
                .or(() -> services.players().all().stream()
                        .filter(record -> record.lastName().equalsIgnoreCase(name))
                        .map(PlayerRecord::id)
                        .findFirst());
        // open() is asked again after the retry, so the number reported is what is left at that
        // point.
        JournalRecovery recovery = services.recovery().get();
        // An unknown name and a known player with no open operations both get the same "nothing"
        // reply.
        if (id.isEmpty() || recovery.open(id.get()).isEmpty()) {
            source.reply(messages.get("reprocess.nothing", "name", name));
            return;
        }
        // A player known only from the store, or offline, is told how many operations are waiting,
        // and nothing runs.
        if (platform.players().find(id.get()).isEmpty()) {
            source.reply(messages.get("reprocess.offline",
                    "name", name, "count", Integer.toString(recovery.open(id.get()).size())));
            return;
        }
        // --restart takes effect only when an archiver is present. Without one, the command goes
        // on to a plain retry.
        if (((Flags.Parsed.Ok) parsed).has(RESTART) && services.archiver().isPresent()) {
            restart(source, name, id.get());
            return;
        }
        // retry gives the number finished. The rest is handed to the server thread, like the other
        // async replies.
        recovery.retry(id.get()).whenComplete((finished, failure) -> platform.scheduler().runGlobal(() -> {
            int left = recovery.open(id.get()).size();
            // Operations still open after a retry with no exception still count as a failure.
            if (failure != null || left > 0) {
                // Both sides of the comparison are Optionals, so it matches an operation whose
                // player equals the looked-up id. With no recorded failure reason, the log is
                // named instead.
                String reason = failure != null
                        ? String.valueOf(failure.getMessage())
                        : recovery.failures().entrySet().stream()
                                .filter(e -> e.getKey().player().equals(id))
                                .map(Map.Entry::getValue)
                                .findFirst()
                                .orElse("see the server log");
                source.reply(messages().get("reprocess.failed", "name", name,
                        "count", Integer.toString(left), "reason", reason));
                return;
            }
            // "finished" is what retry reported, not a count taken here.
            source.reply(messages().get("reprocess.done", "name", name,
                    "count", Integer.toString(finished)));
        }));
    }

    /** {@code --restart}: put the named player's archived seasons back, then archive afresh. */
    private void restart(CommandSource source, String name, PlayerId player) {
        // Inside this callback, "seasons" is the restart result, which hides the SeasonService
        // field of the same name. Any service call added here needs "this.seasons".
        services.archiver().orElseThrow().restart(player)
                .whenComplete((seasons, failure) -> platform.scheduler().runGlobal(() -> {
            Messages now = messages();
            // A failure is reported with a count of 1, whatever was open.
            if (failure != null) {
                source.reply(now.get("reprocess.failed", "name", name, "count", "1",
                        "reason", String.valueOf(failure.getMessage())));
                return;
            }
            // An empty result means there was nothing to put back, and archiving is not attempted.
            if (seasons.isEmpty()) {
                source.reply(now.get("reprocess.restart-empty", "name", name));
                return;
            }
            // The audit detail prints the list of season numbers as the List's own text.
            services.audit().record(actor(source), "reprocess", name, "restarted",
                    "Season(s) " + seasons.get() + " put back; archiving afresh");
            // After this line, archiveNow runs the normal archive path, so every check there
            // applies again, including being online and having an Archive plan.
            source.reply(now.get("reprocess.restarted", "name", name,
                    "seasons", seasons.get().stream().map(String::valueOf).collect(Collectors.joining(", "))));
            // The seasons are back; archive them afresh.
            archiveNow(source, name);
        }));
    }

    void cancel(CommandSource source, Arguments arguments) {
        // Only a refusal is answered. A cancel that goes through is logged with the season and the
        // sender.
        if (seasons.cancel() instanceof Transition.Refused refused) {
            refuse(source, refused);
        } else {
            LOG.info("Season {}'s end countdown cancelled by {}", season(), actor(source));
        }
    }

    /**
     * The config file is loaded on the writer. Applying the result and answering both happen on
     * the server thread.
     */
    void reload(CommandSource source, Arguments arguments) {
        // Loaded on the writer; applied and answered on the server thread.
        writer.submit(loader::load).whenComplete((result, failure) -> platform.scheduler()
                .runGlobal(() -> {
                    // When there is a failure, result is null. The snapshot is not checked in that
                    // case, because the failure test comes first.
                    if (failure != null || result.snapshot().isEmpty()) {
                        reloadFailed(source, failure, result);
                        return;
                    }
                    // Any problems or warnings in the result are not checked before applying it; a
                    // present snapshot is enough.
                    ConfigSnapshot snapshot = result.snapshot().get();
                    // The holder is set before the season service is told, so anything the service
                    // reads through the holder already sees the new config.
                    config.set(snapshot);
                    seasons.reloaded(snapshot);
                    LOG.info("Config reloaded by {}", actor(source));
                    // Warnings go both to the log and to the sender, one line each.
                    result.warnings().forEach(warning -> LOG.warn("{}", warning));
                    source.reply(messages().get("config.reloaded"));
                    for (String warning : result.warnings()) {
                        source.reply(messages().get("config.warning", "warning", warning));
                    }
                    // Dealing problems under the new config, except the layout note.
                    for (Map.Entry<String, List<String>> problem : services.dealer().problems()) {
                        // Read after the new config is in place, so the problems reflect it. The
                        // layout note is left out, as in decorate status.
                        if (!problem.getKey().equals("will-lay-out")) {
                            source.reply(messages().get("decorate.problem." + problem.getKey(),
                                    problem.getValue().toArray(String[]::new)));
                        }
                    }
                }));
    }

    void validate(CommandSource source, Arguments arguments) {
        // Validate loads the config but never sets it, so the running config is unchanged whatever
        // the result.
        writer.submit(loader::load).whenComplete((result, failure) -> platform.scheduler().runGlobal(() -> {
            if (failure != null) {
                LOG.error("/season validate failed", failure);
            }
            // Valid means no exception and a snapshot. A loaded result without a snapshot is
            // invalid and lists its problems.
            boolean valid = failure == null && result.snapshot().isPresent();
            if (valid) {
                source.reply(messages().get("config.valid"));
            } else {
                source.reply(messages().get("config.invalid"));
                // When the load threw, there is no result, so there are no problems to list.
                if (result != null) {
                    problems(source, result.problems());
                }
            }
        }));
    }

    /**
     * Tells the sender why a reload failed, then sends the same lines to admins holding
     * seasons.admin.config, headed by who tried.
     */
    private void reloadFailed(
            CommandSource source,
            @Nullable Throwable failure,
            ConfigLoader.@Nullable Result result) {
        Messages messages = messages();
        List<Message> details = new ArrayList<>();
        // An exception takes priority over problems. When the load threw, there is no result to
        // read problems from.
        if (failure != null) {
            LOG.error("/season reload failed", failure);
            details.add(messages.get("config.reload-error", "error", String.valueOf(failure.getMessage())));
        } else if (result != null) {
            for (ConfigProblem problem : result.problems()) {
                details.add(messages.get(problem.messageKey(), problem.placeholders()));
            }
        }

        // The sender gets the headline before the detail lines.
        source.reply(messages.get("config.reload-failed"));
        details.forEach(source::reply);

        // The name falls back to the console name when there is no player, or the player can no
        // longer be found.
        String name = source.player()
                .flatMap(id -> platform.players().find(id))
                .map(PlayerRef::name)
                .orElse(messages.text("config.console-name"));
        List<Message> lines = new ArrayList<>();
        lines.add(messages.get("config.reload-failed-by", "name", name));
        lines.addAll(details);

        // The sender's id goes along with the lines.
        announcer.admins("seasons.admin.config", source.player(), lines);
    }

    private void dryRun(CommandSource source, boolean now) {
        // Nothing here changes state; every line is worked out from the live config, the state and
        // the hall.
        Messages messages = messages();
        // The same decision the live end would make, without applying it.
        Duration countdown = now
                ? Duration.ZERO
                : config.get().config().schedule().endCountdown();
        // The machine is given the current state, the End event with the chosen countdown, and
        // now. Only whether it refuses is looked at.
        Transition would = SeasonMachine.apply(
                seasons.state(), new SeasonEvent.End(countdown), clock.instant());
        // A refusal ends the rehearsal with the reason the live end would give.
        if (would instanceof Transition.Refused refused) {
            source.reply(messages.get("end.dry-run.refused",
                    "reason", messages.text(refused.messageKey(), "season", season())));
            return;
        }
        // Left-out galleries are named as a refusal, and the dry run goes on.
        if (config.get().anyGalleryLeftOut()) {
            // This is the same refusal line, but the rehearsal continues so the rest can be
            // checked.
            source.reply(messages.get("end.dry-run.refused",
                    "reason", messages.text("end.galleries-left-out", "season", season())));
        }

        // The countdown is zero for --now, and otherwise the configured length.
        source.reply(messages.get("end.dry-run.header", "season", season()));
        if (now) {
            source.reply(messages.get("end.dry-run.now"));
        } else {
            source.reply(messages.get("end.dry-run.countdown",
                    "when", HumanTime.duration(messages, countdown)));
        }

        // The players online now.
        List<String> names = platform.players().online().stream()
                .map(PlayerRef::name)
                .sorted()
                .toList();
        // Online names are sorted; with nobody online, a single no-players line is sent.
        if (names.isEmpty()) {
            source.reply(messages.get("end.dry-run.no-players"));
        } else {
            source.reply(messages.get("end.dry-run.players",
                    "count", Integer.toString(names.size()), "names", String.join(", ", names)));
        }

        // Hall checks come before the egg plinth and spawn checks.
        hallDryRun(source, messages);

        // The ended season's egg needs a plinth in the galleries.
        if (!Museum.hasEggPlinth(services.hall().galleries(),
                seasons.state().map(SeasonState::season).orElse(0))) {
            // Checked against the hall's galleries for the current season, or season 0 when there
            // is no state.
            source.reply(messages.get("end.dry-run.no-egg-plinth", "season", season()));
        }

        spawnDryRun(source, messages);
        // The last line names the current season, the same as the header.
        source.reply(messages.get("end.dry-run.next", "season", season()));
    }

    /** The hall half of the dry run: whether there are free cells for every player without one. */
    private void hallDryRun(CommandSource source, Messages messages) {
        // With no state, season 0 is counted. The counts then say nothing about a real season.
        int current = seasons.state().map(SeasonState::season).orElse(0);
        // Free counts the cells that could be dealt under the hall's current layout setting.
        int free = services.hall().dealable(current, services.hall().layoutOn()).size();
        int without = services.hall().withoutCell(current).size();
        // Dealing problems, except the shortfall said below.
        for (Map.Entry<String, List<String>> problem : services.dealer().problems()) {
            // The shortfall is left out here, because the lines below give its number.
            if (!problem.getKey().equals("short")) {
                source.reply(messages.get("decorate.problem." + problem.getKey(),
                        problem.getValue().toArray(String[]::new)));
            }
        }
        // Enough cells means free is at least the number of players without one. For example, free
        // 3 and without 5 gives the shortfall line with short 2.
        if (free >= without) {
            source.reply(messages.get("hof.dry-run.cells",
                    "free", Integer.toString(free), "season", season(), "players", Integer.toString(without)));
        } else {
            source.reply(messages.get("hof.dry-run.shortfall",
                    "free", Integer.toString(free), "season", season(), "players", Integer.toString(without),
                    "short", Integer.toString(without - free)));
        }
    }

    /** The spawn half of the dry run: whether the next season's spawn is far out, in the hall, or in a zone. */
    private void spawnDryRun(CommandSource source, Messages messages) {
        // The next season is the current one plus one, or 1 when no state is recorded.
        int next = seasons.state().map(SeasonState::season).orElse(0) + 1;
        Optional<SeasonFile> file = config.get().season(next);
        // A spawn is reported as far only when the season file says it lies beyond the
        // strongholds. The distance is measured from the origin.
        Optional<Position> far = file.flatMap(SeasonFile::spawn)
                .filter(SeasonFile::beyondStrongholds);
        if (far.isPresent()) {
            Position spawn = far.get();
            source.reply(messages.get("end.dry-run.spawn-far",
                    "next", Integer.toString(next),
                    "x", Integer.toString(spawn.blockX()),
                    "y", Integer.toString(spawn.blockY()),
                    "z", Integer.toString(spawn.blockZ()),
                    "distance", Long.toString(SeasonFile.distanceFromOrigin(spawn))));
        }
        // Checked separately from the far test, so one spawn can give both lines.
        Optional<Position> inHall = file.flatMap(SeasonFile::spawn)
                .filter(config.get()::inHall);
        if (inHall.isPresent()) {
            Position spawn = inHall.get();
            source.reply(messages.get("end.dry-run.spawn-in-hall", "next", Integer.toString(next),
                    "x", Integer.toString(spawn.blockX()),
                    "y", Integer.toString(spawn.blockY()),
                    "z", Integer.toString(spawn.blockZ())));
        }
        // A spawn inside a zone is said last. Without one, the rehearsal ends here.
        Optional<Zone> holding = file.flatMap(SeasonFile::zoneHoldingSpawn);
        if (holding.isEmpty()) {
            return;
        }
        // This relies on a file that has a zone holding its spawn also reporting that spawn;
        // otherwise orElseThrow throws.
        Position spawn = file.get().spawn().orElseThrow();
        source.reply(messages.get("end.dry-run.spawn-in-zone",
                "next", Integer.toString(next),
                "x", Integer.toString(spawn.blockX()),
                "y", Integer.toString(spawn.blockY()),
                "z", Integer.toString(spawn.blockZ()),
                "zone", holding.get().id()));
    }

    /**
     * The dress rehearsal for {@code /season launch}: would the next season start from here, and —
     * when it can — where the players would land. Writes nothing.
     */
    private void launchDryRun(CommandSource source) {
        // Nothing here launches or writes; it only reads the refusal, the config and the online
        // count.
        Messages messages = messages();
        Optional<String> refusal = seasons.launchRefusal();
        // "?" stands for the next season when nothing is recorded. That text is also inserted into
        // the refusal reason.
        String next = seasons.state()
                .map(s -> Integer.toString(s.season() + 1))
                .orElse("?");
        // A refusal ends the rehearsal with its reason, naming both seasons.
        if (refusal.isPresent()) {
            source.reply(messages.get("launch.dry-run.refused",
                    "reason", messages.text(refusal.get(), "season", season(), "next", next)));
            return;
        }
        // launchRefusal is empty, so a launchable next season is on record with a spawn.
        Position spawn = config.get().season(Integer.parseInt(next))
                .flatMap(SeasonFile::spawn)
                .orElseThrow();
        // This point is reached only when launchRefusal is empty. With no state, next would be "?"
        // and parseInt above would throw, so the line depends on launchRefusal always refusing
        // when no season is recorded.
        source.reply(messages.get("launch.dry-run.header", "season", next));
        // The count is everyone online now, all of whom would land on the next season's spawn.
        source.reply(messages.get("launch.dry-run.players",
                "count", Integer.toString(platform.players().online().size()),
                "x", Integer.toString(spawn.blockX()),
                "y", Integer.toString(spawn.blockY()),
                "z", Integer.toString(spawn.blockZ()),
                "dimension", spawn.dimension()));
        // Bound launch notes come before the help hint.
        launchNotes.get().forEach(source::reply);
        help.after(source, "season.launch.dry-run");
    }

    /** Players archived through a season the server has not finished. */
    static List<Message> recordsAhead(Messages messages, SeasonState state, PlayerStore players) {
        // The last finished season is the current one between seasons, and the one before it
        // otherwise. With season 7 active, reached is 6, so a record archived through 7 is listed.
        int reached = LoginPlan.isBetweenSeasons(state.phase())
                ? state.season()
                : state.season() - 1;
        // One line per record, in the order the store gives them.
        return players.all().stream()
                .filter(record -> record.archivedThrough() > reached)
                .map(record -> messages.get("records.ahead",
                        "name", record.lastName(),
                        "through", Integer.toString(record.archivedThrough()),
                        "season", Integer.toString(state.season())))
                .toList();
    }

    /**
     * The player lines of {@code /season status}: archive counts, pets waiting, the furthest
     * player, and failed recoveries.
     */
    private void playerStatus(
            CommandSource source, Messages messages, SeasonState state) {
        // Who has been archived through the last finished season, and who still waits.
        int finished = LoginPlan.isBetweenSeasons(state.phase()) ? state.season() : state.season() - 1;
        // There is no finished season before season 2. Counts are also held back until the season
        // was launched, or while between seasons. With season 1 active, finished is 0 and no line
        // is sent.
        if (finished >= 1 && (state.launchedAt().isPresent() || LoginPlan.isBetweenSeasons(state.phase()))) {
            // Archived counts every record archived through the finished season, whether or not it
            // played that season.
            long archived = services.players().all().stream()
                    .filter(r -> r.archivedThrough() >= finished)
                    .count();
            // Waiting counts only players who played the finished season and have not yet been
            // archived through it.
            long waiting = services.players().all().stream()
                    .filter(r -> r.archivedThrough() < finished && r.played(finished))
                    .count();
            source.reply(messages.get("status.players", "archived", Long.toString(archived),
                    "season", Integer.toString(finished), "waiting", Long.toString(waiting)));
        }

        // Pets waiting, once the season is launched and under way.
        if (state.launchedAt().isPresent() && !LoginPlan.isBetweenSeasons(state.phase())) {
            // The pets count comes from the supplier at the moment of the report.
            source.reply(messages.get("status.pets", "count",
                    Long.toString(services.petsWaiting().getAsLong())));
        }

        // The season's furthest player.
        if (!LoginPlan.isBetweenSeasons(state.phase())) {
            // The furthest player is shown only during play, for the current season.
            Optional<FurthestTracker.SeasonBest> best = services.furthest().seasonBest(state.season());
            if (best.isEmpty()) {
                source.reply(messages.get("status.no-furthest"));
            } else {
                // Only x and z are shown next to the distance.
                Position at = best.get().best().at();
                source.reply(messages.get("status.furthest",
                        "distance", Long.toString(best.get().best().distance()), "name", best.get().name(),
                        "x", Integer.toString(at.blockX()), "z", Integer.toString(at.blockZ())));
            }
        }

        // Journal operations whose recovery failed.
        services.recovery().ifPresent(recovery -> recovery.failures()
                .forEach((operation, reason) -> source.reply(
                        messages.get("status.recovery-failed",
                                "name", operation.player()
                                        .flatMap(id -> services.players().find(id))
                                        .map(PlayerRecord::lastName)
                                        .orElse("?"),
                                "season", Integer.toString(operation.season()),
                                "reason", reason))));
    }

    /** The sender's name, or the console's. */
    private String actor(CommandSource source) {
        // Used in audit entries, log lines and callbacks. A player who is no longer online, or was
        // never found, gets the console name.
        return source.player()
                .flatMap(id -> platform.players().find(id))
                .map(PlayerRef::name)
                .orElse(messages().text("config.console-name"));
    }

    /** Replies with the season's planned end, if one is set. */
    private void plannedEnd(CommandSource source, String prefix, SeasonState state) {
        // The prefix picks the key family, "status" or "info", so both commands can share one
        // method.
        Messages messages = messages();
        if (state.plannedEnd().isEmpty()) {
            source.reply(messages.get(prefix + ".no-planned-end"));
            return;
        }
        // The planned end is shown in the server's zone and in UTC, whatever zone it was typed in.
        ZonedDateTime end = state.plannedEnd().get();
        source.reply(messages.get(prefix + ".planned-end",
                "time", HumanTime.time(end, ZoneId.systemDefault()),
                "utc", HumanTime.time(end, ZoneOffset.UTC)));
    }

    /** The one-line file health, and any problem that makes the journal unusable. */
    private void journalStatus(CommandSource source, Messages messages) {
        // Without a journal, the only line is why it could not be opened.
        if (journal.isEmpty()) {
            source.reply(messages.get("status.journal-unavailable",
                    "error", journalError.orElse("not opened")));
            return;
        }
        JournalHealth health = journal.get().health();
        // Pending operations are counted by scanning every journal entry each time status runs.
        int pending = JournalRecovery.openOperations(journal.get().entries()).size();
        source.reply(messages.get("status.journal",
                "entries", Integer.toString(health.entries()),
                "sequence", Long.toString(health.lastSequence()),
                "pending", Integer.toString(pending)));
        // The damaged-lines count and the last error are added only when present.
        if (health.damagedLines() > 0) {
            source.reply(messages.get("status.journal-damaged",
                    "count", Integer.toString(health.damagedLines())));
        }
        health.lastError().ifPresent(error ->
                source.reply(messages.get("status.journal-error", "error", error)));
    }

    /**
     * Each problem's own key and placeholders make up the line. Validate uses this method;
     * reloadFailed builds the same lines itself.
     */
    private void problems(CommandSource source, List<ConfigProblem> problems) {
        Messages messages = messages();
        for (ConfigProblem problem : problems) {
            source.reply(messages.get(problem.messageKey(), problem.placeholders()));
        }
    }

    /** Reply for a command that was, or was not, accepted. */
    private void reply(CommandSource source, Transition transition, String doneKey) {
        // Shared by commands whose success is one done line naming the season.
        if (transition instanceof Transition.Refused refused) {
            refuse(source, refused);
        } else {
            source.reply(messages().get(doneKey, "season", season()));
        }
    }

    /**
     * Replies with a refusal, naming this season and the next.
     */
    private void refuse(CommandSource source, Transition.Refused refused) {
        // With no state, both the season and the next season are "?".
        String next = seasons.state()
                .map(s -> Integer.toString(s.season() + 1))
                .orElse("?");
        // Every refusal key gets both placeholders, whether it uses them or not.
        source.reply(messages().get(refused.messageKey(), "season", season(), "next", next));
    }

    /**
     * The phase line, with a decorating note when late cells wait for the final build and the
     * season is open.
     */
    private String phase(Messages messages, SeasonState current) {
        // The plain phase text comes first, and a note is added only in the one case checked
        // below.
        String said = phase(messages, current.phase());
        // The note needs three things together: late cells go to the final build, the phase is
        // active, and the stage is open. Anything else returns the plain text.
        if (config.get().config().decorating().lateCells() != SeasonsConfig.LateCells.FINAL
                || !(current.phase() instanceof Phase.Active active)
                || active.stage() != Stage.OPEN) {
            return said;
        }
        // The note says whether the final build has started or play is still free.
        return said + messages.text(current.decorating().finalStarted()
                ? "phase.final-decorating" : "phase.free-play");
    }

    /** The phase as words, without the annotations. */
    static String phase(Messages messages, Phase phase) {
        // The switch covers every Phase variant, so a new phase will not compile until it has a
        // key here.
        return messages.text(switch (phase) {
            case Phase.Active active ->
                    active.stage() == Stage.FRONTIER ? "phase.active-frontier" : "phase.active-open";
            case Phase.Countdown ignored -> "phase.ending-countdown";
            case Phase.Archiving ignored -> "phase.ending-archiving";
            case Phase.Intermission ignored -> "phase.intermission";
        });
    }

    /**
     * Read fresh on every call, so after end or init it names the season as the state records it
     * now. "?" means no state.
     */
    private String season() {
        return seasons.state().map(s -> Integer.toString(s.season())).orElse("?");
    }

    /**
     * Always the live config's messages, so a reload changes the wording for every later reply.
     */
    private Messages messages() {
        return config.get().messages();
    }

}
