/*
 * Keeps each season's game-version record in step with the running game, and lets an operator view
 * or replace it through the version command. started and launched pass the running version to
 * seen, which builds the next record with SeasonFile.Game.seen and writes only when that record
 * differs; generatedOn and set build a new record directly. Every change goes through write, which
 * takes one of two paths. A programmatic change queues the file write and a full reload on the
 * SerialWriter, then applies the reloaded season on the global scheduler. An operator's change
 * goes to ConfigEdits with a before and after description. The ConfigHolder is the shared state:
 * it is read for the current record and replaced after background writes.
 */
package com.syletia.seasons.core.picker;

import com.syletia.seasons.core.command.ArgumentType;
import com.syletia.seasons.core.command.Arguments;
import com.syletia.seasons.core.command.CommandNode;
import com.syletia.seasons.core.command.CommandSource;
import com.syletia.seasons.core.command.Words;
import com.syletia.seasons.core.config.ConfigEdits;
import com.syletia.seasons.core.config.ConfigHolder;
import com.syletia.seasons.core.config.ConfigLoader;
import com.syletia.seasons.core.config.ConfigSnapshot;
import com.syletia.seasons.core.config.SeasonFile;
import com.syletia.seasons.core.config.SeasonFiles;
import com.syletia.seasons.core.log.SeasonsLog;
import com.syletia.seasons.core.message.Messages;
import com.syletia.seasons.core.port.Platform;
import com.syletia.seasons.core.season.SeasonState;
import com.syletia.seasons.core.store.SerialWriter;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * Each season's {@linkplain SeasonFile.Game game versions}, kept in the season's own
 * {@code seasons/<n>.yml}, and the {@code version} command that shows and sets them.
 *
 * <p>Versions the running game is seen on are added to the season's list; an operator can
 * replace the list, mark it as the last known, and set the version the world was generated on.
 */
public final class Versions {

    private static final Logger LOG = SeasonsLog.get();

    /**
     * A game version: a digit, then up to 31 letters, digits or {@code .+-}. Bounded, because
     * the value is echoed into chat and written into files.
     */
    static final Pattern VERSION = Pattern.compile("[0-9][0-9A-Za-z.+-]{0,31}");

    private final Platform platform;
    private final ConfigHolder config;

    private final ConfigLoader loader;
    private final ConfigEdits edits;
    private final SerialWriter writer;
    /**
     * Receives the snapshot after a background write has been applied, so the rest of the program
     * sees the new season file.
     */
    private final Consumer<ConfigSnapshot> reloaded;
    /**
     * The current season state, empty when there is none; started uses it to pick the season, and
     * set uses it to bound the season number.
     */
    private final Supplier<Optional<SeasonState>> season;
    /**
     * Passed to SeasonFiles.writeGame on every write, on both paths.
     */
    private final Path backups;
    /**
     * Applied once, on the root literal, so it guards both show and set.
     */
    private final String permission;

    public Versions(Platform platform, ConfigHolder config, ConfigLoader loader, ConfigEdits edits,
                    SerialWriter writer, Consumer<ConfigSnapshot> reloaded,
                    Supplier<Optional<SeasonState>> season, Path backups, String permission) {
        this.platform = platform;
        this.config = config;
        this.loader = loader;
        this.edits = edits;
        this.writer = writer;
        this.reloaded = reloaded;
        this.season = season;
        this.backups = backups;
        this.permission = permission;
    }

    /**
     * Read from the current snapshot on each call, so texts from a reload are used at once.
     */
    private Messages messages() {
        return config.get().messages();
    }

    /** Records the running game version for the current season, if there is one. */
    public void started() {
        // Without a season state nothing is recorded.
        season.get().ifPresent(s -> seen(s.season()));
    }

    /** Records the running game version for {@code season}, which has just launched. */
    public void launched(int season) {
        seen(season);
    }

    /** The running game was seen during {@code season} -- recorded when it isn't already. */
    private void seen(int season) {
        String version = platform.world().gameVersion();
        if (version.equals("unknown")) {
            return; // a platform that can't say; record nothing rather than something false
        }
        // The season's stored record, or Game.NONE when the config has no file for that season
        // yet, so the first sighting starts from an empty record.
        SeasonFile.Game game = config.get()
                .season(season)
                .map(SeasonFile::game)
                .orElse(SeasonFile.Game.NONE);
        SeasonFile.Game next = game.seen(version);
        // Records compare by equals, so a version that is already recorded produces no write and
        // no log line, and repeated start-ups leave the file alone.
        if (next.equals(game)) {
            return;
        }
        // An empty source selects the background path.
        write(season, next, Optional.empty());
        // Logged as soon as the write is queued, before it has run; a failed write is reported
        // separately, from inside write.
        LOG.info("Season {} now records game version {}", season, version);
    }

    /** Records that the world of {@code season} was generated on {@code version}. */
    public void generatedOn(int season, String version) {
        // The listed versions and the last-known flag are kept and only the generated-on version
        // is replaced; the value is stored as given and is not checked against VERSION here.
        SeasonFile.Game game = config.get()
                .season(season)
                .map(SeasonFile::game)
                .orElse(SeasonFile.Game.NONE);
        write(
                season,
                new SeasonFile.Game(game.versions(), game.lastKnown(), Optional.of(version)),
                Optional.empty());
    }

    /**
     * Write {@code game} into the season's own file and take the new config: in the background,
     * reloading afterwards, when programmatic ({@code by} empty), and via {@link ConfigEdits}
     * when an operator did it.
     */
    private void write(int season, SeasonFile.Game game, Optional<CommandSource> by) {
        // Resolved before the branch because both paths write the same file.
        Path file = loader.seasonFile(season);
        if (by.isEmpty()) {
            // The write and the full reload run together as one job on the serial writer, and the
            // result is handled back on the global scheduler.
            writer
                    .submit(() -> {
                        SeasonFiles.writeGame(file, backups, season, game);
                        return loader.load();
                    })
                    .whenComplete((result, failure) -> platform
                            .scheduler()
                            .runGlobal(() -> {
                                // Counts as loaded only when there was no failure, the reload
                                // returned a result, and the resulting snapshot contains this
                                // season; anything else is logged and the live config is left
                                // untouched.
                                Optional<SeasonFile> loaded = failure == null && result != null
                                        ? result.snapshot().flatMap(sn -> sn.season(season))
                                        : Optional.empty();
                                if (loaded.isEmpty()) {
                                    LOG.error(
                                            "Can't record season {}'s game versions: {}",
                                            season,
                                            failure == null
                                                    ? "the files don't load"
                                                    : failure.getMessage());
                                    return;
                                }
                                // Only this season's file is swapped into the snapshot that is
                                // live when the job completes, so every other section comes from
                                // the live config rather than from the reload.
                                ConfigSnapshot next =
                                        config.get().withSeason(season, loaded.get());
                                // The holder is updated before listeners are told, so they read
                                // the new snapshot.
                                config.set(next);
                                reloaded.accept(next);
                            }));
            return;
        }
        // The before text is the current record, for example its description followed by ",
        // generated on unknown" when no generated version is stored.
        SeasonFile.Game before = config.get()
                .season(season)
                .map(SeasonFile::game)
                .orElse(SeasonFile.Game.NONE);
        // An operator change is handed to ConfigEdits with the source, a labelled before and after
        // description, the target file, the write action, the failure message key and an empty
        // follow-up.
        edits.edit(
                by.get(),
                new ConfigEdits.Change(
                        "seasons/" + season + ".yml game",
                        before.describe()
                                + ", generated on "
                                + before.generatedOn().orElse("unknown"),
                        game.describe()
                                + ", generated on "
                                + game.generatedOn().orElse("unknown")),
                file,
                () -> SeasonFiles.writeGame(file, backups, season, game),
                "version.failed",
                () -> {});
    }

    /**
     * The tree is "version show" and "version set <season> <version> [options]". The season must
     * be at least 1, the version is a single word (the comma list), and options take the rest of
     * the line with --last and --generated suggested; both set forms run set.
     */
    public CommandNode node() {
        return CommandNode.literal("version")
                .permission(permission)
                .then(CommandNode.literal("show").executes(this::show))
                .then(CommandNode.literal("set")
                        .then(CommandNode.argument("season", ArgumentType.integer(1, Integer.MAX_VALUE))
                                .then(CommandNode.argument("version", ArgumentType.id())
                                        .executes(this::set)
                                        .then(CommandNode.argument("options", ArgumentType.greedy())
                                                .suggests((s, t) -> List.of("--last", "--generated"))
                                                .executes(this::set)))))
                .build();
    }

    /**
     * The header with the running version is always sent, even when no season is recorded.
     */
    void show(CommandSource source, Arguments args) {
        Messages m = messages();
        // Copied into a TreeMap so that lines come out in ascending season order, whatever order
        // the config map uses.
        Map<Integer, SeasonFile> seasons = new TreeMap<>(config.get().seasons());
        // Header, then one line per season in order.
        source.reply(m.get(
                "version.header", "running", platform.world().gameVersion()));
        if (seasons.isEmpty()) {
            source.reply(m.get("version.none"));
            return;
        }
        // Each line shows the season number, the described version list, and the generated-on
        // version or "unknown".
        for (SeasonFile file : seasons.values()) {
            source.reply(m.get(
                    "version.line",
                    "season",
                    Integer.toString(file.season()),
                    "versions",
                    file.game().describe(),
                    "generated",
                    file.game().generatedOn().orElse("unknown")));
        }
    }

    /**
     * {@code version set <season> <versions> [--last] [--generated <version>]}: replaces the
     * season's comma-separated list of versions, for the current season, an earlier one or the next.
     */
    void set(CommandSource source, Arguments args) {
        // Every check below replies and returns before anything is written, so a rejected command
        // changes nothing.
        Messages m = messages();
        // At least 1, which the argument type enforces.
        int number = args.integer("season");
        // Every comma-part validated, not just the first: "1.19,??" is a typo.
        List<String> versions = new ArrayList<>();
        // The limit of -1 keeps empty trailing parts, so "1.20," yields an empty part that fails
        // VERSION and rejects the command instead of being dropped; parts are stripped before they
        // are matched and stored.
        for (String v : args.string("version").split(",", -1)) {
            if (!VERSION.matcher(v.strip()).matches()) {
                // The echoed value is the raw part, before stripping.
                source.reply(m.get("version.bad", "version", v));
                return;
            }
            versions.add(v.strip());
        }
        // A missing options argument becomes an empty word list.
        List<String> words = new ArrayList<>(Words.of(args.optionalString("options").orElse("")));
        // Removes only the first occurrence, so a repeated --last stays in the list and later
        // produces the usage reply.
        boolean last = words.remove("--last");
        // The game version the world was generated on, or "unknown".
        Optional<String> generated = Optional.empty();
        // For example "--generated 1.19.2" sets the value, while a trailing "--generated" with
        // nothing after it gets the usage reply.
        int at = words.indexOf("--generated");
        if (at >= 0) {
            if (at + 1 >= words.size()) {
                source.reply(m.get("version.usage"));
                return;
            }
            String g = words.get(at + 1);
            // "unknown" is accepted here as a way to clear the stored value.
            if (!g.equals("unknown") && !VERSION.matcher(g).matches()) {
                source.reply(m.get("version.bad", "version", g));
                return;
            }
            generated = Optional.of(g);
            // The value is removed first, at the higher index, so that index at still points at
            // the flag.
            words.remove(at + 1);
            words.remove(at);
        }
        // Anything else left over is unknown input: cancel rather than guess.
        if (!words.isEmpty()) {
            source.reply(m.get("version.usage"));
            return;
        }
        // A season state is required, and the number may be at most one past the current season:
        // with season 4 current, 1 to 5 are accepted and 6 is refused.
        Optional<SeasonState> now = season.get();
        if (now.isEmpty() || number > now.get().season() + 1) {
            source.reply(m.get("version.no-season", "season", Integer.toString(number)));
            return;
        }
        // `--generated unknown` stores no generated version.
        // Without --generated the stored generated-on version is kept.
        SeasonFile.Game game = new SeasonFile.Game(
                versions, last, generated.isEmpty()
                        ? config.get()
                                .season(number)
                                .map(SeasonFile::game)
                                .orElse(SeasonFile.Game.NONE)
                                .generatedOn()
                        : generated.filter(g -> !g.equals("unknown")));
        // Goes through the operator path, and the confirmation is sent right after the hand-off,
        // echoing the requested values.
        write(number, game, Optional.of(source));
        source.reply(m.get(
                "version.set",
                "season",
                Integer.toString(number),
                "versions",
                game.describe(),
                "generated",
                game.generatedOn().orElse("unknown")));
    }
}
