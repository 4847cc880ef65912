/*
 * Supplies tab-completion values for command arguments, chosen by the argument's name and the
 * words on its command path. The method of gives fixed choice lists, and forArgument prefers them;
 * otherwise it builds a Suggester that reads live data on each call: galleries, cells, zones and
 * settings from config, online and stored players, and the season state. Config, store and state
 * are fetched at suggestion time, so reloads show up without rebuilding this object. Drafts list
 * nothing until bindDrafts is called.
 */
package com.syletia.seasons.core;

import com.syletia.seasons.core.command.CommandHelp;
import com.syletia.seasons.core.command.CommandNode;
import com.syletia.seasons.core.command.Suggester;
import com.syletia.seasons.core.command.Words;
import com.syletia.seasons.core.config.ConfigHolder;
import com.syletia.seasons.core.config.ConfigSnapshot;
import com.syletia.seasons.core.config.SeasonFile;
import com.syletia.seasons.core.hall.AnchorType;
import com.syletia.seasons.core.hall.Cell;
import com.syletia.seasons.core.hall.Gallery;
import com.syletia.seasons.core.player.PlayerRecord;
import com.syletia.seasons.core.player.PlayerStore;
import com.syletia.seasons.core.port.Platform;
import com.syletia.seasons.core.port.PlayerRef;
import com.syletia.seasons.core.season.SeasonState;
import com.syletia.seasons.core.zone.ZoneMode;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

/**
 * Tab completion for command arguments, read from the current config, the
 * player store and the season state.
 */
final class CommandSuggestions implements CommandHelp.Suggestions, CommandHelp.Choices {

    private final Platform platform;
    private final ConfigHolder config;
    /**
     * Empty while no player store is available; players() then offers online names only.
     */
    private final java.util.function.Supplier<Optional<PlayerStore>> players;
    /**
     * Empty when there is no season state; seasons() and candidates() then fall back as described
     * on them.
     */
    private final java.util.function.Supplier<Optional<SeasonState>> state;
    private final java.util.function.Supplier<List<String>> templates;

    CommandSuggestions(
            final Platform platform,
            final ConfigHolder config,
            final java.util.function.Supplier<Optional<PlayerStore>> players,
            final java.util.function.Supplier<Optional<SeasonState>> state,
            final java.util.function.Supplier<List<String>> templates) {
        this.platform = platform;
        this.config = config;
        this.players = players;
        this.state = state;
        this.templates = templates;
    }

    /**
     * The fixed choices for an argument, keyed on its name, or empty when it
     * has none.
     */
    @Override
    public Optional<List<String>> of(final List<String> path, final CommandNode argument) {
        // The same argument name can mean different things on different paths, so mode checks the
        // path in order. A path containing wand gets block and place, else one containing after
        // gets off and no-build, else the zone modes; a path with both wand and after gets the
        // wand list.
        return switch (argument.name()) {
            case "state" -> Optional.of(OPEN_SHUT);
            case "type" -> Optional.of(anchorTypes());
            case "mode" -> path.contains("wand") ? Optional.of(List.of("block", "place"))
                : path.contains("after") ? Optional.of(AFTER)
                : Optional.of(zoneModes());
            default -> Optional.empty();
        };
    }

    @Override
    public Optional<Suggester> forArgument(final List<String> path, final CommandNode argument) {
        // Fixed choices take priority, so arguments named state, type or mode never reach the
        // switch below.
        final Optional<List<String>> choices = of(path, argument);
        if (choices.isPresent()) {
            final List<String> values = choices.get();
            // The suggester ignores the source and the typed text and always returns the same
            // list.
            return Optional.of((source, typed) -> values);
        }
        // Read before the switch for every non-fixed argument, so the path must not be empty;
        // getFirst throws NoSuchElementException otherwise.
        final String root = path.getFirst();
        final Suggester suggester = switch (argument.name()) {
            case "gallery" -> (source, typed) -> galleries();
            case "cell", "anchor" -> (source, typed) -> cells();
            case "player" -> path.contains("swap")
                ? (source, typed) -> online()
                : (source, typed) -> players();
            case "alt", "main" -> (source, typed) -> players();
            // Outside season, a target can be a season number or a player, offered in that order.
            case "target" -> root.equals("season")
                // Under `season`, targets are homecoming or a zone.
                ? (source, typed) -> concat(List.of("homecoming"), zones())
                : (source, typed) -> concat(seasons(), players());
            case "season" -> (source, typed) -> seasons();
            // The lambda reads the drafts field when it is called, so a suggester built before
            // bindDrafts still sees the bound lister.
            case "draft" -> (source, typed) -> drafts.get();
            // No suggestions under create; elsewhere museum gallery ids, sorted.
            case "museum" -> path.contains("create") ? null
                : (source, typed) -> config.get().allGalleries().stream()
                    .filter(g -> g.kind() == Gallery.Kind.MUSEUM)
                    .map(Gallery::id).sorted().toList();
            case "subject" -> (source, typed) -> concat(cells(), players());
            case "template" -> (source, typed) -> templates.get();
            case "candidate" -> (source, typed) -> candidates();
            case "name" -> path.contains("candidate") && !path.contains("add")
                ? (source, typed) -> candidates() : null;
            // No suggestions when adding a link on a path without trigger or text; in every other
            // case the configured link ids.
            case "link" -> path.contains("add") && !path.contains("trigger")
                && !path.contains("text") ? null : (source, typed) -> links();
            case "other" -> (source, typed) -> links();
            case "point" -> path.contains("point") && path.contains("add") ? null
                : (source, typed) -> points();
            // Since && binds tighter than ||, an argument named zone always gets zones, while id
            // gets them only on a path with zone and without add.
            case "zone", "id" -> path.contains("zone") && !path.contains("add")
                || argument.name().equals("zone") ? (source, typed) -> zones() : null;
            case "set" -> (source, typed) -> markerSets();
            case "path" -> (source, typed) -> settings(typed);
            case "at" -> (source, typed) -> position(typed, false);
            case "corners" -> (source, typed) -> position(typed, true);
            case "shape" -> (source, typed) -> shape(typed);
            // Picks the flag list now, at lookup, rather than on each suggestion.
            case "options" -> options(path);
            // Other arguments get no suggestions.
            default -> null;
        };
        // Arms that yielded null become an empty Optional, meaning no suggester.
        return Optional.ofNullable(suggester);
    }

    private static final List<String> OPEN_SHUT = List.of("open", "shut");
    private static final List<String> AFTER = List.of("off", "no-build");

    private static List<String> anchorTypes() {
        return java.util.Arrays.stream(AnchorType.values()).map(AnchorType::id).toList();
    }

    private static List<String> zoneModes() {
        return List.of(
            ZoneMode.OFF.id(), ZoneMode.ANNOUNCE.id(), ZoneMode.BLOCK.id(), ZoneMode.NO_BUILD.id());
    }

    /** Lists draft names; empty until bound. */
    private java.util.function.Supplier<List<String>> drafts = List::of;

    /** Binds the draft-name lister. */
    public void bindDrafts(java.util.function.Supplier<List<String>> next) {
        // Replaces the lister for all later suggestions, including suggesters already handed out.
        this.drafts = next;
    }

    private List<String> galleries() {
        // In the map's own key order, not sorted like seasons or zones.
        return List.copyOf(config.get().galleries().keySet());
    }

    private List<String> cells() {
        final List<String> out = new ArrayList<>();
        for (final Gallery gallery : config.get().allGalleries()) {
            for (final Cell cell : gallery.cells()) {
                // Qualifies each cell by its gallery, so gallery north with cell 3 gives north:3,
                // and equal cell ids in two galleries stay apart.
                out.add(gallery.id() + ":" + cell.id());
            }
        }
        return out;
    }

    private List<String> online() {
        return platform.players().online().stream().map(PlayerRef::name).sorted().toList();
    }

    private List<String> players() {
        // Online names come first, sorted, then stored last names, sorted. The LinkedHashSet keeps
        // each name at its first place, so online [Bob] and stored [Amy, Bob] give [Bob, Amy].
        final Set<String> names = new LinkedHashSet<>(online());
        players.get().ifPresent(store -> store.all().stream()
            .map(PlayerRecord::lastName).sorted().forEach(names::add));
        return List.copyOf(names);
    }

    private List<String> seasons() {
        // Merges the configured seasons, the current one and every gallery's season. Sorting
        // Integers puts 2 before 10, which a string sort would reverse.
        final TreeSet<Integer> seasons = new TreeSet<>(config.get().seasons().keySet());
        state.get().ifPresent(s -> seasons.add(s.season()));
        config.get().allGalleries().forEach(gallery -> seasons.add(gallery.season()));
        return seasons.stream().map(String::valueOf).toList();
    }

    /**
     * Candidates come from the next season's spawn candidates; season 1's
     * when there is no season state.
     */
    private List<String> candidates() {
        // With the state in season 4 this asks for season 5's file; with no state, season 1's.
        final int next = state.get().map(s -> s.season() + 1).orElse(1);
        // Candidate names come sorted; a missing season file gives an empty list.
        return config.get().season(next)
            .map(f -> List.copyOf(new TreeSet<>(f.spawnCandidates().keySet())))
            .orElse(List.of());
    }

    private List<String> links() {
        return List.copyOf(config.get().hall().links().keySet());
    }

    private List<String> points() {
        return List.copyOf(config.get().hall().points().keySet());
    }

    private List<String> zones() {
        final TreeSet<String> zones = new TreeSet<>();
        // Zones from all season files are merged, so a zone repeated across seasons appears once,
        // in sorted order.
        for (final SeasonFile file : config.get().seasons().values()) {
            zones.addAll(file.zones().keySet());
        }
        return List.copyOf(zones);
    }

    private List<String> markerSets() {
        return List.copyOf(new TreeSet<>(config.get().waypoints().sets().keySet()));
    }

    /**
     * Settings offer the next dot segment, not whole keys. The secrets
     * subtree never completes.
     */
    private List<String> settings(final String typed) {
        final ConfigSnapshot snapshot = config.get();
        // The prefix is everything up to and including the last dot: typed hall.li gives hall.,
        // and typed ha gives an empty prefix.
        final String prefix = typed.contains(".") ? typed.substring(0, typed.lastIndexOf('.') + 1) : "";
        final TreeSet<String> next = new TreeSet<>();
        for (final var entry : snapshot.settings().entrySet()) {
            final String key = entry.getKey();
            // Drops any key starting with secrets, whatever is typed, and any key outside the
            // prefix.
            if (key.startsWith("secrets") || !key.startsWith(prefix)) continue;
            final String rest = key.substring(prefix.length());
            final int dot = rest.indexOf('.');
            // Offers only the next segment. With prefix hall. the key hall.links.a yields
            // hall.links, and a key with no further dot yields itself whole.
            next.add(prefix + (dot < 0 ? rest : rest.substring(0, dot)));
        }
        return List.copyOf(next);
    }

    /**
     * Coordinates offer idioms, not numbers: `~`, `~ ~ ~`, and `here` (plus
     * `sel` for corners) where a position starts.
     */
    private static List<String> position(final String typed, final boolean corners) {
        // Counts finished words: the words Words.of returns, less one while the last is still
        // being typed without a trailing space.
        final int done = Words.of(typed).size() - (typed.endsWith(" ") || typed.isEmpty() ? 0 : 1);
        final List<String> words = new ArrayList<>(List.of("~", "~ ~ ~"));
        // here and sel fit only where a position begins. For corners, the fourth word starts the
        // second corner, so here is offered again.
        if (done == 0) {
            words.add("here");
            if (corners) words.add("sel");
        } else if (corners && done == 3) {
            // The second corner can also be `here`.
            words.add("here");
        }
        return words;
    }

    /** Shapes offer the shape grammar one level at a time. */
    private static List<String> shape(final String typed) {
        final List<String> words = Words.of(typed);
        // Same finished-word count as in position; with done above zero, words holds at least one
        // word, so getFirst below has a word to read.
        final int done = words.size() - (typed.endsWith(" ") || typed.isEmpty() ? 0 : 1);
        if (done == 0) {
            return List.of("cylinder", "box", "polygon",
                "outside", "y-above", "y-below", "union", "difference");
        }
        // Follows up on the first word only. cylinder offers nothing for its first argument and
        // height flags after that; box adds sel only for its first corner; outside offers circle
        // or box, then ~; other shapes offer nothing.
        return switch (words.getFirst()) {
            case "cylinder" -> done == 1 ? List.of() : List.of("--max-y", "--min-y");
            case "box" -> done == 1 ? List.of("~", "~ ~ ~", "sel") : List.of("~", "~ ~ ~");
            case "outside" -> done == 1 ? List.of("circle", "box") : List.of("~");
            default -> List.of();
        };
    }

    /** The flags offered for the subcommand on the path. */
    private static Suggester options(final List<String> path) {
        final List<String> flags;
        // Checked in this order, so a path containing both end and launch gets the end flags.
        if (path.contains("end")) {
            flags = List.of("--dry-run", "--now");
        } else if (path.contains("launch") || path.contains("import")) {
            flags = List.of("--dry-run");
        } else if (path.contains("unarchive")) {
            flags = List.of("--force");
        } else if (path.contains("stamp")) {
            flags = List.of("--step", "--rotate");
        } else {
            flags = List.of();
        }
        return (source, typed) -> flags;
    }

    private static List<String> concat(final List<String> first, final List<String> second) {
        final List<String> all = new ArrayList<>(first);
        all.addAll(second);
        return all;
    }

}
