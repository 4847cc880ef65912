/*
 * Drives the admin setup wizard and its maintenance commands: showing steps, recording choices,
 * taking checkpoints and rolling back, crediting past seasons, and finishing or reopening setup.
 * Every command reads and writes the persistent state through Setup, and hands real work to
 * Actions. Each sender's place in the wizard and any pending confirmation are kept per
 * Optional<PlayerId>, so all console senders share the empty key. Work that completes
 * asynchronously (checkpoints, rollback plans and rollbacks) always replies on the platform's
 * global scheduler.
 */
package com.syletia.seasons.core.setup;

import com.syletia.seasons.core.audit.AuditLog;
import com.syletia.seasons.core.command.ArgumentType;
import com.syletia.seasons.core.command.Arguments;
import com.syletia.seasons.core.command.CommandNode;
import com.syletia.seasons.core.command.CommandSource;
import com.syletia.seasons.core.command.Words;
import com.syletia.seasons.core.config.ConfigHolder;
import com.syletia.seasons.core.message.Message;
import com.syletia.seasons.core.message.Messages;
import com.syletia.seasons.core.player.PlayerRecord;
import com.syletia.seasons.core.player.PlayerStore;
import com.syletia.seasons.core.port.Menus;
import com.syletia.seasons.core.port.Platform;
import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.port.PlayerRef;
import com.syletia.seasons.core.port.Position;
import com.syletia.seasons.core.season.HumanTime;
import com.syletia.seasons.core.season.SeasonState;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.regex.Pattern;

/**
 * The {@code setup} commands. {@link SetupWizard} defines the steps; this
 * walks an admin through them, as a form for players who can be shown one
 * and as chat lines otherwise. Every command here works with no form at all.
 */
public final class SetupCommands {
    /**
     * Checked on the root node and checked again when a form button is pressed, since the window
     * can outlive the permission.
     */
    private static final String PERMISSION = "seasons.admin.season";
    /**
     * Flag word for rollback; it is also offered among the rollback suggestions.
     */
    private static final String DRY_RUN = "--dry-run";
    /**
     * Both the finish subcommand word and the Pending name that marks a finish confirmation, as
     * opposed to a rollback one, which holds a checkpoint name.
     */
    private static final String CONFIRM = "confirm";
    /**
     * Checkpoint names: a lowercase letter or digit, then up to 31 lowercase letters, digits or
     * hyphens, so 1 to 32 characters in all.
     */
    private static final Pattern NAME =
            Pattern.compile("[a-z0-9][a-z0-9-]{0,31}");
    /**
     * How long a finish or rollback confirmation stays valid after it is asked for.
     */
    private static final Duration TO_CONFIRM = Duration.ofMinutes(1);
    /**
     * At most this many conflicting positions are listed when a rollback plan has conflicts.
     */
    private static final int SHOWN = 10;

    private final Platform platform;
    private final ConfigHolder config;
    private final Setup setup;
    /**
     * Read on each use, so the recorded season is always current rather than fixed at
     * construction.
     */
    private final Supplier<Optional<SeasonState>> season;
    private final PlayerStore players;
    /**
     * Re-evaluated on every check and finish, so the results reflect the server at that moment.
     */
    private final Supplier<List<SetupChecks.Line>> checks;
    private final AuditLog audit;
    private final Clock clock;
    private final Actions actions;
    /**
     * A confirmation waiting for a repeat command: name is CONFIRM for finish, or the checkpoint
     * name for rollback.
     */
    private record Pending(String name, Instant expires) { }

    /**
     * One pending confirmation per sender; a new finish or rollback request replaces whichever was
     * there.
     */
    private final Map<Optional<PlayerId>, Pending> pending = new HashMap<>();

    /** Work the setup steps hand off to the rest of the plugin. */
    public interface Actions {
        /** Open the given season. */
        void init(CommandSource source, int season);
        /** Apply a preset; {@code then} runs once it has been applied. */
        void preset(CommandSource source, String size, Runnable then);
        /** Set one value. */
        void set(CommandSource source, String path, String value);
        /**
         * Run when the museum step's create choice is picked.
         */
        void museum(CommandSource source);
        /**
         * Receives the chosen OLD_WORLD choice id as the world name.
         */
        void suggestZone(CommandSource source, String worldName);
        /**
         * Run by the hall step's check choice.
         */
        void hallCheck(CommandSource source);
        /** Lines describing the integrations. */
        List<Message> integrations();
    }

    /**
     * The step last shown to each sender, so a typed choose or skip applies to the step that was
     * on screen rather than the recorded current one.
     */
    private final Map<Optional<PlayerId>, SetupWizard.Step> at = new HashMap<>();

    public SetupCommands(Platform platform, ConfigHolder config, Setup setup,
                         Supplier<Optional<SeasonState>> season, PlayerStore players,
                         Supplier<List<SetupChecks.Line>> checks, AuditLog audit,
                         Clock clock, Actions actions) {
        this.platform = platform;
        this.config = config;
        this.setup = setup;
        this.season = season;
        this.players = players;
        this.checks = checks;
        this.audit = audit;
        this.clock = clock;
        this.actions = actions;
    }

    /** The {@code setup} command tree. */
    public CommandNode node() {
        // Both choose forms, with and without a greedy answer, go to the same method; past only
        // accepts seasons of 1 or more; finish and finish confirm also share a method.
        return CommandNode.literal("setup").permission(PERMISSION).executes(this::open)
                .then(CommandNode.literal("next").executes(this::next))
                .then(CommandNode.literal("step")
                        .then(CommandNode.argument("step", ArgumentType.word())
                                .suggests((src, pos) -> steps()).executes(this::step)))
                .then(CommandNode.literal("choose")
                        .then(CommandNode.argument("choice", ArgumentType.word()).executes(this::choose)
                                .then(CommandNode.argument("answer", ArgumentType.greedy())
                                        .executes(this::choose))))
                .then(CommandNode.literal("skip").executes(this::skip))
                .then(CommandNode.literal("check").executes(this::check))
                .then(CommandNode.literal("checkpoint").executes(this::checkpoint)
                        .then(CommandNode.argument("name", ArgumentType.word()).executes(this::checkpoint)))
                .then(CommandNode.literal("rollback").executes(this::rollback)
                        .then(CommandNode.argument("options", ArgumentType.greedy())
                                .suggests((src, pos) -> checkpoints())
                                .executes(this::rollback)))
                .then(CommandNode.literal("enforce")
                        .then(CommandNode.literal("on").executes((src, a) -> enforce(src, true)))
                        .then(CommandNode.literal("off").executes((src, a) -> enforce(src, false))))
                .then(CommandNode.literal("past")
                        .then(CommandNode.argument("season", ArgumentType.integer(1, Integer.MAX_VALUE))
                                .then(CommandNode.argument("players", ArgumentType.greedy()).executes(this::past))))
                .then(CommandNode.literal("finish").executes(this::finish)
                        .then(CommandNode.literal(CONFIRM).executes(this::finish)))
                .then(CommandNode.literal("reopen").executes(this::reopen))
                .build();
    }

    /**
     * Step ids in wizard order, used for tab suggestions and the unknown-step reply.
     */
    private static List<String> steps() {
        return SetupWizard.Step.ALL.stream().map(SetupWizard.Step::id).toList();
    }

    /**
     * Copied into a mutable list because Stream.toList returns an unmodifiable one and the dry-run
     * flag is appended.
     */
    private List<String> checkpoints() {
        List<String> names = new ArrayList<>(
                setup.state().checkpoints().stream().map(SetupState.Checkpoint::name).toList());
        names.add(DRY_RUN);
        return names;
    }

    // --- the steps ---------------------------------------------------------

    void open(CommandSource source, Arguments arguments) {
        // Always starts from the step the saved state says is current, whatever was shown before.
        show(source, SetupWizard.current(setup.state()));
    }

    void step(CommandSource source, Arguments arguments) {
        Optional<SetupWizard.Step> step = SetupWizard.Step.of(arguments.string("step"));
        if (step.isEmpty()) {
            source.reply(messages().get("setup.no-step", "steps", String.join(", ", steps())));
            return;
        }
        show(source, step.get());
    }

    /**
     * Only reports the current step; it neither shows nor advances it.
     */
    void next(CommandSource source, Arguments arguments) {
        if (!setup.active()) {
            source.reply(messages().get("setup.not-active"));
            return;
        }
        SetupWizard.Step step = SetupWizard.current(setup.state());
        source.reply(messages().get("setup.next",
                "step", title(step), "n", Integer.toString(step.number()),
                "of", Integer.toString(SetupWizard.Step.ALL.size())));
    }

    private void show(CommandSource source, SetupWizard.Step step) {
        // Recorded before showing, so later typed choose and skip commands act on this step.
        at.put(source.player(), step);
        // A player gets a form when one can be opened; otherwise the step is listed in chat.
        if (source.player().isPresent() && form(source, source.player().get(), step)) return;
        lines(source, step);
    }

    /** The step as a form with buttons. False when the form could not be opened. */
    private boolean form(CommandSource source, PlayerId player, SetupWizard.Step step) {
        // Copied so the form owns its own list.
        List<Message> body = new ArrayList<>(body(step));
        // The season step asks for the season number as text.
        List<Menus.Field> fields = step == SetupWizard.Step.SEASON
                ? List.<Menus.Field>of(new Menus.Field.Text("answer",
                    messages().get("setup.step.season.field"), "1", 6))
                : List.of();

        List<Menus.Button> buttons = new ArrayList<>();
        for (SetupWizard.Choice choice : step.choices()) {
            // Button ids are command-like strings that the callback below parses back.
            buttons.add(new Menus.Button("choose " + choice.id(), label(step, choice)));
        }
        // Step numbers are 1-based, so the previous step sits at index number - 2: on step 3 the
        // back button points to ALL.get(1), which is step 2. Step 1 gets no back button.
        if (step.number() > 1) {
            buttons.add(new Menus.Button("step "
                    + SetupWizard.Step.ALL.get(step.number() - 2).id(), messages().get("setup.back")));
        }
        // The review step cannot be skipped, matching skip(), which refuses it.
        if (step != SetupWizard.Step.REVIEW) {
            buttons.add(new Menus.Button("skip", messages().get("setup.skip")));
        }
        buttons.add(new Menus.Button("close", messages().get("setup.close")));

        Menus.Form form = new Menus.Form(messages().get("setup.title",
                "step", title(step), "n", Integer.toString(step.number()),
                "of", Integer.toString(SetupWizard.Step.ALL.size())),
                body, fields, buttons);
        // Returns whatever openForm reports; false makes show() fall back to chat lines.
        return platform.menus().openForm(player, form, (button, values) -> {
            // The window was open; the permission may not be.
            if (!platform.permissions().has(player, PERMISSION)) return;
            if (button.startsWith("choose ")) {
                // A button whose choice id is no longer on the step is ignored; a missing answer
                // field becomes an empty Optional.
                step.choice(button.substring("choose ".length()))
                        .ifPresent(choice -> choose(source, step, choice,
                                Optional.ofNullable(values.get("answer"))));
            } else if (button.startsWith("step ")) {
                SetupWizard.Step.of(button.substring("step ".length())).ifPresent(to -> show(source, to));
            } else if (button.equals("skip")) {
                skip(source, step);
            }
            // "close" does nothing.
        });
    }

    /**
     * Choices are numbered from 1 for reading, but the choice id is what gets typed back.
     */
    private void lines(CommandSource source, SetupWizard.Step step) {
        source.reply(messages().get("setup.heading", "step", title(step),
                "n", Integer.toString(step.number()), "of", Integer.toString(SetupWizard.Step.ALL.size())));
        body(step).forEach(source::reply);
        for (int i = 0; i < step.choices().size(); i++) {
            SetupWizard.Choice choice = step.choices().get(i);
            source.reply(messages().get("setup.choice",
                    "n", Integer.toString(i + 1), "label", Messages.plain(label(step, choice)),
                    "choice", choice.id()));
        }
        source.reply(messages().get(step == SetupWizard.Step.REVIEW ? "setup.how-last" : "setup.how"));
    }

    /** What this step says, the recorded season on the season step, and any answer already given. */
    private List<Message> body(SetupWizard.Step step) {
        List<Message> body = new ArrayList<>();
        // Message keys are built from step ids, so every step needs a setup.step.<id>.body entry.
        body.add(messages().get("setup.step." + step.id() + ".body"));
        if (step == SetupWizard.Step.SEASON) {
            season.get().ifPresent(s -> body.add(messages().get("setup.step.season.recorded",
                    "season", Integer.toString(s.season()))));
        }
        // Answers are keyed by step id and set in done(), so a revisited step shows the earlier
        // pick.
        String answered = setup.state().answers().get(step.id());
        if (answered != null) body.add(messages().get("setup.answered", "answer", answered));
        return body;
    }

    private Message label(SetupWizard.Step step, SetupWizard.Choice choice) {
        return messages().get("setup.choice-label",
                "label", messages().text("setup.step." + step.id() + ".choices." + choice.id()),
                "tag", messages().text("setup.tag." + choice.tag().id()));
    }

    private String title(SetupWizard.Step step) {
        return messages().text("setup.step." + step.id() + ".title");
    }

    // --- choosing ----------------------------------------------------------

    void choose(CommandSource source, Arguments arguments) {
        // computeIfAbsent also stores the fallback current step as this sender's step.
        SetupWizard.Step step = at.computeIfAbsent(source.player(),
                p -> SetupWizard.current(setup.state()));
        Optional<SetupWizard.Choice> choice = step.choice(arguments.string("choice"));
        if (choice.isEmpty()) {
            source.reply(messages().get("setup.no-choice", "choice", arguments.string("choice")));
            return;
        }
        choose(source, step, choice.get(), arguments.optionalString("answer"));
    }

    void skip(CommandSource source, Arguments arguments) {
        // Same fallback as choose: the last shown step, else the recorded current step.
        skip(source, at.computeIfAbsent(source.player(), p -> SetupWizard.current(setup.state())));
    }

    /** Marks the step skipped unless it already has a state, and moves on to the next one. */
    private void skip(CommandSource source, SetupWizard.Step step) {
        // Review has nothing after it, so the sender is only told how to finish.
        if (step == SetupWizard.Step.REVIEW) {
            source.reply(messages().get("setup.how-last"));
            return;
        }
        // A step already marked, for example done, keeps its mark; only unmarked steps become
        // skipped.
        if (!setup.state().steps().containsKey(step.id())) {
            setup.update(setup.state().withStep(step.id(), "skipped"));
        }
        // The last step has no next, so nothing more is shown.
        step.next().ifPresent(next -> show(source, next));
    }

    private void choose(CommandSource source, SetupWizard.Step step, SetupWizard.Choice choice,
                        Optional<String> answer) {
        // The first choice on a step takes a checkpoint named after the step,
        // so the step can be rolled back. One checkpoint per step, not per choice.
        boolean needsSnapshot = setup.active() && setup.state().checkpoint(step.id()).isEmpty()
                && step != SetupWizard.Step.REVIEW;
        // Outside an active setup, for review, or once the step's checkpoint exists, the choice is
        // acted on at once.
        if (!needsSnapshot) {
            act(source, step, choice, answer);
            return;
        }
        // The checkpoint completes asynchronously; the choice is acted on once it is taken.
        setup.checkpoint(step.id()).whenCompleteAsync((done, failure) -> {
            if (failure != null) {
                source.reply(messages().get("setup.checkpoint.failed", "error", String.valueOf(failure.getMessage())));
                return;
            }
            act(source, step, choice, answer);
        }, platform.scheduler()::runGlobal);
    }

    private void act(CommandSource source, SetupWizard.Step step, SetupWizard.Choice choice,
                     Optional<String> answer) {
        // Recorded before any checks below, so even a rejected season answer appears in the audit
        // log.
        audit.record(actor(source), "setup", step.id(), choice.id(), answer.orElse(""));
        String path = "setup.step." + step.id() + ".";
        switch (step) {
            case PRESET -> {
                // Marking done is left to the callback, so a preset that never calls back leaves
                // the step open.
                actions.preset(source, choice.id(), () -> done(source, step, choice));
                return;          // the step is marked done when the preset calls back
            }
            case SEASON -> {
                int number = 0;
                // The answer is trimmed and parsed: " 3 " gives 3, while "abc" or a missing answer
                // leaves 0, which the check below rejects.
                try { number = Integer.parseInt(answer.orElse("").strip()); } catch (NumberFormatException ignored) { }
                if (number < 1) {
                    source.reply(messages().get("setup.step.season.number"));
                    return;
                }
                // Only open a season when none is recorded yet.
                if (season.get().isEmpty()) {
                    actions.init(source, number);
                    // The supplier is read again after init; if still empty the step stays open
                    // and is not marked done.
                    if (season.get().isEmpty()) return;    // no season was opened
                }
            }
            case MUSEUM -> {
                // Any other museum choice only falls through to the done check below.
                if (choice.id().equals("create")) {
                    actions.museum(source);
                    source.reply(messages().get(path + "how"));
                }
            }
            case OLD_WORLD -> {
                if (!choice.done()) {
                    actions.suggestZone(source, choice.id());
                    source.reply(messages().get(path + "how"));
                }
            }
            case STUFF -> {
                // Each choice sets one config path; an unrecognised id sets nothing but can still
                // be marked done below.
                switch (choice.id()) {
                    case "ender-vault" -> actions.set(source, "resets.enderChest", "vault");
                    case "ender-archive" -> actions.set(source, "resets.enderChest", "archive");
                    case "ender-keep" -> actions.set(source, "resets.enderChest", "keep");
                    case "pets-on" -> actions.set(source, "pets.enabled", "true");
                    case "pets-off" -> actions.set(source, "pets.enabled", "false");
                    case "egg-on" -> actions.set(source, "dragon.newEggEachSeason", "true");
                    case "egg-off" -> actions.set(source, "dragon.newEggEachSeason", "false");
                    default -> {
                    }
                }
            }
            case INTEGRATIONS -> {
                // Choices that are not done print the integration lines for the admin to act on.
                if (!choice.done()) actions.integrations().forEach(source::reply);
            }
            case HALL -> {
                // check runs the hall check; other not-done choices print their how-<choice>
                // instructions.
                if (choice.id().equals("check")) actions.hallCheck(source);
                else if (!choice.done()) source.reply(messages().get(path + "how-" + choice.id()));
            }
            case PAST, SPAWN -> {
                if (!choice.done()) source.reply(messages().get(path + "how-" + choice.id()));
            }
            case REVIEW -> {
                // Arguments.NONE stands in for typed arguments, since check and finish do not read
                // them.
                if (choice.id().equals("check")) check(source, Arguments.NONE);
                else finish(source, Arguments.NONE);
                return;     // check and finish report for themselves; there is no next step
            }
        }
        // Choices that are not done leave the step open after their instructions, so the admin can
        // come back to it.
        if (choice.done()) done(source, step, choice);
    }

    private void done(CommandSource source, SetupWizard.Step step, SetupWizard.Choice choice) {
        // Stores both the done mark and the choice id, which body() later shows as the answer.
        setup.update(setup.state().withStep(step.id(), "done").withAnswer(step.id(), choice.id()));
        source.reply(messages().get("setup.done-step", "step", title(step)));
        step.next().ifPresent(next -> show(source, next));
    }

    // --- check, finish, reopen --------------------------------------------

    void check(CommandSource source, Arguments arguments) {
        // The check supplier is called once, so the listed lines and the totals agree.
        List<SetupChecks.Line> lines = checks.get();
        for (SetupChecks.Line line : lines) {
            Messages messages = messages();
            // Exhaustive over the three levels, so a new level will not compile here until it has
            // a key.
            String base = switch (line.level()) {
                case PASS -> "setup.check.pass";
                case WARN -> "setup.check.warn";
                case FAIL -> "setup.check.fail";
            };
            source.reply(messages.get(base,
                    "area", messages().text("setup.check.area." + line.area()),
                    "what", Messages.plain(line.message())));
        }
        source.reply(messages().get("setup.check.total",
                "fails", count(lines, SetupChecks.Level.FAIL),
                "warnings", count(lines, SetupChecks.Level.WARN)));
    }

    /**
     * Returned as a String because it only fills message placeholders.
     */
    private static String count(List<SetupChecks.Line> lines, SetupChecks.Level level) {
        return Long.toString(lines.stream().filter(line -> line.level() == level).count());
    }

    /** A FAIL refuses to finish; a WARN needs the finish repeated within {@link #TO_CONFIRM}. */
    void finish(CommandSource source, Arguments arguments) {
        if (!setup.active()) {
            source.reply(messages().get("setup.not-active"));
            return;
        }
        List<SetupChecks.Line> lines = checks.get();
        boolean fails = lines.stream().anyMatch(line -> line.level() == SetupChecks.Level.FAIL);
        boolean warns = lines.stream().anyMatch(line -> line.level() == SetupChecks.Level.WARN);
        // Only a finish pending counts; a pending rollback for the same sender does not confirm a
        // finish.
        Pending asked = pending.get(source.player());
        boolean confirmed = asked != null && asked.name().equals(CONFIRM)
                && clock.instant().isBefore(asked.expires());
        // With one WARN and no pending: the lines are listed and a pending is stored. A second
        // finish within a minute finishes, whether or not the confirm word is typed. Any FAIL
        // refuses every time.
        if (fails || (warns && !confirmed)) {
            for (SetupChecks.Line line : lines) {
                if (line.level() == SetupChecks.Level.PASS) continue;
                source.reply(messages().get(line.level() == SetupChecks.Level.FAIL
                                ? "setup.check.fail" : "setup.check.warn",
                        "area", messages().text("setup.check.area." + line.area()),
                        "what", Messages.plain(line.message())));
            }
            if (fails) {
                source.reply(messages().get("setup.finish.fails"));
            } else {
                // Each unconfirmed attempt restarts the one-minute window.
                pending.put(source.player(), new Pending(CONFIRM, clock.instant().plus(TO_CONFIRM)));
                source.reply(messages().get("setup.finish.confirm"));
            }
            return;
        }
        // Cleared before finishing so a later finish needs its own confirmation.
        pending.remove(source.player());
        setup.finish();
        audit.record(actor(source), "setup", "finish", "ok",
                count(lines, SetupChecks.Level.WARN) + " warnings");
        source.reply(messages().get("setup.finish.done"));
    }

    void reopen(CommandSource source, Arguments arguments) {
        // Only operators, or the console, may reopen setup.
        if (!source.player().map(player -> platform.permissions().isOperator(player)).orElse(true)) {
            source.reply(messages().get("setup.reopen.operators"));
            return;
        }
        if (setup.active()) {
            source.reply(messages().get("setup.reopen.already"));
            return;
        }
        // The refusal is a message key supplied by Setup.
        Optional<String> refusal = setup.refusal();
        if (refusal.isPresent()) {
            source.reply(messages().get(refusal.get()));
            return;
        }
        setup.reopen();
        audit.record(actor(source), "setup", "reopen", "ok", "");
        source.reply(messages().get("setup.reopen.done"));
    }

    /**
     * Only an active setup can change enforcement; the flag lives in the saved setup state.
     */
    private void enforce(CommandSource source, boolean on) {
        if (!setup.active()) {
            source.reply(messages().get("setup.not-active"));
            return;
        }
        setup.update(setup.state().withEnforce(on));
        source.reply(messages().get(on ? "setup.enforce.on" : "setup.enforce.off"));
    }

    /**
     * Credit the named players with a season from before the current one.
     * Names with no record are reported as unknown; players with recorded
     * seasons past their archived ones, up to that season, are reported as
     * waiting and left unchanged.
     */
    void past(CommandSource source, Arguments arguments) {
        int number = arguments.integer("season");
        // With current season 5, past 4 is accepted and past 5 or 6 is refused; with no recorded
        // season every number is refused.
        if (season.get().isEmpty() || number >= season.get().get().season()) {
            // Only seasons before the current one count as past.
            source.reply(messages().get("setup.past.not-past", "season", Integer.toString(number)));
            return;
        }
        // Sets, so repeated names are reported once, in no fixed order.
        Set<String> unknown = new HashSet<>();
        Set<String> waiting = new HashSet<>();
        int added = 0;
        // Commas are turned into spaces before the text goes to Words.of, so names may be
        // separated by either.
        for (String name : Words.of(arguments.string("players").replace(',', ' '))) {
            // Every record is scanned per name and the first case-insensitive match on the last
            // known name wins.
            Optional<PlayerRecord> record = players.all().stream()
                    .filter(found -> found.lastName().equalsIgnoreCase(name)).findFirst();
            if (record.isEmpty()) { unknown.add(name); continue; }
            // Recorded seasons not yet archived, up to this one, hold the player back.
            if (record.get().seasons().keySet().stream().anyMatch(
                    played -> played > record.get().archivedThrough() && played <= number)) {
                waiting.add(record.get().lastName());
                continue;
            }
            // A player already credited with that season is left alone and not counted as added.
            if (!record.get().played(number)) {
                players.put(record.get().withPast(number, clock.instant()));
                added++;
            }
        }
        if (!unknown.isEmpty()) {
            source.reply(messages().get("setup.past.unknown", "names", String.join(", ", unknown)));
        }
        if (!waiting.isEmpty()) {
            source.reply(messages().get("setup.past.waiting", "names", String.join(", ", waiting)));
        }
        audit.record(actor(source), "setup", "past", "ok",
                "Season " + number + ": " + added + " players");
        // added-one is chosen only for exactly one player; zero uses the plural message.
        source.reply(messages().get(added == 1 ? "setup.past.added-one" : "setup.past.added",
                "count", Integer.toString(added), "season", Integer.toString(number)));
    }

    /** List the checkpoints, or take one to roll back to later. */
    void checkpoint(CommandSource source, Arguments arguments) {
        Optional<String> typed = arguments.optionalString("name");
        // With no name and existing checkpoints, the list is shown; with no name and none, a
        // checkpoint named manual is taken.
        if (typed.isEmpty() && !setup.state().checkpoints().isEmpty()) {
            source.reply(messages().get("setup.checkpoint.list"));
            for (SetupState.Checkpoint checkpoint : setup.state().checkpoints()) {
                source.reply(messages().get("setup.checkpoint.line", "name", checkpoint.name(),
                        "time", HumanTime.time(checkpoint.at().atZone(ZoneId.systemDefault()))));
            }
            source.reply(messages().get("setup.checkpoint.how"));
            return;
        }
        String name = typed.orElse("manual");
        // before-rollback is refused even though it matches the pattern, and names are checked
        // before setup is known to be active.
        if (!NAME.matcher(name).matches() || name.equals("before-rollback")) {
            source.reply(messages().get("setup.checkpoint.bad-name"));
            return;
        }
        if (!setup.active()) {
            source.reply(messages().get("setup.not-active"));
            return;
        }
        // The reply waits for the checkpoint to complete and runs on the global scheduler.
        setup.checkpoint(name).whenCompleteAsync((done, failure) -> source.reply(failure == null
                ? messages().get("setup.checkpoint.taken", "name", name)
                : messages().get("setup.checkpoint.failed", "error", String.valueOf(failure.getMessage()))),
                platform.scheduler()::runGlobal);
    }

    void rollback(CommandSource source, Arguments arguments) {
        // The flags are taken out of the words; what remains is the checkpoint name.
        List<String> words = new ArrayList<>(Words.of(arguments.optionalString("options").orElse("")));
        // List.remove(Object) removes the first match and reports whether one was found, so flags
        // can appear anywhere among the words.
        boolean dryRun = words.remove(DRY_RUN);
        boolean confirm = words.remove(CONFIRM);

        Optional<String> refusal = setup.refusal();
        if (refusal.isPresent()) {
            source.reply(messages().get(refusal.get()));
            return;
        }
        List<SetupState.Checkpoint> all = setup.state().checkpoints();
        Pending asked = pending.get(source.player());
        // confirm only works against a live rollback pending; a finish pending or an expired one
        // is treated as nothing to confirm.
        if (confirm && (asked == null || asked.name().equals(CONFIRM)
                || !clock.instant().isBefore(asked.expires()))) {
            source.reply(messages().get("setup.rollback.nothing"));
            return;
        }
        // Name order: the pending name when confirming, ignoring any typed name; else the first
        // remaining word; else the newest checkpoint. For example, "season --dry-run" dry-runs the
        // checkpoint named season.
        String name = confirm && asked != null ? asked.name()
                : words.isEmpty() ? (all.isEmpty() ? "" : all.getLast().name()) : words.getFirst();
        Optional<SetupState.Checkpoint> to = setup.state().checkpoint(name);
        if (to.isEmpty()) {
            source.reply(messages().get(all.isEmpty() ? "setup.rollback.none" : "setup.rollback.unknown",
                    "name", name));
            return;
        }
        // The plan is built asynchronously, then handled on the global scheduler.
        setup.plan(to.get()).whenCompleteAsync((plan, failure) -> {
            if (failure != null) {
                source.reply(messages().get("setup.rollback.failed", "error", String.valueOf(failure.getMessage())));
                return;
            }
            planned(source, plan, dryRun, confirm);
        }, platform.scheduler()::runGlobal);
    }

    /**
     * Without confirm, the plan is listed; conflicts then stop everything, dry-run stops after
     * listing, and otherwise a pending is stored. Only a confirmed, conflict-free plan is applied.
     */
    private void planned(CommandSource source, Setup.Plan plan, boolean dryRun, boolean confirm) {
        String name = plan.to().name();
        if (!confirm) {
            source.reply(messages().get("setup.rollback.would", "name", name,
                    "files", Integer.toString(plan.files().size()),
                    "blocks", Integer.toString(plan.blocks().size())));
            plan.files().forEach(file -> source.reply(messages().get("setup.rollback.file", "file", file)));
            plan.imports().forEach(cell -> source.reply(messages().get("setup.rollback.import", "cell", cell)));
        }
        // Conflicts clear any pending, so confirming afterwards finds nothing to confirm.
        if (plan.conflicts()) {
            pending.remove(source.player());
            // Show the count and only the first few conflicting positions.
            source.reply(messages().get("setup.rollback.conflicts", "count", Integer.toString(plan.touched().size())));
            // With 25 conflicting positions the count says 25 and the first 10 are listed.
            for (Position at : plan.touched().subList(0, Math.min(SHOWN, plan.touched().size()))) {
                source.reply(messages().get("setup.rollback.conflict",
                        "x", Integer.toString(at.blockX()), "y", Integer.toString(at.blockY()),
                        "z", Integer.toString(at.blockZ()), "dimension", at.dimension()));
            }
            return;
        }
        // --dry-run shows the plan and stops.
        if (dryRun) {
            source.reply(messages().get("setup.rollback.dry"));
            return;
        }
        if (!confirm) {
            // The checkpoint name is stored so confirm can recover it without it being typed
            // again.
            pending.put(source.player(), new Pending(name, clock.instant().plus(TO_CONFIRM)));
            source.reply(messages().get("setup.rollback.confirm"));
            return;
        }
        pending.remove(source.player());
        // The rollback result is an optional error text: empty means it worked, and a thrown
        // failure is turned into the same form.
        setup.rollback(plan, actor(source)).whenCompleteAsync((wrong, failure) -> {
            Optional<String> why = failure != null ? Optional.of(String.valueOf(failure.getMessage())) : wrong;
            audit.record(actor(source), "setup", "rollback " + name,
                    why.isEmpty() ? "ok" : "failed", why.orElse(plan.files().size() + " files"));
            source.reply(why.isEmpty() ? messages().get("setup.rollback.done", "name", name)
                    : messages().get("setup.rollback.failed", "error", why.get()));
        }, platform.scheduler()::runGlobal);
    }

    /** Forget a leaving player's pending confirmation and current step. */
    public void left(PlayerId player) {
        // Keys are wrapped in Optional.of to match the keys that command handlers store.
        pending.remove(Optional.of(player));
        at.remove(Optional.of(player));
    }

    private String actor(CommandSource source) {
        // The player's current name when the platform can find them, else the configured console
        // name.
        return source.player().flatMap(platform.players()::find).map(PlayerRef::name)
                .orElseGet(() -> messages().text("config.console-name"));
    }

    private Messages messages() {
        // Looked up on every call rather than stored, so each reply uses the config current at
        // that moment.
        return config.get().messages();
    }
}
