/*
 * Maps the "/pick" command tree and a word-based moderation entry point onto PickerService calls,
 * and sends the resulting messages back to the CommandSource. node() builds the tree and binds
 * each literal to a handler, along with its permission and tab suggestions. Handlers read typed
 * Arguments, lowercase pin ids, parse option words and pass the acting source through
 * picker.by(source). moderate() rebuilds an Arguments map from plain words using a per-action
 * shape table, then calls the same handlers. Both paths therefore share one parser per action.
 */
package com.syletia.seasons.core.picker;

import com.syletia.seasons.core.command.ArgumentType;
import com.syletia.seasons.core.command.Arguments;
import com.syletia.seasons.core.command.CommandNode;
import com.syletia.seasons.core.command.CommandSource;
import com.syletia.seasons.core.command.Words;
import com.syletia.seasons.core.config.ConfigHolder;
import com.syletia.seasons.core.message.Message;
import com.syletia.seasons.core.message.Messages;
import com.syletia.seasons.core.port.Platform;
import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.port.Position;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.function.BiConsumer;

/**
 * The picker's command tree — every vote, pin and moderation action
 * as a platform-agnostic {@link CommandNode}, mapped onto the
 * {@link PickerService}.  Public actions are voting, pinning and
 * viewing; everything that changes the picture is moderation.
 */
public final class PickerCommands {
    private final Platform platform;
    private final ConfigHolder config;
    private final PickerService picker;
    /**
     * Permission for the heavier actions (tp, accept and pregen), which is separate from the
     * shared moderate permission used by the other management subcommands.
     */
    private final String adminPermission;
    /**
     * Callback that moves a player to a position; tp calls it once the surface height is known.
     */
    private final BiConsumer<PlayerId, Position> go;

    public PickerCommands(Platform platform, ConfigHolder config,
                          PickerService picker, String adminPermission,
                          BiConsumer<PlayerId, Position> go) {
        this.platform = platform;
        this.config = config;
        this.picker = picker;
        this.adminPermission = adminPermission;
        this.go = go;
    }

    /**
     * Fetched from the ConfigHolder on every call rather than cached, so each reply uses whatever
     * message set the holder currently returns.
     */
    private Messages messages() {
        return config.get().messages();
    }

    /**
     * Tab-suggestion provider for every pin argument: it returns the ids of all standing pins in
     * the current picker state, or an empty list when there is no state. The source and the typed
     * prefix are not consulted.
     */
    private List<String> pinIds(CommandSource source, String typed) {
        return picker.state()
                .map(s -> s.standing().stream()
                        .map(PickerState.Pin::id).toList())
                .orElse(List.of());
    }

    /** Build the "/pick" command tree. */
    public CommandNode node() {
        // Every moderation subcommand below needs this permission, the root needs seasons.picker,
        // and only tp, accept and pregen use adminPermission.
        String mod = "seasons.picker.moderate";
        // Optional trailing arguments are modelled by putting executes on both the literal and its
        // argument. This applies to the here name, open and start options, the suggest add name,
        // the accept options and the pregen radius. One handler then runs with the argument either
        // present or absent, and reads it through optionalString or a key check.
        return CommandNode.literal("pick")
                .permission("seasons.picker")
                .executes(this::list)
                .then(CommandNode.literal("vote")
                        .then(CommandNode.argument("pins", ArgumentType.greedy())
                                .suggests(this::pinIds)
                                .executes(this::vote)))
                .then(CommandNode.literal("here")
                        .executes(this::here)
                        .then(CommandNode.argument("name", ArgumentType.greedy())
                                .executes(this::here)))
                .then(CommandNode.literal("unpin")
                        .then(CommandNode.argument("pin", ArgumentType.word())
                                .suggests(this::pinIds)
                                .executes(this::unpin)))
                .then(CommandNode.literal("info")
                        .then(CommandNode.argument("pin", ArgumentType.word())
                                .suggests(this::pinIds)
                                .executes(this::info)))
                .then(CommandNode.literal("tp")
                        .permission(adminPermission)
                        .then(CommandNode.argument("pin", ArgumentType.word())
                                .suggests(this::pinIds)
                                .executes(this::tp)))
                .then(CommandNode.literal("open")
                        .permission(mod)
                        .executes(this::open)
                        .then(CommandNode.argument("options",
                                        ArgumentType.greedy())
                                .executes(this::open)))
                .then(CommandNode.literal("close")
                        .permission(mod)
                        .executes(this::close))
                .then(CommandNode.literal("status")
                        .permission(mod)
                        .executes(this::status))
                .then(CommandNode.literal("pinning")
                        .permission(mod)
                        .then(CommandNode.argument("state", ArgumentType.word())
                                .suggests((s, t) -> List.of("on", "off"))
                                .executes(this::pinning)))
                .then(CommandNode.literal("rename")
                        .permission(mod)
                        .then(CommandNode.argument("pin", ArgumentType.word())
                                .suggests(this::pinIds)
                                .then(CommandNode.argument("name",
                                                ArgumentType.greedy())
                                        .executes(this::rename))))
                .then(CommandNode.literal("remove")
                        .permission(mod)
                        .then(CommandNode.argument("pin", ArgumentType.word())
                                .suggests(this::pinIds)
                                .executes(this::remove)))
                .then(CommandNode.literal("merge")
                        .permission(mod)
                        .then(CommandNode.argument("pin", ArgumentType.word())
                                .suggests(this::pinIds)
                                .then(CommandNode.argument("into",
                                                ArgumentType.word())
                                        .suggests(this::pinIds)
                                        .executes(this::merge))))
                .then(CommandNode.literal("bypass")
                        .permission(mod)
                        .then(CommandNode.argument("pin", ArgumentType.word())
                                .suggests(this::pinIds)
                                .then(CommandNode.argument("reason",
                                                ArgumentType.greedy())
                                        .executes(this::bypass))))
                .then(CommandNode.literal("start")
                        .permission(mod)
                        .executes(this::start)
                        .then(CommandNode.argument("options",
                                        ArgumentType.greedy())
                                .suggests((s, t) -> List.of("single",
                                        "shortlist", "final", "--ranked",
                                        "--time", "--through", "--anyway"))
                                .executes(this::start)))
                .then(CommandNode.literal("extend")
                        .permission(mod)
                        .then(CommandNode.argument("time", ArgumentType.word())
                                .executes(this::extend)))
                .then(CommandNode.literal("end")
                        .permission(mod)
                        .executes(this::end))
                .then(CommandNode.literal("tie")
                        .permission(mod)
                        .then(CommandNode.argument("pin", ArgumentType.word())
                                .suggests(this::pinIds)
                                .executes(this::tie)))
                .then(CommandNode.literal("winner")
                        .permission(mod)
                        .then(CommandNode.argument("pin", ArgumentType.word())
                                .suggests(this::pinIds)
                                .executes(this::winner)))
                .then(CommandNode.literal("tally")
                        .permission(mod)
                        .then(CommandNode.argument("pin", ArgumentType.word())
                                .suggests(this::pinIds)
                                .then(CommandNode.argument("count",
                                                ArgumentType.integer(1, 1000))
                                        .executes(this::tally))))
                .then(CommandNode.literal("suggest")
                        .permission(mod)
                        .executes(this::suggest)
                        .then(CommandNode.literal("drop")
                                .then(CommandNode.argument("pin",
                                                ArgumentType.word())
                                        .suggests(this::pinIds)
                                        .executes(this::drop)))
                        .then(CommandNode.literal("add")
                                .then(CommandNode.argument("x",
                                                ArgumentType.integer(
                                                        -30000000, 30000000))
                                        .then(CommandNode.argument("z",
                                                        ArgumentType
                                                                .integer(-30000000,
                                                                        30000000))
                                                .executes(this::add)
                                                .then(CommandNode
                                                        .argument("name",
                                                                ArgumentType
                                                                        .greedy())
                                                        .executes(this::add))))))
                .then(CommandNode.literal("prepare")
                        .permission(mod)
                        .executes(this::prepare)
                        .then(CommandNode.literal("--confirm")
                                .executes(this::prepareConfirmed)))
                .then(CommandNode.literal("focus")
                        .permission(mod)
                        .then(CommandNode.argument("pin", ArgumentType.word())
                                .suggests((s, t) -> {
                                    // Copied into an ArrayList because List.of() and
                                    // Stream.toList() both return unmodifiable lists; "none" is
                                    // then added as the word that focus() treats as clearing the
                                    // focus.
                                    List<String> out =
                                            new java.util.ArrayList<>(
                                                    pinIds(s, t));
                                    out.add("none");
                                    return out;
                                })
                                .executes(this::focus)))
                .then(CommandNode.literal("present")
                        .permission(mod)
                        .then(CommandNode.argument("view", ArgumentType.word())
                                .suggests((s, t) -> List.of("flat", "perspective"))
                                .executes(this::present)))
                .then(CommandNode.literal("budget")
                        .permission(mod)
                        .then(CommandNode.argument("chunks",
                                        ArgumentType.integer(0, 1_000_000))
                                .executes(this::budget)))
                .then(CommandNode.literal("accept")
                        .permission(adminPermission)
                        .executes(this::accept)
                        .then(CommandNode.argument("options",
                                        ArgumentType.greedy())
                                .suggests((s, t) -> List.of(
                                        "--confirm", "--bypass"))
                                .executes(this::accept)))
                .then(CommandNode.literal("pregen")
                        .permission(adminPermission)
                        .executes(this::pregen)
                        .then(CommandNode.argument("radius",
                                        ArgumentType.integer(16, 100000))
                                .executes(this::pregen)))
                .build();
    }

    /**
     * Unwraps a service Reply to its message; most handlers end here, so the service alone decides
     * the wording of success and failure.
     */
    private void reply(CommandSource source, PickerService.Reply reply) {
        source.reply(reply.message());
    }

    /**
     * With no running picker it answers with the not-open message. Otherwise it prints a header,
     * one line per standing pin in PickerService.sorted order, and a footer that says what players
     * can do now.
     */
    void list(CommandSource source, Arguments a) {
        Messages m = messages();
        Optional<PickerState> running = picker.running();
        if (running.isEmpty()) {
            source.reply(m.get("picker.not-open"));
            return;
        }
        PickerState now = running.get();
        // Vote counts come only from the last round, keyed by pin id. Pins missing from that
        // round, or all pins when no round has run, show 0.
        java.util.Map<String, Integer> counts =
                new java.util.HashMap<>();
        now.lastRound().ifPresent(r -> r.count().counts().forEach(
                c -> counts.put(c.choice(), c.votes())));
        source.reply(m.get("picker.list-header",
                "season", Integer.toString(now.season()),
                "count", Integer.toString(now.standing().size())));
        for (PickerState.Pin pin
                : PickerService.sorted(now.standing())) {
            PickerMap.Verdict v =
                    picker.verdict(pin.x(), pin.z());
            // Suggested pins use their own line template. Labels are passed through the seed's
            // scrub before display, the verdict headline is flattened to plain text, and a pin
            // with no owner shows an empty "by".
            source.reply(m.get(
                    pin.suggested() ? "picker.list-line-suggested"
                            : "picker.list-line",
                    "pin", pin.id(),
                    "name", picker.seed().scrub(pin.label()),
                    "by", pin.owner().map(o -> o.name()).orElse(""),
                    "verdict", Messages.plain(v.headline(m)),
                    "votes", Integer.toString(
                            counts.getOrDefault(pin.id(), 0)),
                    "x", Integer.toString(pin.x()),
                    "z", Integer.toString(pin.z())));
        }
        // A voting round in progress prints the ranked or single-vote hint with its round number.
        // If no round is voting, the pinning hint appears only while pinning is open; otherwise no
        // footer is sent.
        now.voting().ifPresentOrElse(r -> source.reply(m.get(
                        r.method() == Tally.Method.RANKED
                                ? "picker.list-ranked" : "picker.list-vote",
                        "round", Integer.toString(r.number()))),
                () -> {
                    if (now.pinning()) {
                        source.reply(m.get("picker.list-pin"));
                    }
                });
    }

    /**
     * Voting needs a player, because a console has no PlayerId. The greedy "pins" text is split
     * into words by Words.of, so several pins can be named in one command and PickerService.vote
     * interprets the list.
     */
    void vote(CommandSource source, Arguments a) {
        Optional<PlayerId> player = source.player();
        if (player.isEmpty()) {
            source.reply(messages().get("picker.player-only"));
            return;
        }
        reply(source, picker.vote(player.get(),
                Words.of(a.string("pins"))));
    }

    /**
     * Pins the caller's current block column. The name argument is optional, and an empty string
     * is passed when it is absent.
     */
    void here(CommandSource source, Arguments a) {
        java.util.Optional<PlayerId> player = source.player();
        if (player.isEmpty()) {
            source.reply(messages().get("picker.player-only"));
            return;
        }
        Position at = platform.players().position(player.get());
        // Only the overworld is accepted, since pins store just x and z. A player standing in any
        // other dimension gets the overworld-only message and nothing is pinned.
        if (!at.dimension().equals("minecraft:overworld")) {
            source.reply(messages().get("picker.overworld-only"));
            return;
        }
        reply(source, picker.pin(player.get(), at.blockX(), at.blockZ(),
                a.optionalString("name").orElse("")));
    }

    /** Unpin, as a moderator when the source holds the moderate permission. */
    void unpin(CommandSource source, Arguments a) {
        Optional<PlayerId> player = source.player();
        // Console (no player) moderates.
        boolean moderator = player.map(p -> platform.permissions()
                        .has(p, "seasons.picker.moderate"))
                .orElse(true);
        // The pin id is normalised by pin(a). A console source always counts as a moderator here,
        // while a player counts as one only with the moderate permission.
        reply(source, picker.unpin(
                player.orElse(new PlayerId(new java.util.UUID(0, 0))),
                pin(a), moderator));
    }

    /**
     * Shows one pin's full verdict: position, biome ("?" when unknown) and distance from origin.
     * Optional lines follow for the stronghold distance, the nearest earlier season's location, a
     * good-site line, each warning and note, any bypass, and preview progress.
     */
    void info(CommandSource source, Arguments a) {
        Messages m = messages();
        Optional<PickerState.Pin> found = picker.state()
                .flatMap(s -> s.pin(pin(a)));
        if (found.isEmpty()) {
            source.reply(m.get("picker.no-pin", "pin", pin(a)));
            return;
        }
        PickerState.Pin pin = found.get();
        PickerMap.Verdict v = picker.verdict(pin.x(), pin.z());
        source.reply(m.get("picker.info",
                "pin", pin.id(),
                "name", picker.seed().scrub(pin.label()),
                "x", Integer.toString(pin.x()),
                "z", Integer.toString(pin.z()),
                "biome", v.biome().map(PickerService::biomeName)
                        .orElse("?"),
                "origin", PickerMap.blocks(v.fromOrigin())));
        v.strongholdDistance().ifPresent(d -> source.reply(m.get(
                "picker.info-stronghold",
                "distance", PickerMap.blocks(d))));
        // nearest and nearestDistance are separate optionals, so a nearest location without a
        // distance prints 0.
        v.nearest().ifPresent(l -> source.reply(m.get(
                "picker.info-nearest",
                "season", Integer.toString(l.season()),
                "distance", PickerMap.blocks(
                        v.nearestDistance().orElse(0L)))));
        if (v.good()) {
            source.reply(m.get("picker.verdict.good-line"));
        }
        v.warnings().forEach(w -> source.reply(m.get("picker.warning-line",
                "warning", Messages.plain(w))));
        v.notes().forEach(w -> source.reply(m.get("picker.note-line",
                "note", Messages.plain(w))));
        pin.bypass().ifPresent(b -> source.reply(m.get(
                "picker.info-bypass",
                "reason", b.reason(), "by", b.by())));
        // The preview line is skipped entirely for pins whose preview state is NONE. The state
        // text is looked up as "picker.preview." plus the state id, and a missing version prints
        // "?".
        if (pin.preview().state() != PickerState.PreviewState.NONE) {
            source.reply(m.get("picker.info-preview",
                    "state", m.text("picker.preview."
                            + pin.preview().state().id()),
                    "done", Integer.toString(pin.preview().done()),
                    "total", Integer.toString(pin.preview().total()),
                    "version", pin.preview().version().orElse("?")));
        }
    }

    /**
     * Teleports the calling player to a pin. The console is refused because there is nobody to
     * move, and an unknown pin id gets the no-pin message.
     */
    void tp(CommandSource source, Arguments a) {
        Optional<PlayerId> player = source.player();
        if (player.isEmpty()) {
            source.reply(messages().get("picker.player-only"));
            return;
        }
        Optional<PickerState.Pin> found = picker.state()
                .flatMap(s -> s.pin(pin(a)));
        if (found.isEmpty()) {
            source.reply(messages().get("picker.no-pin", "pin", pin(a)));
            return;
        }
        PickerState.Pin pin = found.get();
        // Land on the surface height at the pin.
        platform.world().surface("minecraft:overworld",
                        pin.x(), pin.z())
                .thenAccept(y -> platform.scheduler().runGlobal(() -> {
                    // Runs as a global scheduler task after the asynchronous surface lookup
                    // completes, so the move and the reply happen after the height is known.
                    // Adding 0.5 centres the player on the block column, so pin x = 120 lands at
                    // 120.5.
                    go.accept(player.get(), new Position(
                            "minecraft:overworld", pin.x() + 0.5,
                            y, pin.z() + 0.5, 0, 0));
                    source.reply(messages().get("picker.tp",
                            "pin", pin.id(), "name", pin.label()));
                }));
    }

    /**
     * Normalises a typed pin id by trimming it and lowercasing it with Locale.ROOT, so " A3" and
     * "a3" name the same pin regardless of the server's locale.
     */
    private static String pin(Arguments a) {
        return a.string("pin").strip().toLowerCase(Locale.ROOT);
    }

    /**
     * Only "--budget N" is read from the options. Other words are not checked, and a trailing
     * "--budget" with no value leaves the budget empty.
     */
    void open(CommandSource source, Arguments a) {
        java.util.List<String> words =
                Words.of(a.optionalString("options").orElse(""));
        OptionalInt budget = OptionalInt.empty();
        int at = words.indexOf("--budget");
        // The bounds check guarantees a following word exists. A non-numeric value such as
        // "--budget lots" aborts with the open-usage message before the picker is touched.
        if (at >= 0 && at + 1 < words.size()) {
            try {
                budget = OptionalInt.of(
                        Integer.parseInt(words.get(at + 1)));
            } catch (NumberFormatException e) {
                source.reply(messages().get("picker.open-usage"));
                return;
            }
        }
        reply(source, picker.open(picker.by(source), budget));
    }

    void close(CommandSource source, Arguments a) {
        reply(source, picker.close(picker.by(source)));
    }

    /**
     * The survey line is always sent first, even when no picker exists. While the survey runs, its
     * fractional progress is shown as a rounded percentage, so 0.456 becomes "46%". Otherwise the
     * line shows the stronghold count and version of a finished survey, or the not-surveyed text.
     */
    void status(CommandSource source, Arguments a) {
        Messages m = messages();
        java.util.Optional<PickerState> state = picker.state();
        Survey survey = picker.survey();
        source.reply(m.get("picker.status-survey",
                "state", survey.running()
                        ? m.text("picker.surveying-now",
                                "progress", Math.round(
                                        survey.progress() * 100.0) + "%")
                        : survey.result()
                                .map(r -> m.text("picker.surveyed",
                                        "strongholds",
                                        Integer.toString(
                                                r.strongholds().size()),
                                        "version", r.version()))
                                .orElse(m.text("picker.not-surveyed"))));
        if (state.isEmpty()) {
            source.reply(m.get("picker.not-open"));
            return;
        }
        PickerState s = state.get();
        // The open or closed template is chosen from s.running(), and the pinning flag is rendered
        // as the open or shut text.
        source.reply(m.get(
                s.running() ? "picker.status-open" : "picker.status-closed",
                "season", Integer.toString(s.season()),
                "pins", Integer.toString(s.standing().size()),
                "pinning", m.text(s.pinning()
                        ? "picker.state-open" : "picker.state-shut")));
        // Preview usage is reported against the state's preview budget; a missing confirmed
        // version shows the unconfirmed text.
        source.reply(m.get("picker.status-previews",
                "used", Integer.toString(picker.previews().used()),
                "budget", Integer.toString(s.previewBudget()),
                "version", s.confirmedVersion()
                        .orElse(m.text("picker.unconfirmed"))));
        // Each version warning from the service is sent as its own reply line.
        picker.versionWarnings().forEach(source::reply);
    }

    /**
     * Accepts "on" or "off" in any case, because the word is lowercased before comparison;
     * anything else gets the pinning-usage message.
     */
    void pinning(CommandSource source, Arguments a) {
        String state = a.string("state").toLowerCase(Locale.ROOT);
        if (!state.equals("on") && !state.equals("off")) {
            source.reply(messages().get("picker.pinning-usage"));
            return;
        }
        reply(source, picker.pinning(state.equals("on"),
                picker.by(source)));
    }

    /**
     * Only the pin id is normalised; the new name is passed exactly as typed, including its case
     * and inner spaces.
     */
    void rename(CommandSource source, Arguments a) {
        reply(source, picker.rename(pin(a), a.string("name"),
                picker.by(source)));
    }

    /**
     * Always acts as a moderator, unlike unpin, because reaching this subcommand already required
     * the moderate permission.
     */
    void remove(CommandSource source, Arguments a) {
        reply(source, picker.unpin(
                source.player().orElse(new PlayerId(
                        new java.util.UUID(0, 0))),
                pin(a), true));
    }

    /**
     * Both the source pin and the target "into" pin are trimmed and lowercased, so ids match
     * however they were typed.
     */
    void merge(CommandSource source, Arguments a) {
        reply(source, picker.merge(pin(a),
                a.string("into").strip().toLowerCase(Locale.ROOT),
                picker.by(source)));
    }

    void bypass(CommandSource source, Arguments a) {
        reply(source, picker.bypass(pin(a), a.string("reason"),
                picker.by(source)));
    }

    /**
     * Parses order-independent option words into the round settings. Every recognised word is
     * removed from the list, and whatever remains triggers the start-usage message. For example, a
     * kind id plus "--ranked --time T --through 3" consumes all five words and starts that kind of
     * round, ranked, with duration T and "through" set to 3.
     */
    void start(CommandSource source, Arguments a) {
        java.util.List<String> words = new java.util.ArrayList<>(
                Words.of(a.optionalString("options").orElse("")));
        PickerState.RoundKind kind = PickerState.RoundKind.SINGLE;
        // Each RoundKind removes its id word if present, so when several kind ids are typed, the
        // one latest in enum order wins. When none is typed the kind stays SINGLE.
        for (PickerState.RoundKind k : PickerState.RoundKind.values()) {
            if (words.remove(k.id())) {
                kind = k;
            }
        }
        // Without --ranked the method stays empty, leaving the choice to the service; --anyway is
        // just a flag passed through.
        Optional<Tally.Method> method = Optional.empty();
        if (words.remove("--ranked")) {
            method = Optional.of(Tally.Method.RANKED);
        }
        boolean anyway = words.remove("--anyway");
        Optional<java.time.Duration> time = Optional.empty();
        // Find "--time" followed by a duration.
        int at = words.indexOf("--time");
        // A "--time" with no following word fails this check and stays in the list, so the final
        // leftover test reports usage. An unparseable duration reports usage at once.
        if (at >= 0 && at + 1 < words.size()) {
            time = PickerService.time(words.get(at + 1));
            if (time.isEmpty()) {
                source.reply(messages().get("picker.start-usage"));
                return;
            }
            // The value is removed before the flag, because removing the flag first would shift
            // the value down to index at.
            words.remove(at + 1);
            words.remove(at);
        }
        OptionalInt through = OptionalInt.empty();
        at = words.indexOf("--through");
        if (at >= 0 && at + 1 < words.size()) {
            try {
                // Values below 2 are raised to 2, so "--through 1" or "--through -5" both become
                // 2. Non-numeric values report usage.
                through = OptionalInt.of(Math.max(2,
                        Integer.parseInt(words.get(at + 1))));
            } catch (NumberFormatException e) {
                source.reply(messages().get("picker.start-usage"));
                return;
            }
            words.remove(at + 1);
            words.remove(at);
        }
        // Any leftover word means the input was unrecognised, for example a misspelt flag or a
        // second copy of a flag, since remove() drops only the first occurrence.
        if (!words.isEmpty()) {
            source.reply(messages().get("picker.start-usage"));
            return;
        }
        reply(source, picker.startRound(kind, method, time, through,
                anyway, picker.by(source)));
    }

    /**
     * Takes a single duration word parsed by PickerService.time. An unparseable value reuses the
     * start-usage message.
     */
    void extend(CommandSource source, Arguments a) {
        java.util.Optional<java.time.Duration> time =
                PickerService.time(a.string("time"));
        if (time.isEmpty()) {
            source.reply(messages().get("picker.start-usage"));
            return;
        }
        reply(source,
                picker.extend(time.get(), picker.by(source)));
    }

    void end(CommandSource source, Arguments a) {
        reply(source, picker.endRound(picker.by(source)));
    }

    void tie(CommandSource source, Arguments a) {
        reply(source, picker.breakTie(pin(a), picker.by(source)));
    }

    void winner(CommandSource source, Arguments a) {
        reply(source, picker.pickWinner(pin(a), picker.by(source)));
    }

    /**
     * The count is already limited to 1–1000 by the integer argument in node().
     */
    void tally(CommandSource source, Arguments a) {
        reply(source, picker.tally(pin(a),
                (int) a.integer("count"), picker.by(source)));
    }

    void suggest(CommandSource source, Arguments a) {
        reply(source, picker.suggest(picker.by(source)));
    }

    void drop(CommandSource source, Arguments a) {
        reply(source, picker.dropSuggestion(pin(a),
                picker.by(source)));
    }

    /**
     * The command tree limits x and z to ±30,000,000. The name is optional and becomes an empty
     * string when omitted.
     */
    void add(CommandSource source, Arguments a) {
        reply(source, picker.addSuggestion(
                (int) a.integer("x"), (int) a.integer("z"),
                a.optionalString("name").orElse(""),
                picker.by(source)));
    }

    /**
     * prepare without --confirm passes false, and the "--confirm" literal path passes true;
     * PickerService decides what each mode does.
     */
    void prepare(CommandSource source, Arguments a) {
        reply(source, picker.prepare(false, picker.by(source)));
    }

    void prepareConfirmed(CommandSource source, Arguments a) {
        reply(source, picker.prepare(true, picker.by(source)));
    }

    /**
     * The word "none", in any case after normalisation, clears the focus by passing an empty
     * Optional. Any other word is treated as a pin id.
     */
    void focus(CommandSource source, Arguments a) {
        String pin = pin(a);
        reply(source, picker.focus(pin.equals("none")
                ? Optional.empty() : Optional.of(pin),
                picker.by(source)));
    }

    /**
     * The view word is trimmed and lowercased. Only "flat" and "perspective" are suggested, but
     * any word reaches the service.
     */
    void present(CommandSource source, Arguments a) {
        reply(source, picker.present(
                a.string("view").strip().toLowerCase(Locale.ROOT),
                picker.by(source)));
    }

    /**
     * Chunks are limited to 0–1,000,000 by the command tree.
     */
    void budget(CommandSource source, Arguments a) {
        reply(source, picker.budget((int) a.integer("chunks"),
                picker.by(source)));
    }

    /**
     * Accept options: "--confirm" may appear anywhere, and everything after "--bypass" becomes the
     * reason. For example, "--confirm --bypass too far out" gives confirm = true and reason "too
     * far out". A bare "--bypass" yields a present but empty reason.
     */
    void accept(CommandSource source, Arguments a) {
        java.util.List<String> words = new java.util.ArrayList<>(
                Words.of(a.optionalString("options").orElse("")));
        // Removed before the bypass split, so "--bypass spawn --confirm" still sets confirm and
        // leaves the reason as just "spawn".
        boolean confirm = words.remove("--confirm");
        Optional<String> reason = Optional.empty();
        // Everything after "--bypass" is the bypass reason.
        int at = words.indexOf("--bypass");
        if (at >= 0) {
            java.util.List<String> rest =
                    words.subList(at + 1, words.size());
            reason = Optional.of(String.join(" ", rest));
            // Only the words before "--bypass" are kept for the leftover check; a copy is taken
            // because subList is a view of the list it comes from.
            words = new java.util.ArrayList<>(words.subList(0, at));
        }
        if (!words.isEmpty()) {
            source.reply(messages().get("picker.accept-usage"));
            return;
        }
        // Unlike the other handlers, accept receives the source itself and does its own replying.
        picker.accept(source, confirm, reason);
    }

    /**
     * The radius defaults to 1000 blocks when omitted; a typed radius is limited to 16–100000 by
     * the command tree.
     */
    void pregen(CommandSource source, Arguments a) {
        int radius = a.values().containsKey("radius")
                ? (int) a.integer("radius") : 1000;
        reply(source, picker.pregenerate(radius, picker.by(source)));
    }

    /**
     * Parse a moderation action given as words and run it.
     * {@code args} are the whitespace words after the action.
     * Returns an error message for unknown or malformed input.
     */
    public Optional<Message> moderate(CommandSource source,
            String action, java.util.List<String> args) {
        // Each action maps to its ordered argument names. A "*" prefix means the rest of the words
        // joined by spaces, "#" means an integer, and the key stored in Arguments is the name
        // without its prefix. The keys match what the handlers read, so the same handler code
        // serves both entry points.
        java.util.Map<String, java.util.List<String>> shapes =
                java.util.Map.ofEntries(
                java.util.Map.entry("open", java.util.List.of("*options")),
                java.util.Map.entry("close", java.util.List.of()),
                java.util.Map.entry("pinning", java.util.List.of("state")),
                java.util.Map.entry("rename",
                        java.util.List.of("pin", "*name")),
                java.util.Map.entry("remove", java.util.List.of("pin")),
                java.util.Map.entry("merge",
                        java.util.List.of("pin", "into")),
                java.util.Map.entry("bypass",
                        java.util.List.of("pin", "*reason")),
                java.util.Map.entry("start",
                        java.util.List.of("*options")),
                java.util.Map.entry("extend", java.util.List.of("time")),
                java.util.Map.entry("end", java.util.List.of()),
                java.util.Map.entry("tie", java.util.List.of("pin")),
                java.util.Map.entry("winner", java.util.List.of("pin")),
                java.util.Map.entry("tally",
                        java.util.List.of("pin", "#count")),
                java.util.Map.entry("suggest", java.util.List.of()),
                java.util.Map.entry("drop", java.util.List.of("pin")),
                java.util.Map.entry("prepare", java.util.List.of()),
                java.util.Map.entry("prepare-confirm", java.util.List.of()),
                java.util.Map.entry("budget", java.util.List.of("#chunks")),
                java.util.Map.entry("focus", java.util.List.of("pin")),
                java.util.Map.entry("present",
                        java.util.List.of("view")));
        // An action missing from the table (for example "tp", "accept" or "pregen") is rejected
        // with the unknown-action message, so those actions stay reachable only through the
        // command tree.
        java.util.List<String> shape = shapes.get(action);
        if (shape == null) {
            return Optional.of(messages().get(
                    "picker.unknown-action", "action", action));
        }
        java.util.Map<String, Object> values =
                new java.util.HashMap<>();
        // Walks the shape against the words by position. Words past the end of a shape that has no
        // "*" entry are not read.
        for (int i = 0; i < shape.size(); i++) {
            String name = shape.get(i);
            boolean rest = name.startsWith("*");
            boolean number = name.startsWith("#");
            String key = (rest || number) ? name.substring(1)
                    : name;
            // Running out of words is allowed only at a "*" entry; the key is then left absent, so
            // optionalString returns empty and open or start see no options. A missing required
            // word, such as "remove" with no pin, returns the unknown-action message.
            if (i >= args.size()) {
                if (rest) {
                    break;
                }
                return Optional.of(messages().get(
                        "picker.unknown-action", "action", action));
            }
            // For "rename" with words ["a3", "Old", "Mill"], index 0 stores pin = "a3" and the
            // "*name" entry at index 1 joins "Old Mill".
            String value = rest
                    ? String.join(" ", args.subList(i, args.size()))
                    : args.get(i);
            // "#" values are trimmed and parsed as int, so "tally a3 x" returns the unknown-action
            // message. No range check happens here, unlike the command tree's 1–1000 for count.
            if (number) {
                try {
                    values.put(key, Integer.parseInt(value.strip()));
                } catch (NumberFormatException e) {
                    return Optional.of(messages().get(
                            "picker.unknown-action", "action", action));
                }
            } else {
                values.put(key, value);
            }
        }
        // The handlers do their own validation and reply to the source directly; an error from
        // them is not returned through this method's result.
        Arguments a = new Arguments(values);
        switch (action) {
            case "open" -> open(source, a);
            case "close" -> close(source, a);
            case "pinning" -> pinning(source, a);
            case "rename" -> rename(source, a);
            case "remove" -> remove(source, a);
            case "merge" -> merge(source, a);
            case "bypass" -> bypass(source, a);
            case "start" -> start(source, a);
            case "extend" -> extend(source, a);
            case "end" -> end(source, a);
            case "tie" -> tie(source, a);
            case "winner" -> winner(source, a);
            case "tally" -> tally(source, a);
            case "suggest" -> suggest(source, a);
            case "drop" -> drop(source, a);
            case "prepare" -> prepare(source, a);
            case "prepare-confirm" -> prepareConfirmed(source, a);
            case "budget" -> budget(source, a);
            case "focus" -> focus(source, a);
            case "present" -> present(source, a);
            default -> {
                return Optional.of(messages().get(
                        "picker.unknown-action", "action", action));
            }
        }
        // An empty result means only that the words matched a shape and a handler ran.
        // Service-level failures have already been sent to the source.
        return Optional.empty();
    }
}
