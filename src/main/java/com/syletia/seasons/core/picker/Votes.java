/*
 * Runs player votes from start to close, and keeps them in a JSON file under the data folder. A
 * command or the panel opens a vote with start, players add ballots through cast, and a
 * five-second ticker warns before the deadline and closes the vote when it passes. Every change
 * builds a new immutable Vote, swaps it into the shared votes list through replace, and then saves
 * the whole list. On close the ballots are tallied, the result goes to game chat, Discord, the
 * audit log and the event sink, and END or HOMECOMING winners produce a command offered to admins.
 * The start method that loads from disk must run before anything reads or changes the list,
 * because it also starts the ticker.
 */
package com.syletia.seasons.core.picker;

import com.syletia.seasons.api.VoteView;
import com.syletia.seasons.api.event.SeasonsEvent;
import com.syletia.seasons.core.announce.Announcer;
import com.syletia.seasons.core.audit.AuditLog;
import com.syletia.seasons.core.command.ArgumentType;
import com.syletia.seasons.core.command.Arguments;
import com.syletia.seasons.core.command.CommandNode;
import com.syletia.seasons.core.command.CommandSource;
import com.syletia.seasons.core.command.Words;
import com.syletia.seasons.core.config.ConfigHolder;
import com.syletia.seasons.core.config.Durations;
import com.syletia.seasons.core.config.SeasonsConfig;
import com.syletia.seasons.core.config.ZonedTimes;
import com.syletia.seasons.core.log.SeasonsLog;
import com.syletia.seasons.core.message.Messages;
import com.syletia.seasons.core.player.PlayerRecord;
import com.syletia.seasons.core.player.PlayerStore;
import com.syletia.seasons.core.player.Roster;
import com.syletia.seasons.core.port.Platform;
import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.port.PlayerRef;
import com.syletia.seasons.core.port.ScheduledTask;
import com.syletia.seasons.core.season.HumanTime;
import com.syletia.seasons.core.season.SeasonState;
import com.syletia.seasons.core.store.AtomicFiles;
import com.syletia.seasons.core.store.SerialWriter;
import com.syletia.seasons.lib.gson.JsonArray;
import com.syletia.seasons.lib.gson.JsonElement;
import com.syletia.seasons.lib.gson.JsonObject;
import com.syletia.seasons.lib.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/** The live vote: everyone's ballot, the tally read straight off it, the close by hand or by the
 clock. The two kinds the mod knows a command for don't run it on their own; the command goes
 out to admins as an offer.
 */
public final class Votes {

    /**
     * The logger is used only when the saved file can't be read at load.
     */
    private static final Logger LOG = SeasonsLog.get();

    /** Start or close a vote. */
    public static final String PERMISSION_RUN = "seasons.vote.run";
    /** Cast or change a ballot. */
    public static final String PERMISSION_VOTE = "seasons.vote";

    /** Closed votes kept on disk. Older ones drop. */
    static final int KEPT = 10;
    /** How long before the deadline word goes out that it is about to close. */
    static final Duration CLOSING = Duration.ofMinutes(10);

    /** What the vote is for. END and HOMECOMING are the two a result can turn into a command;
     SPAWN hands off to the picker.
     */
    public enum Kind {
        /**
         * A kind's id is its lowercase name, and that id is what gets saved, so renaming a
         * constant makes saved votes of that kind load as CUSTOM.
         */
        END,
        HOMECOMING,
        SPAWN,
        CUSTOM;

        /** Lowercase, the way the command and the log spell it. */
        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }

        /**
         * Matching ignores case on the input side, so "End" and "END" both give END; any unknown
         * word gives empty.
         */
        static Optional<Kind> of(String id) {
            for (Kind kind : values()) {
                if (kind.id().equals(id.toLowerCase(Locale.ROOT))) return Optional.of(kind);
            }
            return Optional.empty();
        }
    }

    /**
     * One vote, open or closed. A closed vote keeps its ballots and its closing time.
     */
    public record Vote(
        String id,
        Kind kind,
        String question,
        List<String> options,
        int quorum,
        Instant deadline,
        boolean anonymous,
        String by,
        Instant opened,
        Map<UUID, String> ballots,
        Map<UUID, String> names,
        Optional<Instant> closed,
        boolean warned) {

        /**
         * Copies the options and both maps into unmodifiable forms, so a Vote never changes after
         * it is built. The LinkedHashMap copies keep ballots in the order voters first cast them.
         */
        public Vote {
            options = List.copyOf(options);
            ballots = Collections.unmodifiableMap(new LinkedHashMap<>(ballots));
            names = Collections.unmodifiableMap(new LinkedHashMap<>(names));
        }

        /** The same vote with the voter's ballot set to this option, voting it again replaces
         * the old ballot. */
        Vote with(UUID voter, String name, String option) {
            // Both maps are copied and then changed, so the original Vote keeps its old ballots.
            // When a voter votes again, put replaces the value but keeps the voter in their
            // original position.
            Map<UUID, String> next = new LinkedHashMap<>(ballots);
            Map<UUID, String> nickname = new LinkedHashMap<>(names);
            next.put(voter, option);
            nickname.put(voter, name);
            return new Vote(id, kind, question, options, quorum, deadline, anonymous, by, opened,
                next, nickname, closed, warned);
        }

        /**
         * Sets the closing time and keeps everything else, including ballots and the warned flag.
         */
        Vote closedAt(Instant at) {
            return new Vote(id, kind, question, options, quorum, deadline, anonymous, by, opened,
                ballots, names, Optional.of(at), warned);
        }

        /** The same vote, marked as having had its closing warning. */
        Vote asWarned() {
            return new Vote(id, kind, question, options, quorum, deadline, anonymous, by, opened,
                ballots, names, closed, true);
        }

        /** The count: one vote each. */
        public Tally.Outcome count() {
            // Each ballot becomes a one-item preference list, so the tally sees one choice per
            // voter. For example, ballots a, a, b become [[a],[a],[b]].
            return Tally.count(
                Tally.Method.ONE_VOTE,
                options,
                ballots.values().stream().map(List::of).toList()
            );
        }

        /** Whether it counts as passed: quorum met and one option ahead of the pack. */
        public boolean passed() {
            // Both conditions must hold. With quorum 3 and only two ballots, a clear leader still
            // fails, and close then reports the shortfall. With quorum met but no winner from the
            // tally, close reports a tie.
            return ballots.size() >= quorum && count().winner().isPresent();
        }
    }

    private final Platform platform;
    private final ConfigHolder config;
    private final SerialWriter writer;
    private final Clock clock;
    private final AuditLog audit;
    private final Announcer announcer;
    private final PlayerStore players;
    private final Roster roster;
    private final Supplier<Optional<SeasonState>> season;
    private final Path file;
    private final Consumer<SeasonsEvent> events;

    /**
     * Holds open and closed votes together, in the order they were added. Every change goes
     * through replace, add or trim, and each of those ends in save.
     */
    private final List<Vote> votes = new ArrayList<>();
    /**
     * Stays null until bindPicker runs, and start refuses a SPAWN vote while it is null.
     */
    private @Nullable PickerService picker;
    /**
     * Set by start and cleared by stop, so stop does nothing when no ticker is running.
     */
    private @Nullable ScheduledTask ticker;
    /**
     * Volatile, so a URL set from another thread is seen by start when it builds the Discord post.
     */
    private volatile Optional<String> dashboard = Optional.empty();

    public Votes(
        Platform platform,
        ConfigHolder config,
        SerialWriter writer,
        Clock clock,
        AuditLog audit,
        Announcer announcer,
        PlayerStore players,
        Roster roster,
        Supplier<Optional<SeasonState>> season,
        Path data,
        Consumer<SeasonsEvent> events
    ) {
        this.platform = platform;
        this.config = config;
        this.writer = writer;
        this.clock = clock;
        this.audit = audit;
        this.announcer = announcer;
        this.players = players;
        this.roster = roster;
        this.season = season;
        // Votes are stored in a single file, votes.json, inside the given data folder.
        this.file = data.resolve("votes.json");
        this.events = events;
    }

    /** The picker a Kind.SPAWN vote hands off to. */
    public void bindPicker(PickerService next) {
        this.picker = next;
    }

    /** The dashboard address the Discord post links to, without a trailing slash. */
    public void dashboard(Optional<String> url) {
        // Only one trailing slash is removed. For example, "panel/" becomes "panel", and "panel//"
        // becomes "panel/".
        this.dashboard = url.map(u -> u.endsWith("/") ? u.substring(0, u.length() - 1) : u);
    }

    private Messages messages() {
        return config.get().messages();
    }

    /** Read the kept votes back in and start the ticker. */
    public void start() {
        // A missing file just means no votes yet. The ticker still starts below.
        if (Files.exists(file)) {
            try {
                JsonObject root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
                // Entries are added one at a time, so if a later entry fails to parse, the votes
                // read before it stay loaded.
                for (JsonElement element : root.getAsJsonArray("votes")) {
                    votes.add(read(element.getAsJsonObject()));
                }
            } catch (IOException | RuntimeException e) {
                // Any IO or parse error is logged and loading stops there, so a bad file never
                // stops the ticker from starting.
                LOG.error("Can't read {}; votes start empty: {}", file, e.getMessage());
            }
        }
        // The ticker runs every five seconds, so a deadline can be passed by up to about five
        // seconds before the vote closes.
        ticker = platform.scheduler().runGlobalRepeating(Duration.ofSeconds(5), this::tick);
    }

    /** Stop watching the clock. Closed votes went to disk when they closed. */
    public void stop() {
        if (ticker != null) {
            ticker.cancel();
            ticker = null;
        }
    }

    /** Every vote kept. */
    public List<Vote> all() {
        // Returns a copy of the list. Vote is immutable, so callers can't change the stored votes
        // through the result.
        return List.copyOf(votes);
    }

    /** The clock: warn once when a vote has ten minutes left, close a vote whose time is up. */
    private void tick() {
        // One instant is read per tick, so every vote in this pass is judged against the same
        // time.
        Instant now = clock.instant();
        // The loop runs over a snapshot, because close and replace write into votes during the
        // pass.
        for (Vote vote : List.copyOf(votes)) {
            if (vote.closed().isPresent()) continue;
            // At or past the deadline, the vote closes as a normal close, not a cancel. The
            // "by-timer" message text is recorded as the closer. A vote that closes here gets no
            // warning first.
            if (!now.isBefore(vote.deadline())) {
                close(vote.id(), messages().text("picker.by-timer"), false);
                continue;
            }
            // The warning fires once the vote is within CLOSING of its deadline. For example, with
            // a 12:00 deadline, the first tick at or after 11:50 warns.
            if (
                !vote.warned() &&
                !now.isBefore(vote.deadline().minus(CLOSING))
            ) {
                // The warned flag is saved before the broadcast, so a restart within the last ten
                // minutes doesn't warn again.
                replace(vote.asWarned());
                announcer.broadcast(
                    "vote.closing",
                    "id",
                    vote.id(),
                    "question",
                    vote.question(),
                    "left",
                    "10 minutes"
                );
            }
        }
    }

    private void replace(Vote vote) {
        for (int i = 0; i < votes.size(); i++) {
            // Every entry with this id is replaced. Then the whole list is saved, so each single
            // change rewrites the full file.
            if (votes.get(i).id().equals(vote.id())) votes.set(i, vote);
        }
        save();
    }

    private Optional<Vote> find(String id) {
        // Returns the first vote with this id, whether open or closed. Callers filter for open
        // votes themselves.
        return votes.stream().filter(v -> v.id().equals(id)).findFirst();
    }

    /**
     * The new id is one more than the largest numeric id present. For example, ids "1", "3" and
     * "x" give "4".
     */
    private String nextId() {
        int most = 0;
        for (Vote vote : votes) {
            try {
                most = Math.max(most, Integer.parseInt(vote.id()));
            } catch (NumberFormatException ignored) {
                // Ids that aren't numbers don't count.
            }
        }
        return Integer.toString(most + 1);
    }

    /**
     * A ballot. The option is the words given, or its number in the list.
     */
    public PickerService.Reply cast(PlayerId player, String id, String option) {
        Messages messages = messages();
        // Closed votes and unknown ids both get the same no-vote reply.
        Optional<Vote> found = find(id).filter(v -> v.closed().isEmpty());
        if (found.isEmpty()) {
            return PickerService.Reply.refused(messages.get("vote.no-vote", "id", id));
        }
        // The permission check runs only when the platform finds the player online. A ballot for
        // an offline id goes straight on to option matching.
        boolean online = platform.players().find(player).isPresent();
        if (
            online &&
            !platform.permissions().has(player, PERMISSION_VOTE)
        ) {
            return PickerService.Reply.refused(messages.get("picker.not-allowed"));
        }
        Vote vote = found.get();
        // A case-insensitive match on the option text is tried first. So an option whose text is
        // "2" wins over the second option in the list.
        Optional<String> chosen = vote
            .options()
            .stream()
            .filter(o -> o.equalsIgnoreCase(option.strip()))
            .findFirst();
        if (chosen.isEmpty()) {
            try {
                // If no text matches, the input is read as a 1-based position. With options [a, b,
                // c], "2" picks b, while "0" or "4" match nothing.
                int number = Integer.parseInt(option.strip());
                if (number >= 1 && number <= vote.options().size()) {
                    chosen = Optional.of(vote.options().get(number - 1));
                }
            } catch (NumberFormatException ignored) {
                // Not a number either: a name that is not one of the options.
            }
        }
        if (chosen.isEmpty()) {
            return PickerService.Reply.refused(messages.get(
                "vote.no-option",
                "options",
                String.join(", ", vote.options())
            ));
        }
        // An alt votes as its main.
        PlayerId as = roster.main(player).orElse(player);
        // Checked before the new ballot is added, so it tells a first ballot from a changed one
        // for both the audit entry and the reply.
        boolean again = vote.ballots().containsKey(as.uuid());
        // For the display name, the online name is tried first, then the last stored name, then
        // the first eight characters of the UUID.
        String name = platform
            .players()
            .find(as)
            .map(PlayerRef::name)
            .or(() -> players.find(as).map(PlayerRecord::lastName))
            .orElse(as.uuid().toString().substring(0, 8));
        Vote next = vote.with(as.uuid(), name, chosen.get());
        replace(next);
        // For an anonymous vote, the audit entry leaves the chosen option blank but still records
        // who voted.
        audit.record(
            name,
            "vote",
            "vote " + id,
            again ? "changed" : "cast",
            vote.anonymous() ? "" : chosen.get()
        );
        // The counts are read from the updated vote, so the event already includes this ballot.
        Map<String, Integer> counts = new LinkedHashMap<>();
        next
            .count()
            .counts()
            .forEach(c -> counts.put(c.choice(), c.votes()));
        events.accept(
            new SeasonsEvent.VoteCast(
                clock.instant(),
                "vote:" + id,
                counts,
                next.ballots().size()
            )
        );
        return PickerService.Reply.done(
            messages.get(
                again ? "vote.changed" : "vote.cast",
                "option",
                chosen.get(),
                "id",
                id
            )
        );
    }

    /**
     * Open a vote and announce it in game and on Discord. The Kind.SPAWN vote hands off to the
     * picker instead.
     */
    public PickerService.Reply start(Kind kind, String text, String by) {
        Messages messages = messages();
        SeasonsConfig.Votes settings = config.get().config().votes();
        // Words is mutable so that flags can be removed wherever they appear, leaving only the
        // option words behind.
        List<String> words = new ArrayList<>(Words.of(text));
        // The flags are taken out first, wherever they stand: --quorum N, --for DURATION, --open,
        // --anonymous. The configured defaults hold until one overrides them.
        int quorum = settings.quorum();
        Duration lasts = settings.deadline();
        boolean anonymous = settings.anonymous();
        try {
            // Only the first --quorum is taken. A value below 1 is raised to 1, and a value that
            // isn't a number throws NumberFormatException, which is an IllegalArgumentException,
            // so it returns the usage reply.
            int at = words.indexOf("--quorum");
            // A flag that is the last word has no value, so it is left in place and ends up as an
            // option word.
            if (at >= 0 && at + 1 < words.size()) {
                quorum = Math.max(1, Integer.parseInt(words.get(at + 1)));
                words.remove(at + 1);
                words.remove(at);
            }
            // The value after --for replaces the configured length. If Durations.parse rejects it,
            // the catch below returns the usage reply.
            at = words.indexOf("--for");
            if (at >= 0 && at + 1 < words.size()) {
                lasts = Durations.parse(words.get(at + 1));
                words.remove(at + 1);
                words.remove(at);
            }
        } catch (IllegalArgumentException e) {
            return PickerService.Reply.refused(messages.get("vote.usage"));
        }
        // If both flags are given, --anonymous is applied second, so it wins.
        if (words.remove("--open")) anonymous = false;
        if (words.remove("--anonymous")) anonymous = true;
        // With no current season, the number is 0. It appears in the END and HOMECOMING questions
        // and in the PickerChanged event.
        int number = season.get().map(SeasonState::season).orElse(0);
        List<String> options;
        String question;
        switch (kind) {
            case SPAWN -> {
                PickerService running = picker;
                if (running == null) {
                    return PickerService.Reply.refused(
                        messages.get("picker.not-open")
                    );
                }
                // SPAWN never creates a Vote here. It leaves before any flag it read is used, and
                // whatever the picker replies is returned as is.
                return running.open(by, OptionalInt.empty());
            }
            case END -> {
                options = new ArrayList<>();
                for (String word : words) {
                    try {
                        // Each word must parse as a time and is stored in ZonedTimes' formatted
                        // form. The first word that fails refuses the whole vote, and the reply
                        // names that word.
                        options.add(ZonedTimes.format(ZonedTimes.parse(word)));
                    } catch (IllegalArgumentException e) {
                        return PickerService.Reply.refused(
                            messages.get("vote.bad-time", "time", word)
                        );
                    }
                }
                question = messages.text(
                    "vote.question.end",
                    "season",
                    Integer.toString(number)
                );
            }
            case HOMECOMING -> {
                // With no words given, the options default to "now" and "not-yet". The first of
                // these matches the "now" case in command.
                options = words.isEmpty()
                    ? List.of("now", "not-yet")
                    : List.copyOf(words);
                question = messages.text(
                    "vote.question.homecoming",
                    "season",
                    Integer.toString(number)
                );
            }
            case CUSTOM -> {
                String joined = String.join(" ", words);
                // The limit of -1 keeps empty trailing parts. For example, "Best biome? | desert |
                // | jungle" gives the question "Best biome?" and the options [desert, jungle].
                String[] parts = joined.split("\\|", -1);
                // The length check counts parts before blank ones are dropped, so "q | a |" passes
                // here and is refused by the size check below.
                if (parts.length < 3) return PickerService.Reply.refused(
                    messages.get("vote.usage")
                );
                question = parts[0].strip();
                options = new ArrayList<>();
                for (int i = 1; i < parts.length; i++) {
                    if (!parts[i].isBlank()) options.add(parts[i].strip());
                }
            }
            default -> throw new IllegalStateException();
        }
        // This shared check refuses any kind that ends up with fewer than two options, such as an
        // END vote with one time.
        if (options.size() < 2 || question.isBlank()) {
            return PickerService.Reply.refused(messages.get("vote.usage"));
        }
        Instant at = clock.instant();
        // The deadline is measured from this same instant, so opened plus the vote's length always
        // equals the deadline exactly.
        Vote vote = new Vote(
            nextId(),
            kind,
            question,
            options,
            quorum,
            at.plus(lasts),
            anonymous,
            by,
            at,
            Map.of(),
            Map.of(),
            Optional.empty(),
            false
        );
        votes.add(vote);
        // Trimming runs only when a vote opens, so the count of closed votes can go above KEPT
        // until the next start.
        trim();
        save();
        audit.record(
            by,
            "vote-start",
            "vote " + vote.id(),
            kind.id(),
            question + ": " + String.join(" | ", options)
        );
        // The deadline is shown in the server's default zone for both game chat and Discord.
        String deadline = HumanTime.time(
            vote.deadline().atZone(ZoneId.systemDefault()),
            ZoneId.systemDefault()
        );
        // The question, then one line per option with its number.
        announcer.broadcast(
            List.of(
                messages.get(
                    "vote.started",
                    "id",
                    vote.id(),
                    "question",
                    question,
                    "deadline",
                    deadline
                )
            )
        );
        // Each option gets its own broadcast, numbered from 1, and those numbers are the ones cast
        // accepts.
        for (int i = 0; i < options.size(); i++) {
            announcer.broadcast(
                List.of(
                    messages.get(
                        "vote.option-line",
                        "id",
                        vote.id(),
                        "n",
                        Integer.toString(i + 1),
                        "option",
                        options.get(i)
                    )
                )
            );
        }
        announcer.discord(
            List.of(
                dashboard
                    .map(url ->
                        messages.get(
                            "vote.discord.started",
                            "question",
                            question,
                            "options",
                            String.join(", ", options),
                            "deadline",
                            deadline,
                            "link",
                            url
                        )
                    )
                    .orElseGet(() ->
                        messages.get(
                            "vote.discord.started-no-link",
                            "question",
                            question,
                            "options",
                            String.join(", ", options),
                            "deadline",
                            deadline
                        )
                    )
            )
        );
        events.accept(new SeasonsEvent.PickerChanged(at, number));
        return PickerService.Reply.done(messages.get("vote.start-done", "id", vote.id()));
    }

    /** Keep only the newest KEPT closed votes; every open one stays. */
    private void trim() {
        // The closed votes are collected in list order, which is the order they were opened. The
        // first ones beyond the KEPT newest are removed. For example, with 12 closed votes, the
        // first two go.
        List<Vote> closed = votes.stream().filter(v -> v.closed().isPresent()).toList();
        for (int i = 0; i < closed.size() - KEPT; i++) votes.remove(closed.get(i));
    }

    /**
     * Close a vote: tally it, post the result, and for the two kinds the mod knows a command for
     * offer that command to the admins. A cancel closes it without counting it.
     */
    public PickerService.Reply close(String id, String by, boolean cancel) {
        Messages messages = messages();
        Optional<Vote> found = find(id).filter(v -> v.closed().isEmpty());
        if (found.isEmpty()) {
            return PickerService.Reply.refused(messages.get("vote.no-vote", "id", id));
        }
        // The close time is stamped and saved before anything is announced, so a second close or
        // tick on the same id finds no open vote.
        Vote vote = found.get().closedAt(clock.instant());
        replace(vote);
        if (cancel) {
            audit.record(by, "vote-cancel", "vote " + id, "cancelled", "");
            announcer.broadcast(
                "vote.cancelled",
                "id",
                id,
                "question",
                vote.question()
            );
            // A cancel is reported with no winner and as not passed, and its ballots are never
            // tallied.
            events.accept(
                new SeasonsEvent.VoteClosed(
                    clock.instant(),
                    "vote:" + id,
                    Optional.empty(),
                    false
                )
            );
            return PickerService.Reply.done(
                messages.get("vote.cancelled", "id", id, "question", vote.question())
            );
        }
        Tally.Outcome outcome = vote.count();
        // The counts are joined into one line. For example, "a 2, b 1".
        String counts = String.join(
            ", ",
            outcome
                .counts()
                .stream()
                .map(c -> c.choice() + " " + c.votes())
                .toList()
        );
        audit.record(
            by,
            "vote-close",
            "vote " + id,
            vote.passed() ? "passed" : "not passed",
            counts
        );
        events.accept(
            new SeasonsEvent.VoteClosed(
                clock.instant(),
                "vote:" + id,
                outcome.winner(),
                vote.passed()
            )
        );
        if (!vote.passed()) {
            // Ballots short of the quorum are reported as a shortfall. A vote that met its quorum
            // but still didn't pass is reported as a tie.
            String why = vote.ballots().size() < vote.quorum()
                ? messages.text(
                      "vote.short-of-quorum",
                      "ballots",
                      Integer.toString(vote.ballots().size()),
                      "quorum",
                      Integer.toString(vote.quorum())
                  )
                : messages.text("vote.tied");
            announcer.broadcast(
                "vote.not-passed",
                "question",
                vote.question(),
                "why",
                why,
                "counts",
                counts
            );
            announcer.discord(
                List.of(
                    messages.get(
                        "vote.discord.not-passed",
                        "question",
                        vote.question(),
                        "why",
                        why
                    )
                )
            );
            return PickerService.Reply.done(
                messages.get(
                    "vote.not-passed",
                    "question",
                    vote.question(),
                    "why",
                    why,
                    "counts",
                    counts
                )
            );
        }
        // This can't throw, because passed already required a winner.
        String winner = outcome.winner().orElseThrow();
        announcer.broadcast(
            "vote.passed",
            "question",
            vote.question(),
            "option",
            winner,
            "counts",
            counts
        );
        announcer.discord(
            List.of(
                messages.get(
                    "vote.discord.passed",
                    "question",
                    vote.question(),
                    "option",
                    winner
                )
            )
        );
        // A command is sent only to players holding PERMISSION_RUN, and it is never run here. The
        // audit entry for the offer uses "Seasons" as the actor.
        command(vote, winner).ifPresent(command -> {
            announcer.admins(
                PERMISSION_RUN,
                "vote.offer",
                "command",
                command
            );
            audit.record(
                "Seasons",
                "vote-offer",
                "vote " + id,
                "offered",
                command
            );
        });
        return PickerService.Reply.done(
            messages.get(
                "vote.passed",
                "question",
                vote.question(),
                "option",
                winner,
                "counts",
                counts
            )
        );
    }

    /**
     * The command a winning option asks for, or Optional.empty when nothing writes it. A winning
     * end time is spelled in UTC, whatever zone the admins think in; a winner that doesn't parse
     * as a time goes through as typed.
     */
    static Optional<String> command(Vote vote, String winner) {
        // The switch covers every Kind, so adding a new kind won't compile until it has a case
        // here.
        return switch (vote.kind()) {
            case END -> {
                try {
                    // The winning time is parsed again and moved to UTC. For example, a time
                    // stored with a +02:00 offset at 20:00 becomes 18:00 UTC in the command.
                    yield Optional.of(
                        "/season schedule end " +
                            ZonedTimes.format(
                                ZonedTimes.parse(winner).withZoneSameInstant(ZoneOffset.UTC)
                            )
                    );
                } catch (IllegalArgumentException notATime) {
                    yield Optional.of("/season schedule end " + winner);
                }
            }
            case HOMECOMING -> {
                // The "now" check ignores case, and it is tried before any duration parsing.
                if (winner.equalsIgnoreCase("now")) yield Optional.of(
                    "/season unlock homecoming --now"
                );
                try {
                    // This parse only checks the winner. The countdown passes the winner's own
                    // text on unchanged.
                    Durations.parse(winner);
                    yield Optional.of(
                        "/season unlock homecoming --countdown " + winner
                    );
                } catch (IllegalArgumentException notATime) {
                    // A winner that is neither "now" nor a duration Durations.parse accepts offers
                    // no command.
                    yield Optional.empty();
                }
            }
            case SPAWN, CUSTOM -> Optional.empty();
        };
    }

    /** The votes as the panel reads them. */
    public List<VoteView> views(Optional<UUID> viewer) {
        List<VoteView> out = new ArrayList<>();
        for (Vote vote : votes) {
            Tally.Outcome outcome = vote.count();
            Map<String, Integer> counts = new LinkedHashMap<>();
            outcome.counts().forEach(c -> counts.put(c.choice(), c.votes()));
            // The viewer is mapped to their main, using the same mapping cast uses to store
            // ballots.
            Optional<UUID> as = viewer.map(
                id -> roster.main(new PlayerId(id)).orElse(new PlayerId(id)).uuid()
            );
            out.add(
                new VoteView(
                    vote.id(),
                    vote.kind().id(),
                    vote.question(),
                    vote.options(),
                    counts,
                    vote.ballots().size(),
                    vote.quorum(),
                    vote.deadline(),
                    vote.anonymous(),
                    vote.anonymous()
                        ? List.of()
                        : vote
                        .names()
                        .values()
                        .stream()
                        .sorted()
                        .toList(),
                    vote.closed().isPresent(),
                    vote.closed().isPresent() ? outcome.winner()
                                              : Optional.empty(),
                    vote.closed().isPresent() && vote.passed(),
                    vote.closed().isPresent() && vote.passed()
                        ? command(vote, outcome.winner().orElseThrow())
                        : Optional.empty(),
                    // Alts vote as their main, so the panel asks about the main.
                    as.flatMap(id -> Optional.ofNullable(vote.ballots().get(id)))
                )
            );
        }
        return out;
    }

    /** {@code /season vote}. */
    public CommandNode node() {
        // The tree reads as follows. A bare "vote" lists open votes. "start", "close" and "cancel"
        // need PERMISSION_RUN. Any other first word is taken as a vote id followed by the ballot
        // text.
        return CommandNode
            .literal("vote")
            .permission(PERMISSION_VOTE)
            .executes(this::list)
            .then(
                CommandNode
                    .literal("start")
                    .permission(PERMISSION_RUN)
                    .then(
                        CommandNode
                            .argument("kind", ArgumentType.word())
                            .suggests((s, t) -> List.of("end", "homecoming", "spawn", "custom"))
                            .executes(this::startCommand)
                            .then(
                                CommandNode
                                    .argument("options", ArgumentType.greedy())
                                    .executes(this::startCommand)
                            )
                    )
            )
            .then(
                CommandNode
                    .literal("close")
                    .permission(PERMISSION_RUN)
                    .then(
                        CommandNode
                            .argument("id", ArgumentType.word())
                            .suggests(this::openIds)
                            .executes(this::closeCommand)
                    )
            )
            .then(
                CommandNode
                    .literal("cancel")
                    .permission(PERMISSION_RUN)
                    .then(
                        CommandNode
                            .argument("id", ArgumentType.word())
                            .suggests(this::openIds)
                            .executes(this::cancelCommand)
                    )
            )
            .then(
                CommandNode
                    .argument("id", ArgumentType.word())
                    .suggests(this::openIds)
                    .then(
                        CommandNode
                            .argument("option", ArgumentType.greedy())
                            .executes(this::castCommand)
                    )
            )
            .build();
    }

    private List<String> openIds(CommandSource source, String typed) {
        // The typed prefix is ignored. Every open id is suggested, and the command framework is
        // left to narrow the list.
        return votes
            .stream()
            .filter(v -> v.closed().isEmpty())
            .map(Vote::id)
            .toList();
    }

    void list(CommandSource source, Arguments arguments) {
        Messages messages = messages();
        // Only open votes are listed. Closed ones reach players only through views.
        List<Vote> open = votes.stream().filter(v -> v.closed().isEmpty()).toList();
        if (open.isEmpty()) {
            source.reply(messages.get("vote.none"));
            return;
        }
        for (Vote vote : open) {
            source.reply(
                messages.get(
                    "vote.list-line",
                    "id",
                    vote.id(),
                    "question",
                    vote.question(),
                    "ballots",
                    Integer.toString(vote.ballots().size()),
                    "quorum",
                    Integer.toString(vote.quorum()),
                    "deadline",
                    HumanTime.time(
                        vote.deadline().atZone(ZoneId.systemDefault()),
                        ZoneId.systemDefault()
                    )
                )
            );
            Tally.Outcome outcome = vote.count();
            // Options are numbered from 1 in stored order, matching the numbers cast accepts.
            for (int i = 0; i < vote.options().size(); i++) {
                String option = vote.options().get(i);
                source.reply(
                    messages.get(
                        "vote.option-count",
                        "id",
                        vote.id(),
                        "n",
                        Integer.toString(i + 1),
                        "option",
                        option,
                        "votes",
                        Integer.toString(outcome.votes(option))
                    )
                );
            }
        }
    }

    void startCommand(
        CommandSource source,
        Arguments arguments
    ) {
        // An unknown kind word returns the usage reply before start runs.
        Optional<Kind> kind = Kind.of(arguments.string("kind"));
        if (kind.isEmpty()) {
            source.reply(messages().get("vote.usage"));
            return;
        }
        source.reply(
            start(
                kind.get(),
                arguments.optionalString("options").orElse(""),
                by(source)
            ).message()
        );
    }

    void closeCommand(
        CommandSource source,
        Arguments arguments
    ) {
        source.reply(
            close(arguments.string("id"), by(source), false).message()
        );
    }

    void cancelCommand(
        CommandSource source,
        Arguments arguments
    ) {
        source.reply(
            close(arguments.string("id"), by(source), true).message()
        );
    }

    void castCommand(
        CommandSource source,
        Arguments arguments
    ) {
        // A ballot needs a player id, so the console is refused.
        Optional<PlayerId> player = source.player();
        if (player.isEmpty()) {
            source.reply(messages().get("picker.player-only"));
            return;
        }
        source.reply(
            cast(
                player.get(),
                arguments.string("id"),
                arguments.string("option")
            ).message()
        );
    }

    private String by(CommandSource source) {
        // This falls back to "console" for a player the platform can't find online as well as for
        // the console itself.
        return source
            .player()
            .flatMap(p -> platform.players().find(p))
            .map(PlayerRef::name)
            .orElse("console");
    }

    private void save() {
        JsonObject root = new JsonObject();
        // The version field is written but not read back, because read ignores it.
        root.addProperty("version", 1);
        JsonArray list = new JsonArray();
        for (Vote vote : votes) list.add(write(vote));
        root.add("votes", list);
        // The list is turned into bytes on the calling thread, so later changes can't change what
        // this write puts on disk.
        byte[] bytes = root.toString().getBytes(StandardCharsets.UTF_8);
        // The disk work is handed to the serial writer, with the folder created first.
        // AtomicFiles.write then replaces the file in a single step.
        writer.submit(() -> {
            Files.createDirectories(file.getParent());
            AtomicFiles.write(file, bytes);
            return true;
        });
    }

    private static JsonObject write(Vote v) {
        JsonObject o = new JsonObject();
        o.addProperty("id", v.id());
        o.addProperty("kind", v.kind().id());
        o.addProperty("question", v.question());
        JsonArray options = new JsonArray();
        v.options().forEach(options::add);
        o.add("options", options);
        o.addProperty("quorum", v.quorum());
        o.addProperty("deadline", v.deadline().toString());
        o.addProperty("anonymous", v.anonymous());
        o.addProperty("by", v.by());
        o.addProperty("opened", v.opened().toString());
        JsonArray ballots = new JsonArray();
        v.ballots().forEach((voter, option) -> {
            JsonObject b = new JsonObject();
            b.addProperty("voter", voter.toString());
            // Names are stored next to their ballot, and a voter with no name is written as "".
            b.addProperty("name", v.names().getOrDefault(voter, ""));
            b.addProperty("option", option);
            ballots.add(b);
        });
        o.add("ballots", ballots);
        // Open votes have no "closed" field. read uses the field's absence to tell open from
        // closed.
        v.closed().ifPresent(c -> o.addProperty("closed", c.toString()));
        o.addProperty("warned", v.warned());
        return o;
    }

    private static Vote read(JsonObject o) {
        List<String> options = new ArrayList<>();
        o.getAsJsonArray("options").forEach(e -> options.add(e.getAsString()));
        Map<UUID, String> ballots = new LinkedHashMap<>();
        Map<UUID, String> names = new LinkedHashMap<>();
        for (JsonElement element : o.getAsJsonArray("ballots")) {
            JsonObject b = element.getAsJsonObject();
            // A voter that isn't a valid UUID throws here. start catches that and stops loading.
            UUID voter = UUID.fromString(b.get("voter").getAsString());
            ballots.put(voter, b.get("option").getAsString());
            // Fields that may be absent, such as name, by, closed and warned, get defaults. A
            // missing id, question, quorum, deadline or opened throws instead.
            names.put(voter, b.has("name") ? b.get("name").getAsString() : "");
        }
        return new Vote(
            o.get("id").getAsString(),
            Kind.of(o.get("kind").getAsString()).orElse(Kind.CUSTOM),
            o.get("question").getAsString(),
            options,
            o.get("quorum").getAsInt(),
            Instant.parse(o.get("deadline").getAsString()),
            o.get("anonymous").getAsBoolean(),
            o.has("by") ? o.get("by").getAsString() : "",
            Instant.parse(o.get("opened").getAsString()),
            ballots,
            names,
            o.has("closed")
                ? Optional.of(Instant.parse(o.get("closed").getAsString()))
                : Optional.empty(),
            o.has("warned") && o.get("warned").getAsBoolean()
        );
    }

    /** A time as words, in its own zone. */
    static String when(ZonedDateTime at) {
        // The time is shown in its own zone, not the server's default.
        return HumanTime.time(at, at.getZone());
    }
}
